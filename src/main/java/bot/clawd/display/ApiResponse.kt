/*
 * Serializable reply envelope: an ok flag with optional message, error and device details.
 */
package bot.clawd.display

import kotlinx.serialization.Serializable

@Serializable
data class ApiResponse(
    val ok: Boolean,
    val message: String? = null,
    val error: String? = null,
    val device: DeviceInfo? = null
)
