/*
 * Shows the app-data card of the cleaning screen: a scan placeholder until results arrive, then a
 * summary line, the combined size and a short non-scrolling list of entries. The caller drives it
 * with showAppDatums to show scan results and resetViews to return to the scanning state. Both
 * rewrite appDatums, the list the inner adapter reads by position, and then notify the adapter.
 * Taps on the clean button and on every row go to the same inherited blockClickContent callback.
 */
package com.alvato.applock.ui.clean.view

import android.content.Context
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.lock.applist.AppListManager
import app.download.ui.FileItem
import app.download.ui.JunkScanner
import com.alvato.applock.R
import kotlinx.android.synthetic.main.view_clean_kind_app_datums.view.*

class CLKindAppDatumsView : BlockClickView {

    // Inflation and wiring run here, so the child views exist before showAppDatums or resetViews
    // touch them.
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    private val listAdapter by lazy { AppDatumAdapter() }
    // Backing list for the adapter; it holds at most four items copied from the last showAppDatums
    // call, never the caller's list itself.
    private val appDatums by lazy { mutableListOf<FileItem>() }

    private fun initView(ctx: Context) {
        // Attaching the layout to this view lets the synthetic ids such as rlvAppDatums resolve in
        // setupRecycler.
        LayoutInflater.from(ctx).inflate(R.layout.view_clean_kind_app_datums, this, true)

        setupRecycler()
    }

    private fun setupRecycler() {
        rlvAppDatums.setHasFixedSize(true)
        // With vertical scrolling off, the preview rows are laid out in place rather than scrolled
        // inside the card.
        rlvAppDatums.layoutManager = object : LinearLayoutManager(context) {
            override fun canScrollVertically(): Boolean = false
        }
        rlvAppDatums.adapter = listAdapter

        // If the callback is null, the click does nothing.
        txvCleanNow.setOnClickListener {
            blockClickContent?.invoke()
        }
    }


    // The count and total size come from the whole list, while the rows show only a preview. For 7
    // items the text reports 7 and the rows show the first 4. For an empty list the empty summary
    // is shown, the clean button is hidden and the list stays visible but empty.
    fun showAppDatums(list: MutableList<FileItem>) {
        scanView.isVisible = false
        txvDesc.isVisible = true
        rlvAppDatums.isVisible = true

        if (list.isNotEmpty()) {
            val totalSize = JunkScanner.sumItemSizes(list)
            txvFormatSize.text = Formatter.formatFileSize(context, totalSize)
            val msg = context.getString(R.string.clean_hints_app_data_msg)
            txvDesc.text = String.format(msg, list.size.toString())
            txvCleanNow.isVisible = true
        } else {
            txvDesc.setText(R.string.deepclean_cache_summary_empty)
            txvCleanNow.isVisible = false
            txvFormatSize.text = ""
        }

        // Only the first four entries are previewed
        if (list.size <= 4) {
            appDatums.clear()
            appDatums.addAll(list)
        } else {
            appDatums.clear()
            appDatums.addAll(list.subList(0, 4))
        }
        // A full refresh covers a preview that may change both length and content at once.
        listAdapter.notifyDataSetChanged()
    }

    // Empties the preview and notifies the adapter first, then leaves only scanView visible and
    // blanks the size text.
    fun resetViews() {
        appDatums.clear()
        listAdapter.notifyDataSetChanged()

        scanView.isVisible = true
        txvDesc.isVisible = false
        rlvAppDatums.isVisible = false
        txvCleanNow.isVisible = false
        txvFormatSize.text = ""
    }

    // Reads appDatums directly, so that list may only change together with a notify call, as
    // showAppDatums and resetViews do.
    internal inner class AppDatumAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int = appDatums.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // onCreateViewHolder creates only AppDatumHolder, so this guard just skips binding for
            // any other holder type.
            if (holder !is AppDatumHolder) return
            val item = appDatums[position]
            holder.bind(item)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_clean_kind_app_datum_simple, parent, false)
            return AppDatumHolder(view)
        }
    }


    private inner class AppDatumHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        init {
            // Every row gets full width and content height (MATCH_PARENT, WRAP_CONTENT), replacing
            // the params the item layout was inflated with.
            itemView.layoutParams = RecyclerView.LayoutParams(-1, -2)

            itemView.setOnClickListener(this)
        }

        private val icon: ImageView = itemView.findViewById(R.id.imvIcon)
        private val name: TextView = itemView.findViewById(R.id.txvName)
        private val desc: TextView = itemView.findViewById(R.id.txvDesc)

        fun bind(item: FileItem) {
            // The icon is looked up by item.title, while the label comes from item.name.
            AppListManager.loadAppIcon(item.title, icon)
            name.text = item.name
            desc.text = Formatter.formatFileSize(context, item.size)
        }

        /**
         * A row tap raises the same callback as the clean button.
         */
        override fun onClick(v: View) {
            blockClickContent?.invoke()
        }
    }
}
