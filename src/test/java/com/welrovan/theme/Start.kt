/*
 * Runs Main once under Robolectric against the catalogue that Host serves, waits for the load, and
 * prints the header's downloads, tags, shown screenshot and button label, followed by each theme
 * cell's title.
 */
package com.welrovan.theme

import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start (README): the real Main under Robolectric, its host here, against the stand-in
 * catalogue; prints what the screen shows once the load is done.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1500dp")
class Start {
    @Test
    fun start() {
        val main = Host.start()
        val grid = main.requireViewById<RecyclerView>(R.id.recycler_view)
        // Host.loaded returns once the grid holds the header and two theme cells and has been laid
        // out, so every child read below exists.
        Host.loaded(grid)
        val header = grid.getChildAt(0)
        val tags = header.requireViewById<ViewGroup>(R.id.flow_tag)
        println("Downloads: " + header.requireViewById<TextView>(R.id.tv_app_downloads).text)
        println("Tags: " + (0 until tags.childCount).map { (tags.getChildAt(it) as TextView).text })
        // currentItem counts from 0, so one is added to print a 1-based position out of
        // AppFactory.list's size.
        println("Screenshot: " + (header.requireViewById<ViewPager>(R.id.pager).currentItem + 1) + " of " + AppFactory.list.size)
        println("Button: " + header.requireViewById<TextView>(R.id.btn_apply).text)
        (1 until grid.childCount).forEach { println("Theme: " + grid.getChildAt(it).requireViewById<TextView>(R.id.tv_title).text) }
    }
}
