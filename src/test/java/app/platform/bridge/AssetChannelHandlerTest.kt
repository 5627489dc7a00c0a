package app.platform.bridge

import android.content.pm.PackageManager
import android.graphics.Rect
import android.view.View
import android.view.autofill.AutofillManager
import android.view.inputmethod.InputMethodManager
import io.flutter.plugin.editing.TextInputPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAutofillManager
import org.robolectric.shadows.ShadowInputMethodManager
import textinput.EditingState
import textinput.InputConfiguration

/** Jobs 7-11: the handler's context and text input members. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi", shadows = [AssetChannelHandlerTest.Restarts::class, AssetChannelHandlerTest.Autofill::class])
class AssetChannelHandlerTest {
    @Implements(InputMethodManager::class)
    class Restarts : ShadowInputMethodManager() {
        @Implementation
        override fun restartInput(view: View) { count++ }
        companion object { var count = 0 }
    }

    @Implements(AutofillManager::class)
    class Autofill : ShadowAutofillManager() {
        @Implementation
        fun commit() { calls += "commit" }
        @Implementation
        fun cancel() { calls += "cancel" }
        companion object { val calls = mutableListOf<String>() }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val plugin = TextInputPlugin(View(app))
    private val handler = AssetChannelHandler(plugin)

    @Before
    fun resetCounts() {
        Restarts.count = 0
        Autofill.calls.clear()
    }

    @Test
    fun theEditableRectCoversTheTransformedBoxAtTheViewsDensity() {
        // Scale (2, 3) and translation (10.3, 20.6), column-major; density 2.
        val affine = doubleArrayOf(2.0, 0.0, 0.0, 0.0, 0.0, 3.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 10.3, 20.6, 0.0, 1.0)
        handler.setEditableSizeAndTransform(5.0, 4.0, affine)
        assertEquals(Rect(20, 41, 41, 66), plugin.lastClientRect)
        // x feeds w (slot 3): the corner (10, 6) maps to (11, 7) / 2.
        val perspective = doubleArrayOf(1.0, 0.0, 0.0, 0.1, 0.0, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0, 1.0, 1.0, 0.0, 1.0)
        handler.setEditableSizeAndTransform(10.0, 6.0, perspective)
        assertEquals(Rect(2, 1, 11, 14), plugin.lastClientRect)
    }

    @Test
    fun setClientTakesTheNewClientAndItsAutofillState() {
        val autofillState = EditingState("name", -1, -1)
        val configuration = InputConfiguration(InputConfiguration.Autofill(autofillState))
        plugin.lastClientRect = Rect()
        handler.setClient(7, configuration)
        assertEquals(2 to 7, plugin.inputTarget.type to plugin.inputTarget.id)
        assertSame(configuration, plugin.configuration)
        assertSame(autofillState, plugin.editable.state)
        assertSame(plugin, plugin.editable.listener)
        assertNull(plugin.lastClientRect)
    }

    @Test
    fun inputRestartsOnlyWhenTheComposingTextChanged() {
        handler.setClient(1, InputConfiguration(null))
        val restartsAfter = listOf(
            EditingState("abc", 0, 3),     // right after setClient: restart
            EditingState("xabc", 1, 4),    // the same text shifted: none
            EditingState("xabd", 1, 4),    // other text: restart
            EditingState("xab", 1, 3),     // another length: restart
            EditingState("hello", -1, -1), // composing "ab" gone: restart
            EditingState("other", 0, 5)    // no composing region before: none
        ).map { handler.setEditingState(it); Restarts.count }
        assertEquals(listOf(1, 1, 2, 3, 4, 4), restartsAfter)
        assertEquals("other", plugin.editable.state.text)
    }

    @Test
    fun finishAutofillCommitsWhenSavingAndCancelsOtherwise() {
        handler.finishAutofill(true)
        handler.finishAutofill(false)
        assertEquals(listOf("commit", "cancel"), Autofill.calls)
    }

    @Test
    fun contextMembersAnswerForThisApp() {
        val onContext = AssetChannelHandler(app)
        assertEquals(app.packageName, onContext.getPackageInfo(0, app.packageName).packageName)
        try {
            onContext.getPackageInfo(0, "com.example.absent")
            throw AssertionError("expected NameNotFoundException")
        } catch (expected: PackageManager.NameNotFoundException) {
        }
        assertFalse(onContext.isCallerInstantApp())
    }
}
