// Stand-in for Doki (dev.doubledot.doki, not served anywhere): the real screen loads this device
// maker's background-restriction notes from dontkillmyapp.com, a web service that cannot be had
// here. This one names the device and links that maker's page.
package dev.doubledot.doki.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.util.Linkify
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class DokiActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val maker = Build.MANUFACTURER.lowercase(Locale.ROOT).replace(' ', '-')
        setContentView(TextView(this).apply {
            val padding = (16 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            text = "${Build.MANUFACTURER} ${Build.MODEL}\nhttps://dontkillmyapp.com/$maker"
            Linkify.addLinks(this, Linkify.WEB_URLS)
        })
    }

    companion object {
        @JvmStatic
        fun start(context: Context) {
            context.startActivity(Intent(context, DokiActivity::class.java))
        }
    }
}
