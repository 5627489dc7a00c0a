// Stand-in for the Flutter embedding's text input plugin (Flutter is another program, not served
// on Maven Central): only the fields and calls that AssetChannelHandler uses.
package io.flutter.plugin.editing;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.InputMethodManager;
import input.InputTarget;
import textinput.EditingState;
import textinput.InputConfiguration;

public class TextInputPlugin {
    /** The view that text input goes to. */
    public final View view;
    public final InputMethodManager inputMethodManager;
    /** Null before API 26. */
    public final AutofillManager autofillManager;
    /** The current client; type 0 is none. */
    public InputTarget inputTarget = new InputTarget(0, 0);
    public InputConfiguration configuration;
    public ListenableEditingState editable;
    /** Set when the next editing state must restart input. */
    public boolean restartInputPending;
    /** The editable's rect on screen. */
    public Rect lastClientRect;
    /** The last editing state the Flutter side sent. */
    public EditingState lastEditingState;
    public boolean inputConnectionLocked;

    /**
     * Takes only a view; Flutter's TextInputPlugin also needs a TextInputChannel and sets itself
     * as that channel's handler.
     */
    public TextInputPlugin(View view) {
        this.view = view;
        inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        autofillManager = Build.VERSION.SDK_INT >= 26 ? view.getContext().getSystemService(AutofillManager.class) : null;
        editable = new ListenableEditingState(null, view);
    }

    /** Ends autofill for the current client, if it takes part in it. */
    public void notifyViewExited() {
        if (autofillManager != null && configuration != null && configuration.getAutofill() != null) {
            // Reports the whole view, where Flutter's passes a virtual child id for the autofill
            // field.
            autofillManager.notifyViewExited(view);
        }
    }

    /** Starts autofill for a client that takes part in it. */
    public void notifyViewEntered(InputConfiguration configuration) {
        if (autofillManager != null && configuration.getAutofill() != null) {
            autofillManager.notifyViewEntered(view);
        }
    }
}
