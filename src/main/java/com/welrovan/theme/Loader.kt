package com.welrovan.theme

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL

/**
 * Loads the catalogue of themes and knows the launcher that applies them.
 */
class Loader {
    /**
     * Fetches the catalogue off the main thread and answers on it. The catalogue names the
     * launcher and lists the themes, this app among them; thumbnails are relative to it.
     */
    fun load(activity: Activity, callback: Callback) {
        Thread {
            try {
                val catalogue = URL(CATALOGUE)
                val connection = catalogue.openConnection() as HttpURLConnection
                val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                val themes = json.getJSONArray("themes")
                var thisApp = Model(activity)
                val models = mutableListOf<Model>()
                for (i in 0 until themes.length()) {
                    val theme = themes.getJSONObject(i)
                    val tags = theme.getJSONArray("tags")
                    val model = Model(theme.getString("package"), theme.getString("name"),
                            URL(catalogue, theme.getString("thumb")).toString(), theme.getInt("downloads"),
                            MutableList(tags.length()) { tags.getString(it) })
                    if (model.packName == activity.packageName) thisApp = model else models.add(model)
                }
                val launcher = json.getString("launcher")
                activity.runOnUiThread {
                    PACKNAME = launcher
                    callback.onSuccess(thisApp, models)
                }
            } catch (e: Exception) {
                activity.runOnUiThread { callback.onError(e.toString()) }
            }
        }.start()
    }

    fun isInstalled(context: Context, packName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    @Suppress("DEPRECATION")
    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    companion object {
        val loader = Loader()

        /** The catalogue's address, a setting: the start and the tests point it at this machine. */
        var CATALOGUE = "https://catalogue.example/catalogue.json"

        /** The launcher's package, as the catalogue names it; empty until a load succeeds. */
        var PACKNAME = ""

        /** The action with which the launcher takes a theme. */
        const val ACTION = "com.welrovan.theme.APPLY"

        /** Opens the launcher's store page. */
        fun launcher(activity: Activity) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$PACKNAME")))
            } catch (e: Exception) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$PACKNAME")))
            }
        }
    }
}
