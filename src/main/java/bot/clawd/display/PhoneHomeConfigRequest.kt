/*
 * Serializable payload holding one url, which may be null, for kotlinx.serialization.
 */
package bot.clawd.display

import kotlinx.serialization.Serializable

@Serializable
data class PhoneHomeConfigRequest(val url: String?)
