package com.welrovan.theme

import android.os.Looper

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import com.welrovan.theme.cartoon.face.cute.Main

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

/**
 * Does the host's part for the start and the tests: serves the stand-in catalogue (stubs/catalogue)
 * on this machine, installs Picasso's provider and starts Main.
 */
object Host {
    val catalogue: String by lazy {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val file = File("stubs/catalogue" + exchange.requestURI.path)
            val bytes = if (file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (bytes != null) it.write(bytes) }
        }
        server.start()
        "http://127.0.0.1:${server.address.port}/catalogue.json"
    }

    fun start(address: String = catalogue): Main {
        Loader.CATALOGUE = address
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        return Robolectric.buildActivity(Main::class.java).setup().get()
    }

    /** Waits until the catalogue's two other themes are in the grid and laid out. */
    fun loaded(grid: RecyclerView) {
        idle { grid.adapter!!.itemCount == 3 && !grid.isLayoutRequested }
    }

    /** Lets the load, Picasso's deliveries and the layout run until done() holds. */
    fun idle(done: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("not done in time")
    }
}
