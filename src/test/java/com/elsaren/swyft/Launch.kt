package com.elsaren.swyft

import android.content.Intent
import android.net.Uri
import android.webkit.WebView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as its launcher icon does, or as a VIEW link when -Durl=... is given, with
 * Robolectric standing for the device, and prints the URL its WebView was asked to load.
 * Run only by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val url = System.getProperty("url")
        val intent = if (url.isNullOrEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        println(shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
