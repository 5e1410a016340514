/*
 * Shows weather entries in a RecyclerView, keeping them in a SortedList ordered by timestamp.
 * setItems hands a new array to the list, which diffs it against the current contents and reports
 * inserts, removals, moves and changes through SortedItemsCallback. Those calls become adapter
 * notifications, so the rows update without a full refresh. Each row is inflated from the layout
 * given to the constructor and must contain the three view ids that WeatherViewHolder looks up.
 */
package dralalio.launcher.weather

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import dralalio.launcher.R

class WeatherAdapter(@param:LayoutRes
                     private val layoutResId: Int) : RecyclerView.Adapter<WeatherAdapter.WeatherViewHolder>() {
    /**
     * The SortedList holds the adapter's only copy of the data, and the callback here keeps it
     * ordered and in step with the adapter's notifications.
     */
    private val items = SortedList(WeatherItem::class.java, SortedItemsCallback())

    override fun onBindViewHolder(holder: WeatherViewHolder, position: Int) {
        val item = items.get(position)
        holder.temperatureView.text = item.temperature
        holder.iconView.setImageDrawable(item.icon)
        holder.timeView.text = item.date
    }

    fun setItems(weatherItems: Array<WeatherItem>) {
        // Passing true lets SortedList sort the caller's array in place. Entries whose timestamp
        // matches an existing one are treated as the same row and may be sent as a change rather
        // than a remove plus insert.
        items.replaceAll(weatherItems, true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeatherViewHolder {
        // The layout must contain temperature_text_view, icon_image_view and time_text_view, or
        // the holder's findViewById lookups fail.
        return WeatherViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false) as ViewGroup)
    }

    override fun getItemCount(): Int {
        return items.size()
    }

    class WeatherItem(val timestamp: Long, val temperature: CharSequence, val date: CharSequence, val icon: Drawable?)

    open class WeatherViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val temperatureView: TextView = itemView.findViewById(R.id.temperature_text_view)
        val iconView: ImageView = itemView.findViewById(R.id.icon_image_view)
        val timeView: TextView = itemView.findViewById(R.id.time_text_view)

    }

    inner class SortedItemsCallback : SortedList.Callback<WeatherItem>() {

        override fun compare(a: WeatherItem, b: WeatherItem): Int {
            // Orders by the sign of the timestamp difference after truncating it to Int, so
            // smaller timestamps come first.
            return (a.timestamp - b.timestamp).toInt()
        }

        override fun onRemoved(position: Int, count: Int) {
            this@WeatherAdapter.notifyItemRangeRemoved(position, count)
        }

        override fun areItemsTheSame(item1: WeatherItem, item2: WeatherItem): Boolean {
            // A row's identity is its timestamp alone, so two items with equal timestamps are the
            // same entry to SortedList.
            return item1.timestamp == item2.timestamp
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            this@WeatherAdapter.notifyItemMoved(fromPosition, toPosition)
        }

        override fun areContentsTheSame(oldItem: WeatherItem, newItem: WeatherItem): Boolean {
            // WeatherItem is not a data class, so this is reference equality and a freshly built
            // item with equal values still counts as changed.
            return oldItem == newItem
        }

        override fun onInserted(position: Int, count: Int) {
            this@WeatherAdapter.notifyItemRangeInserted(position, count)
        }

        override fun onChanged(position: Int, count: Int) {
            this@WeatherAdapter.notifyItemRangeChanged(position, count)
        }
    }

}
