/*
 * Fills a RecyclerView whose first row is a header for the app's own model (screenshot pager,
 * tags, download count, apply button and ad cover), followed by one thumbnail row per loaded
 * theme, or by a single filler row when none loaded. The constructor derives all sizes from the
 * display metrics and then starts loading through Loader with itself as the Callback. onSuccess
 * replaces the list, copies downloads and tags into thisModel and redraws, while onError only
 * redraws and may warn about the network. The holders read the adapter's precomputed sizes, so
 * init must set them before any holder exists.
 */
package com.welrovan.theme

import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.nex3z.flowlayout.FlowLayout
import com.squareup.picasso.Picasso
import com.startapp.sdk.ads.banner.BannerListener
import com.startapp.sdk.ads.banner.Cover

class ItemAdapter(private val appFactory: AppFactory) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Callback {
    private val items = mutableListOf<Model>()
    private val thisModel: Model = Model(appFactory.activity)
    private val layoutInflater: LayoutInflater = appFactory.activity.layoutInflater
    private val emptyHeight: Int
    private val pageLP: FrameLayout.LayoutParams
    private val pageContainerLP: LinearLayout.LayoutParams
    private val thumbWidth: Int
    private val thumbHeight: Int
    private val itemLP: LinearLayout.LayoutParams
    private var pager: ViewPager? = null

    private var showRate = appFactory.preferences.getBoolean("theme_applied", false)

    init {
        val metrics: DisplayMetrics = appFactory.activity.resources.displayMetrics
        // The pager page takes half the screen width at a fixed aspect ratio: on a 1080 px wide
        // screen pageWidth is 540 and pageHeight is (540 * 2.0277).toInt() = 1094.
        val pageWidth = (metrics.widthPixels / 2f).toInt()
        val pageHeight = (pageWidth * 2.0277f).toInt()
        // Height left below the header page: with heightPixels 2340 and density 3 it is 2340 - 243
        // - 1094 = 1003 px, used by EmptyHolder.
        emptyHeight = ((metrics.heightPixels - 81f * metrics.density) - pageHeight).toInt()
        pageLP = FrameLayout.LayoutParams(pageWidth, pageHeight)
        pageLP.gravity = Gravity.CENTER_HORIZONTAL
        pageContainerLP = LinearLayout.LayoutParams(metrics.widthPixels, pageHeight)
        // Two thumbnails fit across with a small margin: 1080 / 2.05 gives 526 wide, and 526 *
        // 1.775 gives 933 high.
        thumbWidth = (metrics.widthPixels / 2.05f).toInt()
        thumbHeight = (thumbWidth * 1.775f).toInt()
        itemLP = LinearLayout.LayoutParams(thumbWidth, thumbHeight)

        // Ask for a rating only after a theme was applied, at least 5 minutes ago, fewer than 5 times
        showRate =
            showRate && System.currentTimeMillis() - appFactory.preferences.getLong("time_last", 0) > 300000 &&
                    appFactory.preferences.getInt("counter", 0) < 5

        // Runs last so every field is already set when the Callback methods use them.
        load()
    }

    internal fun load() {
        Loader.loader.load(appFactory.activity, this)
    }

    override fun onSuccess(thisApp: Model, models: MutableList<Model>) {
        items.clear()
        items.addAll(models)

        thisModel.downloads = thisApp.downloads
        thisModel.tags.clear()
        // The header shows the app's tags without the "NEW" and "TOP" markers.
        thisModel.tags.addAll(thisApp.tags.filterNot { listOf("NEW", "TOP").contains(it) })

        notifyDataSetChanged()

        // The flag is cleared before the alert, so the rate prompt shows at most once per adapter.
        if (showRate) {
            showRate = false
            appFactory.showRateAlert()
        }
    }

    /**
     * Items are left as they were, so an earlier successful list stays on screen; the network
     * alert shows only when offline and Loader.PACKNAME is empty.
     */
    override fun onError(message: String) {
        notifyDataSetChanged()
        if (!Loader.loader.isOnline(appFactory.activity.applicationContext) && Loader.PACKNAME.isEmpty()) {
            appFactory.showNetworkAlert()
        }
    }

    /**
     * Position 0 is always the header; with no items, the single row after it is the empty filler.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> TYPE_HEADER
            items.isEmpty() -> TYPE_EMPTY
            else -> TYPE_ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> {
                val view = layoutInflater.inflate(R.layout.item_header, parent, false)
                // Keeps the newest header's pager so updatePageIndex can move it.
                HeaderHolder(this, view).also { pager = it.viewPager }
            }
            TYPE_ITEM -> {
                val view = layoutInflater.inflate(R.layout.item_others, parent, false)
                Holder(this, view)
            }
            else -> {
                val view = layoutInflater.inflate(R.layout.item_empty, parent, false)
                EmptyHolder(this, view)
            }
        }
    }

    override fun getItemCount(): Int {
        // One extra row for the header: 3 items give 4 rows, and an empty list gives 2 (header
        // plus filler).
        return if (items.size == 0) 2 else items.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is Holder -> {
                // Shifted by one for the header: position 1 shows items[0].
                val item = items[position - 1]
                holder.bind(item)
            }
            is HeaderHolder -> {
                holder.bind(thisModel)
                holder.tvMore?.visibility = if (items.isEmpty()) View.GONE else View.VISIBLE
                // The button label gets "(Ad)" appended unless the package named by
                // Loader.PACKNAME is installed.
                holder.button?.text = holder.itemView.context.getString(R.string.btn_apply) +
                        if (Loader.loader.isInstalled(holder.itemView.context, Loader.PACKNAME)) "" else "(Ad)"
                holder.button?.setOnClickListener { appFactory.apply() }
            }
        }
    }

    /**
     * Does nothing until the header holder has been created; the jump is not animated.
     */
    fun updatePageIndex(page: Int) {
        pager?.setCurrentItem(page, false)
    }

