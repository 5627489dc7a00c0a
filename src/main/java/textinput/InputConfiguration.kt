package textinput

/**
 * How a text input client is configured; autofill is null when the field takes no part in it.
 */
class InputConfiguration(val autofill: Autofill?) {
    /** The field's autofill part, with the editing state it starts from. */
    class Autofill(val editState: EditingState)
}
