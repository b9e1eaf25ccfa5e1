/*
 * Lists a "default" row followed by the languages from LanguageLoader, and checks the row whose
 * display name matches the language stored in LocaleConfig. A tap writes the chosen language and
 * locale text to LocaleConfig, then starts MainActivity. The activity and its adapter share the
 * `languages` list and a row offset of one: adapter row 0 is the default row, and row n maps to
 * languages[n - 1]. handleSelection and onBindViewHolder must both keep that offset.
 */
package com.alvato.applock.ui.settings.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.broadcast.LocaleConfig
import app.locale.LanguageLoader
import app.locale.LocaleInfo
import app.ui.base.BaseActivity
import app.ui.base.Marker
import com.alvato.applock.R
import com.alvato.applock.ui.main.controller.MainActivity
import com.alvato.support.core.exts.isIndexOut

class LanguagesActivity : BaseActivity(), Marker {
    companion object Starter {
        fun start(ctx: Context) {
            ctx.startActivity(Intent(ctx, LanguagesActivity::class.java))
        }
    }

    /**
     * Replaced as a whole by refreshLanguages. The adapter reads it directly, so every
     * reassignment must be followed by a notify call.
     */
    private var languages: List<LocaleInfo> = arrayListOf()

    private val adapter by lazy { LanguagesAdapter() }
    /**
     * Read from LocaleConfig once, on first access, and not re-read after handleSelection stores a
     * new value.
     */
    private val defaultLanguage by lazy { LocaleConfig.getLanguage() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_languages)

        setupToolbar()
        setupRecyclerView()

        // Runs after setupRecyclerView so the adapter is already attached when refreshLanguages
        // notifies it.
        refreshLanguages()
    }

    private fun refreshLanguages() {
        languages = LanguageLoader.loadLanguages(this)
        adapter.notifyDataSetChanged()
        // The count leaves out the default row, so 12 loaded languages show "(12)" while the list
        // has 13 rows.
        findViewById<Toolbar>(R.id.toolbar).title = "${getString(R.string.choose_language)} (${languages.size})"
    }

    private fun handleSelection(position: Int) {
        // Row 0 stores empty strings, the same state in which onBindViewHolder checks the default
        // row.
        if (position == 0) {
            LocaleConfig.setLocaleText("")
            LocaleConfig.setLanguage("")
        }
        else {
            // first row is the default language, the rest map to the loaded list
            val index = position - 1
            // Returns without storing anything or starting MainActivity when isIndexOut flags the
            // index, for example the index derived from a click position of -1.
            if (languages.isIndexOut(index)) {
                return
            }
            val language = languages[index]
            LocaleConfig.setLanguage(language.displayName)
            // Stored as "language,country", so a locale with language "en" and country "US" gives
            // "en,US".
            LocaleConfig.setLocaleText("${language.locale.language},${language.locale.country}")
        }
        MainActivity.start(this)
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(R.id.rlvLanguageList).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.rlvLanguageList).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rlvLanguageList).adapter = adapter
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }


    /**
     * Adds one extra row ahead of `languages` for the default entry.
     */
    private inner class LanguagesAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            // An empty list still shows one row, the default entry.
            return languages.size + 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder !is LanguageViewHolder) {
                return
            }
            if (position == 0) {
                holder.titleView.setText(com.alvato.applock.R.string.default_language)
                holder.checkView.isVisible = defaultLanguage.isEmpty()
            } else {
                // Undoes the default-row offset, so position 3 binds languages[2].
                val item = languages[position - 1]
                holder.bind(item)
            }
        }

        /**
         * There is one view type, so every row, the default row included, uses LanguageViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_language_list, parent, false)
            return LanguageViewHolder(itemView)
        }

    }

    private inner class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val titleView: TextView
        val checkView: ImageView

        init {
            // Width fills the list and height wraps the row content.
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            this.titleView = itemView.findViewById(R.id.txvTitle)
            this.checkView = itemView.findViewById(R.id.imvSelect)

            itemView.setOnClickListener(this)
        }

        fun bind(item: LocaleInfo) {
            this.titleView.text = item.label
            // Matches on displayName, the same field that handleSelection stores through
            // setLanguage.
            this.checkView.isVisible = defaultLanguage == item.displayName
        }

        override fun onClick(v: View) {
            // The position is read at click time, so it reflects the row's current place in the
            // adapter.
            handleSelection(bindingAdapterPosition)

        }
    }
}
