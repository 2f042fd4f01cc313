/*
 * Makes a ViewPager look endless when its adapter is an InfinitePagerAdapter: positions set from
 * outside are shifted into a large virtual range, and positions read back are reduced modulo the
 * real page count. With an empty or other adapter, positions are passed through without the
 * offset.
 */
package com.welrovan.theme

import android.content.Context
import android.util.AttributeSet

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

@Suppress("UNUSED")
class InfiniteViewPager : ViewPager {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun setAdapter(adapter: PagerAdapter?) {
        super.setAdapter(adapter)
        // Resetting to 0 goes through the overridden setter, so the pager lands on the offset
        // start page.
        currentItem = 0
    }

    override fun setCurrentItem(item: Int) {
        setCurrentItem(item, false)
    }

    override fun getCurrentItem(): Int {

        return if (adapter!!.count == 0) {
            super.getCurrentItem()
        } else if (adapter is InfinitePagerAdapter) {
            super.getCurrentItem() % (adapter as InfinitePagerAdapter).realCount
        } else {
            super.getCurrentItem()
        }
    }

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        if (adapter!!.count == 0) {
            super.setCurrentItem(item, smoothScroll)
        } else {
            // The offset is added after the modulo, so the target stays inside the virtual range.
            super.setCurrentItem(offsetAmount + item % adapter!!.count, smoothScroll)
        }
    }

    // Starts deep inside the virtual page range so paging works in both directions
    private val offsetAmount: Int
        get() = if (adapter == null || adapter!!.count == 0) {
            0
        } else if (adapter is InfinitePagerAdapter) {
            // With realCount 3 this gives 300, leaving a hundred real cycles before the start
            // page.
            100 * (adapter as InfinitePagerAdapter).realCount
        } else {
            0
        }
}
