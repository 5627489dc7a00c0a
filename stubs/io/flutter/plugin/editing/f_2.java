// Stand-in for the Flutter embedding's editable text state, under the name the app's code uses
// (Flutter is another program, not served on Maven Central): keeps the editing state it is given
// and the plugin that listens to it.
package io.flutter.plugin.editing;

import android.view.View;
import textinput.EditingState;

public class f_2 {
    public EditingState state;
    public final View view;
    public j_2 listener;

    public f_2(EditingState state, View view) {
        this.state = state;
        this.view = view;
    }

    /** Starts listening. */
    public void a(j_2 plugin) {
        listener = plugin;
    }

    /** Stops listening. */
    public void e(j_2 plugin) {
        if (listener == plugin) {
            listener = null;
        }
    }

    public void f(EditingState newState) {
        state = newState;
    }
}
