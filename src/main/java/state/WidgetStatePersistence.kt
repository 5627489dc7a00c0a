package state

/**
 * The base of the states a widget can be in.
 */
abstract class WidgetStatePersistence
