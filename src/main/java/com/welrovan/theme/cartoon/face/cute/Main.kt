/*
 * Activity that hands its startup and Back-press handling to an AppFactory built from itself.
 */
package com.welrovan.theme.cartoon.face.cute

import android.app.Activity
import android.os.Bundle

import com.welrovan.theme.AppFactory

class Main : Activity() {
    var factory: AppFactory? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        factory = AppFactory(this)
        factory?.onCreate()
    }

    override fun onBackPressed() {
        // Default Back runs only when no factory exists or its onBackPressed returns false.
        if (factory == null || !factory!!.onBackPressed()) {
            super.onBackPressed()
        }
    }
}
