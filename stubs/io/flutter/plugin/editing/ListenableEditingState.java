// Stand-in for the Flutter embedding's editable text state (Flutter is another program, not served
// on Maven Central): keeps the editing state it is given and the plugin that listens to it.
package io.flutter.plugin.editing;

import android.view.View;
import textinput.EditingState;

public class ListenableEditingState {
    public EditingState state;
    public final View view;
    public TextInputPlugin listener;

    public ListenableEditingState(EditingState state, View view) {
        this.state = state;
        this.view = view;
    }

    /**
     * Keeps one listener and replaces any earlier one; the real class keeps a list.
     */
    public void addEditingStateListener(TextInputPlugin plugin) {
        listener = plugin;
    }

    public void removeEditingStateListener(TextInputPlugin plugin) {
        if (listener == plugin) {
            listener = null;
        }
    }

    public void setEditingState(EditingState newState) {
        state = newState;
    }
}
