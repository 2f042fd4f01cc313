package com.welrovan.theme

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Holds the header's pager with its neighbouring pages showing beside it (the layout turns
 * clipping off), and the side views that lie over them.
 */
class PagerContainer(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val left_2: View?
        get() = findViewById(R.id.left_2)

    val right_2: View?
        get() = findViewById(R.id.right_2)
}
