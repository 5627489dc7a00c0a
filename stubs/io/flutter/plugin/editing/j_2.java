// Stand-in for the Flutter embedding's text input plugin, under the name the app's code uses
// (Flutter is another program, not served on Maven Central): only the fields and calls that
// AssetChannelHandler uses.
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

public class j_2 {
    /** The view that text input goes to. */
    public final View a;
    public final InputMethodManager b;
    /** Null before API 26. */
    public final AutofillManager c;
    /** The current client; type 0 is none. */
    public InputTarget e = new InputTarget(0, 0);
    public InputConfiguration f;
    public f_2 h;
    /** Set when the next editing state must restart input. */
    public boolean i;
    /** The editable's rect on screen. */
    public Rect m;
    /** The last editing state the Flutter side sent. */
    public EditingState o;
    public boolean p;

    public j_2(View view) {
        a = view;
        b = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        c = Build.VERSION.SDK_INT >= 26 ? view.getContext().getSystemService(AutofillManager.class) : null;
        h = new f_2(null, view);
    }

    /** Ends autofill for the current client, if it takes part in it. */
    public void e() {
        if (c != null && f != null && f.getAutofill() != null) {
            c.notifyViewExited(a);
        }
    }

    /** Starts autofill for a client that takes part in it. */
    public void f(InputConfiguration configuration) {
        if (c != null && configuration.getAutofill() != null) {
            c.notifyViewEntered(a);
        }
    }
}