    companion object {
        const val TYPE_HEADER = 1
        const val TYPE_ITEM = 2
        const val TYPE_EMPTY = 3

        /**
         * Shared by all adapters through the companion object and reset to 0 whenever a header
         * holder is created.
         */
        var loadTime: Long = 0

        class Holder(private val adapter: ItemAdapter, item: View) : RecyclerView.ViewHolder(item) {
            private val textView: TextView? = itemView.findViewById(R.id.tv_title)
            private val image: ImageView? = itemView.findViewById(R.id.im_thumb)

            init {
                // Every thumbnail image gets the same fixed size computed in the adapter's init.
                image?.layoutParams = adapter.itemLP
            }

            fun bind(item: Model) {
                textView?.text = item.name
                image?.let {
                    // Picasso resizes to exactly the view size and crops the centre, so images of
                    // other ratios fill the slot.
                    Picasso.get().load(item.thumb).resize(adapter.thumbWidth, adapter.thumbHeight).centerCrop()
                            .into(it)
                }
                itemView.setOnClickListener { adapter.appFactory.open(item) }
            }
        }

        class HeaderHolder(private val adapter: ItemAdapter, item: View) : RecyclerView.ViewHolder(item) {
            val button: Button? = itemView.findViewById(R.id.btn_apply)
            val viewPager: ViewPager? = itemView.findViewById(R.id.pager)
            val tvMore: View? = itemView.findViewById(R.id.tv_more)
            private val adParent: View? = itemView.findViewById(R.id.ad_cover)

            private val flowLayout: FlowLayout? = itemView.findViewById(R.id.flow_tag)
            private val viewPagerContainer: PagerContainer? = itemView.findViewById(R.id.pager_container)
            private val tvDownloads: TextView? = itemView.findViewById(R.id.tv_app_downloads)
            private val coverAd: Cover? = itemView.findViewById(R.id.startAppCover)

            init {
                viewPager?.layoutParams = adapter.pageLP
                viewPagerContainer?.layoutParams = adapter.pageContainerLP
                // The ad area is shown from the start and hidden only when the banner reports a
                // failure.
                adParent?.visibility = View.VISIBLE
                loadTime = 0L

                // Both side views are half a page wide, 270 px when the page is 540 px.
                viewPagerContainer?.left_2?.let {
                    (it.layoutParams as FrameLayout.LayoutParams).width = (adapter.pageLP.width / 2.0f).toInt()
                }
                viewPagerContainer?.right_2?.let {
                    (it.layoutParams as FrameLayout.LayoutParams).width = (adapter.pageLP.width / 2.0f).toInt()
                }

                coverAd?.setBannerListener(object : BannerListener {
                    override fun onReceiveAd(view: View) {
                        // Visibility is changed through runOnUiThread, so it runs on the
                        // activity's UI thread whichever thread delivers the callback.
                        adapter.appFactory.activity.runOnUiThread {
                            adParent?.visibility = View.VISIBLE
                            Log.e("callback", "load Ad onReceiveAd")
                        }
                    }

                    override fun onFailedToReceiveAd(view: View) {
                        adapter.appFactory.activity.runOnUiThread {
                            adParent?.visibility = View.GONE
                            Log.e("callback", "load Ad onFailedToReceiveAd")
                        }
                    }

                    override fun onImpression(view: View) {

                    }

                    override fun onClick(view: View) {

                    }
                })
            }

            fun bind(item: Model) {
                flowLayout?.apply {
                    // Old tags are removed first so that rebinding the holder does not add them
                    // twice.
                    removeAllViews()
                    if (item.tags.isNotEmpty()) {
                        item.tags.forEach {
                            val tagView = LayoutInflater.from(itemView.context)
                                    .inflate(R.layout.item_tag, this, false) as TextView
                            tagView.text = it
                            addView(tagView)
                        }
                        visibility = View.VISIBLE
                    } else {
                        visibility = View.GONE
                    }
                }

                // Each bind installs a new infinite adapter over the model's screens, so the pager
                // restarts its page set.
                viewPager?.adapter = InfinitePagerAdapter(PageAdapter(adapter.appFactory, item.screens, false))
                // Keeps as many off-screen pages as there are screens, so every screenshot page
                // stays alive once created.
                viewPager?.offscreenPageLimit = item.screens.size
                // Shows the count with a plus sign, for example 5000 as "5000+".
                tvDownloads?.text = String.format("%d+", item.downloads)

            }
        }

        class EmptyHolder(adapter: ItemAdapter, item: View) : RecyclerView.ViewHolder(item) {
            init {
                // The filler row takes the height left below the header page, so the header and
                // filler together fill the screen.
                itemView.layoutParams.height = adapter.emptyHeight
            }
        }
    }
}
