package app.widget.model

import kotlinx.serialization.json.Json

/**
 * The Json that reads and writes every widget entry in the shared preferences; the Flutter side
 * writes them too, so keys it adds are skipped.
 */
val widgetJson = Json { ignoreUnknownKeys = true }
