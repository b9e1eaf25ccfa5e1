/*
 * Shows a bottom sheet listing the albums that AlbumDao returns for one picker type, marks the
 * album the caller passed in with a tick, and reports the uid of a different album the user taps.
 * The companion show stores the type and current album id in the arguments, onCreate reads them,
 * and onViewCreated builds the list and loads the albums. A tap flows from AlbumViewHolder.onClick
 * to onAlbumClicked, which checks the position, ignores the current album, and otherwise closes
 * the sheet before calling the listener.
 */
package app.ui.photo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvato.applock.R.id as ViewIds
import app.dialog.BottomSheetBaseDialog
import d.a.b.b.n.drawable.CenteredDrawable
import com.alvato.applock.R
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.support.core.exts.attachContext
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.keepContext
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.alvato.applock.modules.glide.GlideApp

class AlbumPickerDialog : BottomSheetBaseDialog() {
    companion object {
        fun show(manager: FragmentManager, type: Int, albumId: String): AlbumPickerDialog {
            return AlbumPickerDialog().also {
                val args = Bundle()
                args.putInt("EXTRA_TYPE", type)
                args.putString("EXTRA_ALBUM_ID", albumId)
                it.arguments = args
                it.show(manager, "")
            }
        }
    }

    /**
     * Read from EXTRA_TYPE in onCreate, 0 when absent, and passed straight to AlbumDao.listByType.
     */
    private var pickerType: Int = 0
    private var onSelected: ((String) -> Unit)? = null

    private val imageOptions: CenteredDrawable by lazy {
        CenteredDrawable(attachContext(), R.drawable.img_photo_default, R.drawable.bg_placeholder_default)
    }

    private var albumId: String = ""
    /**
     * Starts equal to albumId so bind shows the tick on the current album. onAlbumClicked
     * overwrites it just before the sheet closes.
     */
    private var selectedAlbumId: String = ""
    private var albums: List<SAlbum> = ArrayList()

    private val adapter: AlbumAdapter by lazy {
        AlbumAdapter()
    }

    fun setOnSelectedListener(listener: ((String) -> Unit)?) {
        onSelected = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            pickerType = it.getInt("EXTRA_TYPE", 0)
            albumId = it.getString("EXTRA_ALBUM_ID", "")
            selectedAlbumId = albumId
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_album_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews()
        loadAlbums()
    }

    private fun setupViews() {
        requireView().findViewById<TextView>(ViewIds.txvCancel).setOnClickListener {
            dismissSilently()
        }

        val rlvAlbumList = requireView().findViewById<RecyclerView>(ViewIds.rlvAlbumList)
        rlvAlbumList.setHasFixedSize(true)
        // The default LinearLayoutManager gives a single vertical column, one row per album.
        rlvAlbumList.layoutManager = LinearLayoutManager(attachContext())
        rlvAlbumList.adapter = adapter
    }

    private fun loadAlbums() {
        // Runs synchronously after setupViews, so the adapter is attached before
        // notifyDataSetChanged. The whole list is replaced on each call.
        albums = AlbumDao.listByType(pickerType)
        adapter.notifyDataSetChanged()
    }

    private fun onAlbumClicked(index: Int) {
        // Receives bindingAdapterPosition, which can be RecyclerView.NO_POSITION (-1) during
        // adapter updates. Such taps are dropped when isIndexOut rejects the index.
        if (albums.isIndexOut(index)) {
            return
        }

        val item = albums[index]
        // Picking the current album again changes nothing
        if (item.uid == albumId) {
            return
        }

        // The sheet is dismissed before the listener gets the new uid. With no listener set, the
        // tap only closes the sheet.
        selectedAlbumId = item.uid
        dismissSilently()
        onSelected?.invoke(item.uid)
    }

    private inner class AlbumAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return albums.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder !is AlbumViewHolder) {
                return
            }

            val item = albums[position]
            holder.bind(item)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_album_picker_in, parent, false)
            return AlbumViewHolder(view)
        }
    }

    private inner class AlbumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val imageView: ImageView = itemView.findViewById(R.id.imvPhoto)
        private val selectedIcon: ImageView = itemView.findViewById(R.id.imvSelect)
        private val nameText: TextView = itemView.findViewById(R.id.txvName)
        private val countText: TextView = itemView.findViewById(R.id.txvCount)

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            itemView.setOnClickListener(this)
        }

        fun bind(item: SAlbum) {
            nameText.text = item.getName(attachContext())
            countText.text = item.countText

            // Compares against selectedAlbumId rather than albumId, so only rows whose uid matches
            // it show the tick. With albums A and B and albumId B, only B's row shows it.
            selectedIcon.visibility = if (item.uid == selectedAlbumId) View.VISIBLE else View.GONE

            // An unavailable cover skips Glide and shows a static placeholder resource.
            if (item.hotMedia.isUnavailable) {
                imageView.setImageResource(R.drawable.bg_placeholder_default)
            } else {
                // asBitmap makes this a Bitmap request, so the cross-fade must come from
                // BitmapTransitionOptions. DiskCacheStrategy.NONE keeps these covers out of
                // Glide's disk cache, unlike the cover picker grid.
                GlideApp.with(keepContext())
                    .asBitmap()
                    .load(item.hotMedia.getAESModel(attachContext()))
                    .placeholder(imageOptions)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .transition(BitmapTransitionOptions.withCrossFade())
                    .into(imageView)
            }
        }

        override fun onClick(v: View) {
            onAlbumClicked(bindingAdapterPosition)
        }
    }
}
