package bot.clawd.display

import kotlinx.serialization.Serializable

/**
 * History navigation response
 */
@Serializable
data class HistoryNavResponse(
    val ok: Boolean,
    val message: String? = null,
    val currentIndex: Int = -1,
    val isLiveMode: Boolean = true,
    val entry: HistoryEntryInfo? = null
)
