package input

/**
 * The client that text input goes to: its kind and the id the Flutter side gave it.
 */
class InputTarget(val type: Int, val id: Int)
