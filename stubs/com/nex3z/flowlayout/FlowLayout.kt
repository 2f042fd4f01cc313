// Stand-in for com.nex3z.flowlayout, which is not served: Flexbox does the work of wrapping the
// children into rows.
package com.nex3z.flowlayout

import android.content.Context
import android.util.AttributeSet

import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout

class FlowLayout(context: Context, attrs: AttributeSet?) : FlexboxLayout(context, attrs) {
    init {
        flexWrap = FlexWrap.WRAP
    }
}
