package com.welrovan.theme

import android.content.Context

/**
 * A theme of the catalogue. Model(context) is this app, with its screenshots.
 */
class Model(
        var packName: String = "",
        var name: String = "",
        var thumb: String = "",
        var downloads: Int = 0,
        val tags: MutableList<String> = mutableListOf(),
        val screens: List<String> = AppFactory.list
) {
    constructor(context: Context) : this(context.packageName)
}
