package textinput

/**
 * The text of an editable and its composing region; a negative start means there is none.
 */
class EditingState(val text: String, val composingStart: Int, val composingEnd: Int)
