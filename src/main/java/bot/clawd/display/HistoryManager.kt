package bot.clawd.display

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * History of what the screen showed, newest first, kept as HistoryEntry JSON in the app's files.
 * currentIndex is the entry being browsed; -1 is live mode (the newest content).
 */
class HistoryManager private constructor(context: Context) {

    companion object {
        private const val FILE_NAME = "history.json"
        private const val MAX_ENTRIES = 50

        @Volatile
        private var instance: HistoryManager? = null

        fun getInstance(context: Context): HistoryManager =
            instance ?: synchronized(this) {
                instance ?: HistoryManager(context.applicationContext).also { instance = it }
            }
    }

    private val file = File(context.filesDir, FILE_NAME)
    private var entries: List<HistoryEntry> = load()
    private var currentIndex = -1

    private fun load(): List<HistoryEntry> =
        try {
            if (file.exists()) Json.decodeFromString(file.readText()) else emptyList()
        } catch (e: Exception) {
            emptyList()
        }

    private fun save() {
        file.writeText(Json.encodeToString(entries))
    }

    /** Records newly shown content; the screen shows it live. */
    @Synchronized
    fun add(type: String, content: String, title: String? = null): HistoryEntry {
        val entry = HistoryEntry(UUID.randomUUID().toString(), System.currentTimeMillis(), type, content, title)
        entries = (listOf(entry) + entries).take(MAX_ENTRIES)
        currentIndex = -1
        save()
        return entry
    }

    @Synchronized
    fun updateThumbnail(id: String, thumbnail: String) {
        entries = entries.map { if (it.id == id) it.copy(thumbnail = thumbnail) else it }
        save()
    }

    @Synchronized
    fun getRecent(): List<HistoryEntry> = entries

    @Synchronized
    fun getCurrentIndex(): Int = currentIndex

    @Synchronized
    fun isLiveMode(): Boolean = currentIndex < 0

    /** One step older; null at the oldest entry. */
    @Synchronized
    fun next(): HistoryEntry? {
        if (currentIndex + 1 >= entries.size) return null
        currentIndex++
        return entries[currentIndex]
    }

    /** One step newer; from the newest entry this returns to live mode and null. */
    @Synchronized
    fun prev(): HistoryEntry? {
        if (currentIndex <= 0) {
            currentIndex = -1
            return null
        }
        currentIndex--
        return entries[currentIndex]
    }

    @Synchronized
    fun goTo(id: String): HistoryEntry? {
        val index = entries.indexOfFirst { it.id == id }
        if (index < 0) return null
        currentIndex = index
        return entries[index]
    }

    @Synchronized
    fun resetToLive() {
        currentIndex = -1
    }
}
