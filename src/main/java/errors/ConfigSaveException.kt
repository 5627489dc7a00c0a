package errors

/**
 * Thrown when a widget's configuration could not be saved.
 */
class ConfigSaveException(message: String, cause: Throwable?) : Exception(message, cause)
