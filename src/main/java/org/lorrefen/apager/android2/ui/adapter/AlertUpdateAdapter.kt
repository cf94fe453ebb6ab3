/*
 * Shows alert update records as cards, each with a reason text, its send time in the device zone
 * and a colored side bar. updateValues only replaces the backing list, so redrawing is left to the
 * caller through the adapter's notify methods.
 */
package org.lorrefen.apager.android2.ui.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import org.apache.commons.lang3.StringUtils
import org.lorrefen.apager.android2.R
import org.lorrefen.apager.android2.provider.room.alertupdate.UpdateAlertEntity
import org.lorrefen.apager.android2.services.locationtracking.toPrettyString

class AlertUpdateAdapter() :
  RecyclerView.Adapter<AlertUpdateAdapter.ViewHolder>() {

  private var items:List<UpdateAlertEntity> = emptyList()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.alert_update_card, parent, false)
    return ViewHolder(view)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val item = items[position]

    // A non-blank retreat reason wins and gets a cross-mark prefix. Otherwise the change reason is
    // shown, and a null change reason leaves the text empty.
    if (StringUtils.isNotBlank(item.retreatReason)){
      holder.textViewReason.text = "❌ ${item.retreatReason?.trim()}"
    } else {
      holder.textViewReason.text = item.changeReason?.trim()
    }

    // sendTimestamp is epoch milliseconds, converted to local time in the system default zone.
    holder.textViewTime.text = LocalDateTime.ofInstant(Instant.ofEpochMilli(item.sendTimestamp), ZoneId.systemDefault()).toPrettyString()
    holder.colorDecoratorView.setBackgroundColor(getColor(item))
  }

  private fun getColor(updateAlertEntity: UpdateAlertEntity): Int {
    // A null, empty or whitespace-only highlight color falls back to the default orange.
    val hexColor = if(StringUtils.isNotBlank(updateAlertEntity.changeHighlightColor)) {
      updateAlertEntity.changeHighlightColor
    } else {
      "#F24F0A" // hardcoded dark-orange
    }
    // parseColor throws on malformed input such as "red-ish" or "#12", which also falls back to
    // the default orange.
    try {
      return Color.parseColor(hexColor);
    } catch (e:Exception){
      return Color.parseColor("#F24F0A"); // hardcoded dark-orange
    }
  }


  override fun getItemCount() = items.size

  fun updateValues(items: List<UpdateAlertEntity>) {
    this.items = items
  }

  class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val textViewReason: TextView = view.findViewById(R.id.textViewChangeReasonValue)
    val textViewTime: TextView = view.findViewById(R.id.textViewChangeTimestampValue)
    val colorDecoratorView: View = view.findViewById(R.id.viewAlertUpdateDecorator)
  }
}
