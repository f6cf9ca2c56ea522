package bot.clawd.display

import kotlinx.serialization.Serializable

/**
 * Device information.
 */
@Serializable
data class DeviceInfo(
    val deviceName: String,
    val deviceModel: String,
    val manufacturer: String,
    val androidVersion: String,
    val battery: Int,
    val isCharging: Boolean,
    val screenOn: Boolean,
    val displayWidth: Int,
    val displayHeight: Int,
    val ipAddress: String?,
    val appVersion: String,
    val fcmToken: String? = null
)
