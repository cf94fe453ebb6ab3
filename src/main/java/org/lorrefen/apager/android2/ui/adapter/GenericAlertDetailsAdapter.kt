/*
 * Shows alert details as key/value rows, each with a copy button. Whether copying is permitted is
 * fixed at construction by shareAlertAllowed. When it is not, tapping the button only shows a
 * toast explaining that the share permission is missing. updateValues replaces the list without
 * notifying, so the caller must trigger the redraw.
 */
package org.lorrefen.apager.android2.ui.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import org.lorrefen.apager.android2.R
import org.lorrefen.apager.android2.model.AlarmDetailKeyValue

class GenericAlertDetailsAdapter(private val shareAlertAllowed:Boolean) :
  RecyclerView.Adapter<GenericAlertDetailsAdapter.ViewHolder>() {

  private var items:List<AlarmDetailKeyValue> = emptyList()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.generic_alert_detail, parent, false)
    return ViewHolder(view)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val item = items[position]
    holder.textViewKey.text = item.key
    holder.textViewValue.text = item.value
    // Rebinding a recycled holder replaces its listener, so the click always acts on the item
    // currently bound.
    holder.imageViewCopyClipboard.setOnClickListener {
      if (shareAlertAllowed) {
        // The value is copied as plain text under a fixed clip label, and the toast then names the
        // key that was copied.
        val clip = ClipData.newPlainText("aPager PRO", item.value)
        (holder.imageViewCopyClipboard.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)
        val toastMessage =
          "${item.key}: ${holder.imageViewCopyClipboard.context.getText(R.string.copied_to_clipboard)}"
        Toast.makeText(holder.imageViewCopyClipboard.context, toastMessage, Toast.LENGTH_SHORT).show()
      } else {
        Toast.makeText(holder.imageViewCopyClipboard.context, R.string.copy_to_clipboard_missing_share_alert_permission, Toast.LENGTH_SHORT).show()
      }
    }
    // Only the last row hides its separator. With three items, position 2 hides it. INVISIBLE
    // keeps the row height unchanged.
    holder.separationView.visibility = if (position == items.size - 1) View.INVISIBLE else View.VISIBLE
    // tooltipText exists only from API 26 onward, so tooltips for long keys and values are skipped
    // on older devices.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
      holder.textViewKey.tooltipText = item.key
      holder.textViewValue.tooltipText = item.value
    }

  }

  override fun getItemCount() = items.size

  fun updateValues(items: List<AlarmDetailKeyValue>) {
    this.items = items
  }

  class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textViewKey: TextView = view.findViewById(R.id.textViewGenericDetailKey)
    val textViewValue: TextView = view.findViewById(R.id.textViewGenericDetailValue)
    val separationView: View = view.findViewById(R.id.separationViewGenericDetail)
    val imageViewCopyClipboard: ImageView = view.findViewById(R.id.imageViewCopyToClipboard)
  }
}
