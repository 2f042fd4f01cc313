/*
 * Drives the main screen of a theme app: it inflates the layout, wires a two-column item grid and
 * a full-screen screenshot pager, fades the header in as the list scrolls, and sends the theme to
 * a launcher app. Scroll events flow from the RecyclerView listener through currentScrollY into
 * useAlpha, which tints the header background, title and icon buttons together. onCreate must run
 * before the view-based methods, since the view fields stay null until then and each use is
 * null-guarded. Apply and rate actions record state in the app_preferences file and start external
 * activities through intents.
 */
package com.welrovan.theme

import android.animation.ArgbEvaluator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.startapp.sdk.adsbase.StartAppSDK

import kotlin.math.max
import kotlin.math.min

@SuppressLint("CommitPrefEdits")
class AppFactory internal constructor(val activity: Activity) {
    private val colorEvaluator = ArgbEvaluator()
    private val mAdapter: ItemAdapter
    var preferences: SharedPreferences = activity.getSharedPreferences("app_preferences", Context.MODE_PRIVATE)

    private var mHeaderLayout: View? = null
    private var ibOverflow: ImageButton? = null
    private var ibBack: ImageButton? = null
    private var mTextHeader: TextView? = null
    private var mRecyclerView: RecyclerView? = null

    private var pagerFull: ViewPager? = null
    private var fullView: View? = null
    private var mAlpha = 0

    /**
     * Estimates the vertical scroll offset by multiplying the first visible child's adapter
     * position by that child's height, adding top padding and subtracting its decorated top; -1
     * means no list, no data or no laid-out children. Example: position 4, height 200, padding 16
     * and decorated top -30 give 800 + 16 + 30 = 846.
     */
    val currentScrollY: Int
        get() {
            if (mRecyclerView == null) return -1
            if (isModelNotReady || mRecyclerView!!.childCount == 0) return -1

            val child0 = mRecyclerView!!.getChildAt(0)
            val lm = mRecyclerView!!.layoutManager
            val child0Top = lm?.getDecoratedTop(child0) ?: 0
            val childPos = mRecyclerView!!.getChildPosition(child0)
            return childPos * child0.measuredHeight + mRecyclerView!!.paddingTop - child0Top
        }

    /**
     * The adapter counts as unready while it holds no items, which keeps currentScrollY from
     * reading views of an empty list.
     */
    private val isModelNotReady: Boolean
        get() = mAdapter.itemCount == 0

