/*
 * Shows a bottom sheet that lists every media item of one album in a four-column grid and returns
 * the uid of the tapped item as the album's cover. The companion show puts the album id in the
 * arguments, onCreate reads it back, and onViewCreated builds the grid and then queries MediaDao
 * for that album. A tap goes from CoverViewHolder through selectMedia, which closes the sheet and
 * passes the uid to the listener set with setOnSelectedListener.
 */
package app.ui.photo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvato.applock.R.id as ViewIds
import app.dialog.BottomSheetBaseDialog
import d.a.b.b.n.drawable.CenteredDrawable
import com.alvato.applock.R
import com.alvato.applock.modules.vault.MediaDao
import com.alvato.applock.modules.vault.SMedia
import com.alvato.support.core.exts.attachContext
import com.alvato.support.core.exts.getPixelSize
import com.alvato.support.core.exts.isIndexOut
import com.alvato.support.core.exts.keepContext
import com.alvato.support.core.widget.recyclerview.GridSpacingDecoration
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.alvato.applock.modules.glide.GlideApp

class AlbumCoverPicker : BottomSheetBaseDialog() {
    companion object {
        /**
         * Arguments are set before show, so they are already present when onCreate runs. The
         * listener is not stored in them and must be set on the returned instance.
         */
        fun show(manager: FragmentManager, albumId: String): AlbumCoverPicker {
            return AlbumCoverPicker().also {
                val args = Bundle()
                args.putString("EXTRA_ALBUM_ID", albumId)
                it.arguments = args
                it.show(manager, "")
            }
        }
    }

    private var onSelected: ((String) -> Unit)? = null

    private var albumId: String = ""

    private val imageOptions: CenteredDrawable =
        CenteredDrawable(attachContext(), R.drawable.img_photo_default, R.drawable.bg_placeholder_default)

    /**
     * Backs the adapter. loadMedias replaces the whole list at once, so the adapter is told to
     * redraw everything rather than single rows.
     */
    private var medias: List<SMedia> = ArrayList()

    private val adapter: CoverAdapter by lazy {
        CoverAdapter()
    }

    fun setOnSelectedListener(listener: ((String) -> Unit)?) {
        onSelected = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            albumId = it.getString("EXTRA_ALBUM_ID", "")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_album_cover_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews()
        loadMedias()
    }

    private fun setupViews() {
        requireView().findViewById<TextView>(ViewIds.txvCancel).setOnClickListener {
            dismissSilently()
        }

        val rlvMediaList = requireView().findViewById<RecyclerView>(ViewIds.rlvMediaList)
        rlvMediaList.setHasFixedSize(true)
        // Four equal spans: with a 400 px wide list each column gets 100 px before the spacing
        // decoration, and the MATCH_PARENT item width set in CoverViewHolder fills that span.
        rlvMediaList.layoutManager = GridLayoutManager(attachContext(), 4)
        rlvMediaList.adapter = adapter

        val decoration = GridSpacingDecoration().apply {
            setIncludeEdge(true)
            setSpacing(getPixelSize(R.dimen.viewEdge3dp))
        }
        rlvMediaList.addItemDecoration(decoration)
    }

    /**
     * Runs synchronously in onViewCreated after setupViews, so the adapter is already attached
     * when notifyDataSetChanged fires.
     */
    private fun loadMedias() {
        medias = MediaDao.getMediaByAlbum(albumId)
        adapter.notifyDataSetChanged()
    }

    /**
     * The sheet is dismissed first, then the listener receives the media uid. Nothing is sent when
     * no listener was set.
     */
    private fun selectMedia(item: SMedia) {
        dismissSilently()
        onSelected?.invoke(item.uid)
    }

    private inner class CoverAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return medias.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // onCreateViewHolder only creates CoverViewHolder, so this check passes for every
            // holder here and mainly makes the cast explicit.
            if (holder !is CoverViewHolder) {
                return
            }

            val item = medias[position]
            holder.bind(item)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_album_cover, parent, false)
            return CoverViewHolder(view)
        }

    }

    private inner class CoverViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val imageView = itemView.findViewById<ImageView>(R.id.imvPhoto)

        init {
            // Width MATCH_PARENT makes each tile as wide as its grid span, while the height
            // follows the item layout's content.
            itemView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            itemView.setOnClickListener(this)
        }

        fun bind(item: SMedia) {
            // Audio items show a fixed music cover instead of the default placeholder
            if (item.isAudio) {
                // Without asBitmap the request produces a Drawable, which is why
                // DrawableTransitionOptions supplies the cross-fade. DiskCacheStrategy.ALL keeps
                // both source and transformed data on disk.
                GlideApp.with(keepContext())
                    .load(item.getAESModel(attachContext()))
                    .placeholder(R.drawable.img_music_cover)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)
            } else {
                GlideApp.with(keepContext())
                    .load(item.getAESModel(attachContext()))
                    .placeholder(imageOptions)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView)
            }
        }

        override fun onClick(v: View) {
            // bindingAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // updating. The click is ignored when isIndexOut rejects the position.
            if (medias.isIndexOut(bindingAdapterPosition)) {
                return
            }

            selectMedia(medias[bindingAdapterPosition])
        }

    }
}
