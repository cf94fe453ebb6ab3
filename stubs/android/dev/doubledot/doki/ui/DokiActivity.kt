// Stand-in for Doki (dev.doubledot.doki, not served anywhere): a screen that loads dontkillmyapp.com's
// manufacturer list (https://dontkillmyapp.com/api/v1/output.json), finds this device's maker in it
// and shows the maker's name, explanation and user solution, or says that the maker has no entry.
package dev.doubledot.doki.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class DokiActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val textView = TextView(this).apply {
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            text = "${Build.MANUFACTURER} ${Build.MODEL}"
        }
        setContentView(ScrollView(this).apply { addView(textView) })
        thread {
            val shown = try {
                describe(URL(LIST_URL).readText())
            } catch (e: Exception) {
                "$LIST_URL: $e"
            }
            runOnUiThread { textView.text = shown }
        }
    }

    private fun describe(list: String): CharSequence {
        val vendors = JSONObject(list).getJSONArray("vendors")
        for (i in 0 until vendors.length()) {
            val vendor = vendors.getJSONObject(i)
            val makers = vendor.getJSONArray("manufacturer")
            if ((0 until makers.length()).any { Build.MANUFACTURER.equals(makers.getString(it), ignoreCase = true) }) {
                val html = "<h2>${vendor.getString("name")}</h2>${vendor.getString("explanation")}${vendor.getString("user_solution")}"
                return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
        }
        return "dontkillmyapp.com has no entry for ${Build.MANUFACTURER}."
    }

    companion object {
        private const val LIST_URL = "https://dontkillmyapp.com/api/v1/output.json"

        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, DokiActivity::class.java))
        }
    }
}
