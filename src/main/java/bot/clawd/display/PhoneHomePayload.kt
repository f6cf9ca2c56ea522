package bot.clawd.display

import kotlinx.serialization.Serializable

/**
 * Device status report.
 */
@Serializable
data class PhoneHomePayload(
    val event: String,
    val deviceName: String,
    val deviceModel: String,
    val manufacturer: String,
    val androidVersion: String,
    val appVersion: String,
    val battery: Int,
    val isCharging: Boolean,
    val ipAddress: String?,
    val tailscaleIp: String?,
    val port: Int,
    val timestamp: Long,
)