    fun onCreate() {
        activity.setContentView(R.layout.activity_main)
        fullView = activity.findViewById(R.id.full_screen)
        pagerFull = activity.findViewById(R.id.pager_full)
        mHeaderLayout = activity.findViewById(R.id.lin_header)
        mRecyclerView = activity.findViewById(R.id.recycler_view)
        mTextHeader = activity.findViewById(R.id.tv_header_title)
        ibBack = activity.findViewById(R.id.ib_back)
        ibOverflow = activity.findViewById(R.id.ib_overflow)

        ibBack?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        ibOverflow?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        ibBack?.setOnClickListener { _ -> activity.onBackPressed() }
        ibOverflow?.setOnClickListener { v -> showMenu(v) }
        // The title starts fully transparent, and useAlpha raises it as the list scrolls.
        mTextHeader?.alpha = 0f

        val lm = GridLayoutManager(activity, 2)
        lm.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // An item takes one of the two columns; every other type fills the whole row.
                return if (mAdapter.getItemViewType(position) != ItemAdapter.TYPE_ITEM) 2 else 1
            }
        }
        // Every scroll event recomputes the offset, and useAlpha ignores it unless the clamped
        // value changed.
        mRecyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                useAlpha(currentScrollY)
            }
        })
        mRecyclerView?.setHasFixedSize(false)
        mRecyclerView?.layoutManager = lm
        mRecyclerView?.adapter = mAdapter
        // The pager receives the three asset paths from the companion list.
        pagerFull?.adapter = PageAdapter(this, list, true)
    }

    /**
     * Sends the theme to the launcher named by Loader.PACKNAME. Below Android R an uninstalled
     * launcher is caught up front; from R on that check is skipped and a failed start lands in the
     * catch. On success theme_applied and time_last are stored and the activity closes. An empty
     * package name shows the network alert instead.
     */
    internal fun apply() {
        if (Loader.PACKNAME.isNotEmpty()) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.R) && (!Loader.loader.isInstalled(activity, Loader.PACKNAME))) {
                showInstallAlert()
            } else {
                try {
                    activity.startActivity(Intent(Loader.ACTION)
                            .putExtra("package", activity.packageName)
                            .setPackage(Loader.PACKNAME))
                    preferences.edit()
                            .putBoolean("theme_applied", true)
                            .putLong("time_last", System.currentTimeMillis()).apply()
                    activity.finish()
                } catch (e: Exception) {
                    showInstallAlert()
                }
            }
        } else {
            showNetworkAlert()
        }
    }

    private fun showMenu(v: View) {
        val popupMenu = PopupMenu(activity, v)
        popupMenu.inflate(R.menu.menu)
        popupMenu.setOnMenuItemClickListener {
            // A null item matches no branch, and the click is still reported as handled.
            when (it?.itemId) {
                R.id.policy -> {
                    policy()
                    return@setOnMenuItemClickListener true
                }
                R.id.share -> {
                    share()
                    return@setOnMenuItemClickListener true
                }
                R.id.rate -> {
                    open(Model(activity))
                    return@setOnMenuItemClickListener true
                }
            }
            true
        }
        popupMenu.show()
    }

    private fun showInstallAlert() {
        val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.title_no_launcher)
                .setMessage(R.string.msg_no_launcher)
                .setPositiveButton(R.string.dialog_yes) { _, _ -> Loader.launcher(activity) }
                .setNegativeButton(R.string.dialog_no) { _, _ -> }
                .create()
        // Showing goes through runOnUiThread so callers off the main thread can use it.
        activity.runOnUiThread { dialog.show() }
    }

    internal fun showNetworkAlert() {
        val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.title_no_internet)
                .setMessage(R.string.msg_no_internet)
                .setPositiveButton(R.string.dialog_again) { _, _ -> mAdapter.load() }
                .setNegativeButton(R.string.dialog_post, null)
                .create()
        activity.runOnUiThread { dialog.show() }
    }

    internal fun showRateAlert() {
        // theme_applied is cleared and time_last restamped as soon as the prompt is built,
        // whatever the user picks; counter rises only on the rate button.
        preferences.edit()
                .putBoolean("theme_applied", false)
                .putLong("time_last", System.currentTimeMillis()).apply()
        val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.title_rate)
                .setMessage(R.string.msg_rate)
                .setPositiveButton(R.string.popup_rate) { _, _ ->
                    open(Model(activity))
                    preferences.edit().putInt("counter", preferences.getInt("counter", 0) + 1).apply()
                }
                .setNegativeButton(R.string.dialog_no, null)
                .create()
        activity.runOnUiThread { dialog.show() }
    }

    /**
     * Toggles the full-screen pager: if it is visible, pos goes back to the adapter and the view
     * hides without moving the pager; otherwise it shows and the pager jumps to pos without
     * animation. With fullView null only the jump happens.
     */
    internal fun openFullScreen(pos: Int) {
        if (fullView != null) {
            if (fullView!!.visibility == View.VISIBLE) {
                mAdapter.updatePageIndex(pos)
                fullView!!.visibility = View.GONE
                return
            } else {
                fullView!!.visibility = View.VISIBLE
            }
        }

        pagerFull?.setCurrentItem(pos, false)
    }

    /**
     * Returns true when it consumed the back press by closing the full-screen view, so the caller
     * can skip default handling.
     */
    fun onBackPressed(): Boolean {
        if (fullView != null && fullView!!.visibility == View.VISIBLE) {
            fullView!!.visibility = View.GONE
            return true
        }
        return false
    }

    /**
     * Clamps the offset to 0..255 and, only when that changes, updates background alpha, title
     * alpha, elevation and icon tint in one step. Example: offset 102 gives k = 0.4, a 40% white
     * background, title alpha 0.4, and icons 40% of the way from white to black.
     */
    private fun useAlpha(alpha: Int) {
        val clamped = boundToRange(alpha, 0, 255)
        if (mAlpha != clamped) {
            mAlpha = clamped
            val color = Color.argb(mAlpha, 255, 255, 255)
            mHeaderLayout?.setBackgroundColor(color)
            val k = mAlpha.toFloat() / 255
            mTextHeader?.alpha = k
            // Elevation exists only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) mHeaderLayout?.elevation = k * activity.resources.getDimensionPixelSize(R.dimen.elevation)
            val textColor = colorEvaluator.evaluate(k, Color.WHITE, Color.BLACK) as Int
            ibBack?.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
            ibOverflow?.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP)
        }
    }

    internal fun share() {
        // Any exception from starting the chooser is swallowed, so the menu action simply does
        // nothing.
        try {
            activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share, activity.packageName)),
                    activity.getString(R.string.popup_share)))
        } catch (ignored: Exception) {
        }
    }

    internal fun policy() {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy-policy.example/")))
        } catch (ignored: Exception) {
        }
    }

    /**
     * The market: scheme is tried first; if starting it throws, the web store page for the same
     * package is opened instead.
     */
    internal fun open(item: Model) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + item.packName)))
        } catch (e: Exception) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + item.packName)))
        }
    }

    companion object {
        /**
         * Asset paths of the screenshots shown by the full-screen pager.
         */
        val list = listOf(
                "screen/screen_1.webp",
                "screen/screen_2.webp",
                "screen/screen_3.webp"
        )

        /**
         * Clamps value into smallest..largest; (300, 0, 255) gives 255 and (-5, 0, 255) gives 0.
         */
        fun boundToRange(value: Int, smallest: Int, largest: Int): Int {
            return max(smallest, min(value, largest))
        }
    }

    /**
     * mAdapter is assigned here rather than at its declaration, after the ad SDK starts, and the
     * adapter receives this instance before construction finishes.
     */
    init {
        StartAppSDK.init(activity, "YOUR_STARTAPP_APP_ID")
        mAdapter = ItemAdapter(this)
    }
}
