/*
 * Lets the user pick an album other than the current one from a list. show() passes the current
 * album id. onCreate stores it as both the initial and the selected id, and onViewCreated sets up
 * the list before loading the albums. A row tap goes through selectAlbum. It ignores the initial
 * album; for any other album it dismisses the sheet and hands the chosen uid to the callback.
 */
package app.vault.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.BottomSheetBaseDialog
import com.alvato.applock.R
import com.alvato.applock.modules.vault.AlbumDao
import com.alvato.applock.modules.vault.SAlbum
import com.alvato.support.core.exts.attachContext
import com.alvato.support.core.exts.isIndexOut
import kotlinx.android.synthetic.main.dialog_folder_picker.*

class FolderPickerDialog : BottomSheetBaseDialog() {
    companion object {

        fun show(manager: FragmentManager, albumId: String): FolderPickerDialog {
            return FolderPickerDialog().apply {
                arguments = Bundle().apply {
                    putString("EXTRA_ALBUM_ID", albumId)
                }

                show(manager, "")
            }
        }
    }

    private val adapter by lazy { AlbumAdapter() }

    private var initialAlbumId = ""
    private var selectedAlbumId = ""
    // Replaced as a whole, not mutated; the adapter reads this field on every count and bind, so
    // assigning a new list and calling notifyDataSetChanged is how the rows change.
    private var albums: List<SAlbum> = mutableListOf()

    private var onAlbumSelected: ((albumId: String) -> Unit)? = null

    fun setOnAlbumSelected(block: ((albumId: String) -> Unit)?) {
        onAlbumSelected = block
    }

    private fun loadAlbums() {
        albums = AlbumDao.listByType(3)
        adapter.notifyDataSetChanged()
    }

    private fun selectAlbum(position: Int) {
        // The position comes from bindingAdapterPosition, which can be RecyclerView.NO_POSITION;
        // it is checked here before albums is indexed.
        if (albums.isIndexOut(position)) return

        val album = albums[position]
        // Tapping the album the dialog was opened with does nothing and leaves the sheet open.
        if (album.uid == initialAlbumId) {
            return
        }
        selectedAlbumId = album.uid
        dismissSilently()
        onAlbumSelected?.invoke(album.uid)
    }

    // Recycler View

    private fun setupList() {
        txvCancel.setOnClickListener { dismissSilently() }

        rlvAlbumList.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(attachContext())
            adapter = this@FolderPickerDialog.adapter
        }
    }

    private inner class AlbumAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return albums.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_folder_picket_in, parent, false)
            return AlbumViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Only AlbumViewHolder is ever created by onCreateViewHolder, so the cast succeeds; a
            // failed cast would just skip the bind.
            val holder1 = holder as? AlbumViewHolder ?: return
            val item = albums[position]
            holder1.bind(item)
        }
    }

    private inner class AlbumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val txvName = itemView.findViewById<TextView>(R.id.txvName)
        private val txvDesc = itemView.findViewById<TextView>(R.id.txvDesc)
        private val imvSelect = itemView.findViewById<ImageView>(R.id.imvSelect)

        init {
            // Replaces the params from inflation so each row fills the list width and wraps its
            // height.
            itemView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
            itemView.setOnClickListener(this)
        }

        fun bind(item: SAlbum) {
            val context = attachContext()

            txvName.text = item.getName(context)
            txvDesc.text = item.formatSummary(context)
            // The check mark shows on the row whose uid matches selectedAlbumId, which at open
            // time is the album passed to show().
            imvSelect.visibility = if (item.uid == selectedAlbumId) View.VISIBLE else View.GONE
        }

        override fun onClick(v: View) {
            // Delegates to the dialog so the position check and the initial-album rule apply to
            // every tap.
            selectAlbum(bindingAdapterPosition)
        }
    }

    // ==================================================
    // Override
    // ==================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            initialAlbumId = it.getString("EXTRA_ALBUM_ID", "")
            // Both ids start equal, so the check mark and the refusal in selectAlbum both point at
            // the album passed to show().
            selectedAlbumId = initialAlbumId
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_folder_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupList()
        // setupList must come first so the adapter is attached to the RecyclerView before
        // loadAlbums notifies it.
        loadAlbums()
    }
}
