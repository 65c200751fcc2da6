/*
 * Drives MainActivity under Robolectric and checks its browser behaviour through the WebView's
 * shadow: the last URL it was asked to load, the clients the activity installed, and counts of
 * back, forward and reload calls. Each test builds a fresh activity with start. It then plays the
 * engine's part by calling those clients' callbacks directly, such as onPageFinished or
 * onProgressChanged, because no real page ever loads. Overflow-menu actions go through menu, which
 * opens the popup and clicks an item by its title. Dialogs, toasts and started intents are read
 * back from Robolectric's shadows, and saved data is read through a new Store on the activity.
 */
package com.elsaren.swyft

import android.app.DownloadManager
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The page the app falls back to; tests expect it for launcher starts, blank address-bar
     * input, New tab, Home and a VIEW link that is not loaded.
     */
    private val startUrl = "file:///android_asset/startpage.html"

    /**
     * setup takes the activity through create, start and resume, so its views and WebView clients
     * exist before any assertion; a null intent leaves the launch intent to Robolectric.
     */
    private fun start(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * The !! makes a missing id fail the test at once with a NullPointerException instead of
     * passing null on.
     */
    private fun <T : View> MainActivity.view(id: Int): T = findViewById<T>(id)!!
    private fun MainActivity.web() = view<WebView>(R.id.webView)
    /**
     * The shadow fetches nothing, so this is a record of the last loadUrl call, not of what a page
     * would show.
     */
    private fun MainActivity.loaded() = shadowOf(web()).lastLoadedUrl
    /**
     * These are the clients MainActivity registered on the WebView; tests call their callbacks to
     * stand in for the engine.
     */
    private fun MainActivity.client() = shadowOf(web()).webViewClient
    private fun MainActivity.chrome() = shadowOf(web()).webChromeClient
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * The cast throws ClassCastException if the newest dialog is not an AppCompat AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Runs queued main-looper tasks, so posted UI work such as showing the popup or delivering
     * find results is done before the next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens btnMenu's popup, clicks the item with this title and returns it as it was shown. */
    private fun MainActivity.menu(title: String): MenuItem {
        view<View>(R.id.btnMenu).performClick()
        // Clicking btnMenu posts the popup; idling lets its window be added before the window list
        // is searched.
        idle()
        // The popup is taken to be the last window added, and its ListView is found by walking
        // that window's view tree.
        val list = listIn(WindowManagerGlobal.getInstance().windowViews.last())!!
        // Takes the first position whose MenuItem title equals title exactly; first throws
        // NoSuchElementException when no item matches, for example after a label change.
        val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).title == title }
        val item = list.adapter.getItem(i) as MenuItem
        list.performItemClick(null, i, 0)
        idle()
        return item
    }

    /**
     * Depth-first search: v itself if it is a ListView, otherwise the first ListView found among
     * its children in index order, or null for a leaf or a group without one.
     */
    private fun listIn(v: View): ListView? = v as? ListView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { listIn(g.getChildAt(it)) } }

    /**
     * A main-frame GET with a user gesture and no headers, which is all the client's intercept and
     * override callbacks are given here besides the URL.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    // Start

    @Test
    fun launcherShowsStartPage() {
        assertEquals(startUrl, start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).loaded())
    }

    @Test
    fun viewIntentLoadsOnlyWebLinks() {
        // An https link is loaded as given, while a mailto link leaves the start page in place.
        assertEquals("https://example.com/a", start(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/a"))).loaded())
        assertEquals(startUrl, start(Intent(Intent.ACTION_VIEW, Uri.parse("mailto:a@example.com"))).loaded())
    }

    // Address bar

    private fun MainActivity.go(text: String, action: Int = EditorInfo.IME_ACTION_GO): String? {
        // Sets the text, then fires the editor action the keyboard would send; GO is the default,
        // and one case uses DONE to show it is handled the same way.
        view<EditText>(R.id.urlBar).apply { setText(text); onEditorAction(action) }
        return loaded()
    }

    @Test
    fun goLoadsDomainsAsHttpsKeepsUrlsSearchesTextAndEmptyGoesHome() {
        val a = start()
        assertEquals("https://example.com/news", a.go("example.com/news"))
        assertEquals("about:blank", a.go("about:blank"))
        assertEquals("http://example.com", a.go(" http://example.com ", EditorInfo.IME_ACTION_DONE))
        assertEquals("https://www.google.com/search?q=cheap%20flights", a.go("cheap flights"))
        assertEquals("https://www.google.com/search?q=localhost", a.go("localhost"))
        assertEquals(startUrl, a.go("  "))
    }

    @Test
    fun urlBarShowsPageUrlBlankOnStartPage() {
        val a = start()
        val bar = a.view<EditText>(R.id.urlBar)
        // The bar keeps focus through the page callbacks, and its text is still expected to follow
        // the finished page.
        bar.requestFocus()
        a.go("example.com")
        a.client().onPageFinished(a.web(), "https://example.com/")
        assertEquals("https://example.com/", bar.text.toString())
        // Starting the start page empties the bar instead of showing the asset URL.
        a.client().onPageStarted(a.web(), startUrl, null)
        assertEquals("", bar.text.toString())
    }

    // Back, forward, reload and the back key

    /** Pages the engine has been through, as its back/forward list holds them. */
    private fun MainActivity.visit(vararg urls: String) = urls.forEach { shadowOf(web()).pushEntryToHistory(it) }

    @Test
    fun navButtonsFollowHistory() {
        val a = start()
        val back = a.view<View>(R.id.btnBack)
        val forward = a.view<View>(R.id.btnForward)
        // The back/forward list holds the start page, then example.com as the current entry, so
        // back is possible and forward is not once the finished page is reported.
        a.visit(startUrl, "https://example.com/")
        a.client().onPageFinished(a.web(), "https://example.com/")
        assertTrue(back.isEnabled)
        assertFalse(forward.isEnabled)
        // Besides being disabled, a button that cannot act is dimmed to this alpha.
        assertEquals(0.35f, forward.alpha)
        back.performClick()
        // The test reports the finished page after each click, and that is the point at which it
        // expects the buttons to be refreshed.
        a.client().onPageFinished(a.web(), startUrl)
        assertFalse(back.isEnabled)
        assertTrue(forward.isEnabled)
        forward.performClick()
        a.view<View>(R.id.btnReload).performClick()
        val shadow = shadowOf(a.web())
        // Each of the three buttons made exactly one matching WebView call.
        assertEquals(listOf(1, 1, 1), listOf(shadow.goBackInvocations, shadow.goForwardInvocations, shadow.reloadInvocations))
    }

    @Test
    fun backKeyClosesFindThenGoesBackThenLeaves() {
        val a = start()
        a.visit(startUrl, "https://example.com/")
        a.menu("Find in page")
        // The back key undoes one thing per press: the open find bar closes with no navigation,
        // then the WebView goes back while history allows, and only after that does the activity
        // finish.
        a.onBackPressed()
        assertEquals(View.GONE, a.view<View>(R.id.findBar).visibility)
        assertEquals(0, shadowOf(a.web()).goBackInvocations)
        a.onBackPressed()
        assertEquals(1, shadowOf(a.web()).goBackInvocations)
        assertFalse(a.isFinishing)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    // Progress

    @Test
    fun progressBarShowsWhileLoading() {
        val a = start()
        val bar = a.view<ProgressBar>(R.id.progress)
        // A value below 100 shows the bar with that progress; 100 hides it.
        a.chrome().onProgressChanged(a.web(), 40)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals(40, bar.progress)
        a.chrome().onProgressChanged(a.web(), 100)
        assertEquals(View.GONE, bar.visibility)
    }

    // New tab and Home

    @Test
    fun newTabAndHomeLoadStartPage() {
        val a = start()
        for (title in listOf("New tab", "Home")) {
            // A web page is loaded before each item so that seeing the start page afterwards
            // proves the menu item itself navigated.
            a.web().loadUrl("https://example.com/")
            a.menu(title)
            assertEquals(startUrl, a.loaded())
        }
    }

    // Bookmarks

    @Test
    fun bookmarksAreAddedOnceListedAndOpened() {
        val a = start()
        a.menu("Bookmarks")
        // With nothing saved, asking for bookmarks gives this toast.
        assertEquals("Nothing here yet", toast())
        a.web().loadUrl("https://example.com/")
        a.menu("Add bookmark")
        // Adding the same page twice stores one entry, and with no title received the URL doubles
        // as the title.
        a.menu("Add bookmark")
        assertEquals("Bookmarked", toast())
        assertEquals(listOf(Store.Item("https://example.com/", "https://example.com/")), Store(a).bookmarks())
        a.web().loadUrl("https://other.example/")
        a.menu("Bookmarks")
        // Tapping row 0 of the bookmarks dialog loads that bookmark over the current page.
        dialog().listView.performItemClick(null, 0, 0)
        assertEquals("https://example.com/", a.loaded())
    }

    // History

    @Test
    fun finishedPagesAreRecordedAndListed() {
        val a = start()
        // The finished start page is not recorded, and the title received before the next finished
        // page is stored with that page.
        a.client().onPageFinished(a.web(), startUrl)
        a.chrome().onReceivedTitle(a.web(), "Example")
        a.client().onPageFinished(a.web(), "https://example.com/")
        assertEquals(listOf(Store.Item("Example", "https://example.com/")), Store(a).history())
        a.menu("History")
        // The history dialog's rows are titles, not URLs.
        assertEquals("Example", dialog().listView.adapter.getItem(0))
        dialog().listView.performItemClick(null, 0, 0)
        assertEquals("https://example.com/", a.loaded())
    }

    // Find in page

    @Test
    fun findBarCountsMatchesAndClears() {
        val a = start()
        val bar = a.view<View>(R.id.findBar)
        val count = a.view<TextView>(R.id.findCount)
        a.menu("Find in page")
        assertEquals(View.VISIBLE, bar.visibility)
        a.view<EditText>(R.id.findInput).setText("swyft")
        // The engine reports results to WebView's own find listener, which hands them on.
        val engine = WebView::class.java.getDeclaredField("mFindListener")
            .apply { isAccessible = true }.get(a.web()) as WebView.FindListener
        // Match index 1 of 3 shows as 2/3, since the engine counts from zero and the bar counts
        // from one.
        engine.onFindResultReceived(1, 3, true)
        idle()
        assertEquals("2/3", count.text.toString())
        a.view<View>(R.id.findNext).performClick()
        a.view<View>(R.id.findPrev).performClick()
        // With no matches the count reads 0/0.
        engine.onFindResultReceived(0, 0, true)
        idle()
        assertEquals("0/0", count.text.toString())
        // Closing hides the bar and empties both the count and the input.
        a.view<View>(R.id.findClose).performClick()
        assertEquals(View.GONE, bar.visibility)
        assertEquals("", count.text.toString())
        assertEquals("", a.view<EditText>(R.id.findInput).text.toString())
    }

    // Desktop site

    @Test
    fun desktopSiteTogglesUserAgentAndTick() {
        val a = start()
        // The returned item holds the tick from before the click, so false and then true shows the
        // toggle working in both directions.
        assertFalse(a.menu("Desktop site").isChecked)
        // Desktop mode sets a user agent containing X11 and reloads the page once; switching back
        // removes it.
        assertTrue(a.web().settings.userAgentString.contains("X11"))
        assertEquals("Desktop site", toast())
        assertEquals(1, shadowOf(a.web()).reloadInvocations)
        assertTrue(a.menu("Desktop site").isChecked)
        // orEmpty lets a null user agent count as not containing X11.
        assertFalse(a.web().settings.userAgentString.orEmpty().contains("X11"))
        assertEquals("Mobile site", toast())
    }

    // Share and copy link

    @Test
    fun shareSendsPageUrl() {
        val a = start()
        a.web().loadUrl("https://example.com/")
        a.menu("Share page")
        // Share starts a chooser wrapping a send intent; the page URL travels in the inner
        // intent's EXTRA_TEXT.
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://example.com/", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun copyLinkPutsUrlOnClipboard() {
        val a = start()
        a.web().loadUrl("https://example.com/")
        a.menu("Copy link")
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("https://example.com/", clip.getItemAt(0).text.toString())
        assertEquals("Link copied", toast())
    }

    // Clear browsing data

    @Test
    fun clearAsksFirstThenRemovesData() {
        val a = start()
        // One history entry and one cookie exist before the dialog is used.
        a.client().onPageFinished(a.web(), "https://example.com/")
        CookieManager.getInstance().setCookie("https://example.com/", "k=v")
        a.menu("Clear browsing data")
        // The negative button cancels and leaves history untouched.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(1, Store(a).history().size)
        a.menu("Clear browsing data")
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After confirming, idle runs anything posted to the main looper before checking that
        // history, cookies and the WebView cache are all cleared.
        idle()
        assertEquals(emptyList<Store.Item>(), Store(a).history())
        assertFalse(CookieManager.getInstance().hasCookies())
        assertTrue(shadowOf(a.web()).wasClearCacheCalled())
        assertEquals("Cleared", toast())
    }

    // Blocking

    private fun MainActivity.blocks(url: String) = client().shouldInterceptRequest(web(), request(url)) != null

    @Test
    fun blockedHostGetsEmptyResponse() {
        val a = start()
        // A blocked request gets a non-null response with an empty body, so read returns -1 at
        // once; for an allowed one the client returns null, and the WebView loads it normally.
        val response = a.client().shouldInterceptRequest(a.web(), request("https://ads.doubleclick.net/ad.js"))!!
        assertEquals(-1, response.data.read())
        assertFalse(a.blocks("https://example.com/"))
    }

    @Test
    fun blocklistLineFormats() {
        val a = start()
        // Matching ignores case and covers subdomains of a listed host, but a host that merely
        // ends in the same letters is not blocked.
        assertTrue(a.blocks("https://DoubleClick.net/"))
        assertTrue(a.blocks("https://googlesyndication.com/"))
        assertTrue(a.blocks("https://x.ads.example.com/"))
        assertFalse(a.blocks("https://notdoubleclick.net/"))
        assertFalse(a.blocks("https://example.com/"))
        assertFalse(a.blocks("https://stats.example.net/"))
        assertFalse(a.blocks("https://metrics.example.net/"))
    }

    // Other apps' schemes

    @Test
    fun nonWebSchemesGoToAnotherAppWebOnesStay() {
        val a = start()
        // For tel the client claims the load and starts an activity with that URI; the http,
        // https, file, about and data URLs stay in the WebView with nothing started.
        assertTrue(a.client().shouldOverrideUrlLoading(a.web(), request("tel:123")))
        assertEquals(Uri.parse("tel:123"), shadowOf(a).nextStartedActivity.data)
        for (url in listOf("http://a.example/", "https://a.example/", "file:///x", "about:blank", "data:text/plain,x")) {
            assertFalse(url, a.client().shouldOverrideUrlLoading(a.web(), request(url)))
        }
        assertNull(shadowOf(a).nextStartedActivity)
        // checkActivities(true) makes starting an activity with no handler throw; mailto still
        // returns true, so the activity absorbs that failure itself.
        shadowOf(a.application).checkActivities(true)
        assertTrue(a.client().shouldOverrideUrlLoading(a.web(), request("mailto:a@example.com")))
    }

    // Downloads

    @Test
    fun downloadGoesToDownloadManagerOrSaysItFailed() {
        val a = start()
        // The site's cookie is expected on the DownloadManager request as a Cookie header.
        CookieManager.getInstance().setCookie("https://example.com/", "session=1")
        shadowOf(a.web()).downloadListener.onDownloadStart(
            "https://example.com/files/report.pdf", "UA", "attachment; filename=report.pdf", "application/pdf", 10)
        val dm = shadowOf(a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, dm.requestCount)
        assertTrue(shadowOf(dm.getRequest(0)).requestHeaders.contains(android.util.Pair("Cookie", "session=1")))
        // The file name shown comes from the Content-Disposition value, attachment;
        // filename=report.pdf.
        assertEquals("Downloading report.pdf", toast())
        // DownloadManager.Request accepts only http and https URIs, so the ftp link takes the
        // failure path and ends in a toast.
        shadowOf(a.web()).downloadListener.onDownloadStart("ftp://example.com/a.zip", "UA", null, "application/zip", 10)
        assertEquals("Couldn't start the download", toast())
    }
}
