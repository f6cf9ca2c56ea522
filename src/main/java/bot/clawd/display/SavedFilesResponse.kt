package bot.clawd.display

import kotlinx.serialization.Serializable

/** Response listing saved files. */
@Serializable
data class SavedFilesResponse(
    val ok: Boolean,
    val files: List<SavedFileInfo>,
)
