package com.welrovan.theme

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.squareup.picasso.Picasso

/**
 * A page per screenshot, loaded from the assets; a tap on a page opens or closes the full-screen
 * overlay at its position.
 */
class PageAdapter(private val appFactory: AppFactory, private val list: List<String>, private val full: Boolean) : PagerAdapter() {
    override fun getCount(): Int = list.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = ImageView(container.context)
        // The full-screen page shows the whole screenshot; the header's page is filled by it.
        image.scaleType = if (full) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        Picasso.get().load("file:///android_asset/" + list[position]).into(image)
        image.setOnClickListener { appFactory.openFullScreen(position) }
        container.addView(image)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
