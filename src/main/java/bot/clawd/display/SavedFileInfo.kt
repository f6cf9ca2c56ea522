package bot.clawd.display

import kotlinx.serialization.Serializable

/** Metadata for a saved file. */
@Serializable
data class SavedFileInfo(
    val name: String,
    val path: String,
    val size: Long,
)
