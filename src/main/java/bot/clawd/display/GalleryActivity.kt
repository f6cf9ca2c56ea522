/*
 * Builds a scrolling list of the history in code, newest entry first. Each row shows a thumbnail
 * and a label, and tapping a row ends the activity with that entry's id as its result.
 */
package bot.clawd.display

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.DateFormat
import java.util.Date

/** Lists the history; picking an entry returns its id as selected_entry_id. */
class GalleryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(16, 16, 16, 16)
        }
        val entries = HistoryManager.getInstance(this).getRecent()
        if (entries.isEmpty()) {
            list.addView(TextView(this).apply {
                text = "No history yet"
                setTextColor(Color.BLACK)
                textSize = 18f
            })
        }
        entries.forEach { list.addView(row(it)) }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Color.WHITE)
            addView(list)
        })
    }

    private fun row(entry: HistoryEntry): View {
        val thumbnail = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.LTGRAY)
            // An image entry's content is itself base64 image data, so it serves as its own
            // thumbnail. If the data fails to decode, the gray background stays.
            decode(if (entry.type == "image") entry.content else entry.thumbnail)?.let { setImageBitmap(it) }
        }
        val label = TextView(this).apply {
            text = entry.title
                ?: "${entry.type} · ${DateFormat.getDateTimeInstance().format(Date(entry.timestamp))}"
            setTextColor(Color.BLACK)
            textSize = 16f
            setPadding(24, 0, 0, 0)
        }
        return LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, 8, 0, 8)
            // These sizes are raw pixels, not dp.
            addView(thumbnail, LinearLayout.LayoutParams(150, 200))
            addView(label)
            setOnClickListener {
                // The result is set before finish, so the caller receives it.
                setResult(RESULT_OK, Intent().putExtra("selected_entry_id", entry.id))
                finish()
            }
        }
    }

    /**
     * This gives null for null input, for invalid base64, and for bytes that BitmapFactory cannot
     * decode.
     */
    private fun decode(base64: String?): Bitmap? = try {
        base64?.let { Base64.decode(it, Base64.DEFAULT) }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    } catch (e: IllegalArgumentException) {
        null
    }
}
