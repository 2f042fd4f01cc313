package com.welrovan.theme

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

/**
 * Wraps an adapter so that the pager pages without end: page n shows page n % realCount.
 */
class InfinitePagerAdapter(private val adapter: PagerAdapter) : PagerAdapter() {
    val realCount: Int
        get() = adapter.count

    override fun getCount(): Int = if (realCount == 0) 0 else Int.MAX_VALUE

    override fun isViewFromObject(view: View, `object`: Any): Boolean = adapter.isViewFromObject(view, `object`)

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
            adapter.instantiateItem(container, position % realCount)

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        adapter.destroyItem(container, position % realCount, `object`)
    }
}
