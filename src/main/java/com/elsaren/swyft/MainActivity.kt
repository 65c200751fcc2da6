/*
 * Runs a single-WebView browser screen with an address bar that turns input into a URL or a
 * search, back/forward/reload buttons, a popup menu, a find-in-page bar and a host blocklist.
 * onCreate builds the binding and Store, fills the blocklist, installs the WebView and chrome
 * clients and wires the controls, then loads a deep link or the start page. The WebViewClient
 * callbacks drive the progress bar, address bar, nav buttons and history recording, with lastTitle
 * carrying the title from onReceivedTitle to onPageFinished. Every request passes through
 * isBlocked against the blocked set, which loadBlocklist fills before the first load.
 */
package com.elsaren.swyft

import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu

import com.elsaren.swyft.databinding.ActivityMainBinding

import java.io.ByteArrayInputStream

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * START_URL is compared by exact string elsewhere, so the start page never shows in the
         * address bar and is never added to history.
         */
        private const val START_URL = "file:///android_asset/startpage.html"
        private const val DESKTOP_UA =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/122.0.0.0 Safari/537.36"
    }

    private lateinit var b: ActivityMainBinding
    private lateinit var store: Store
    /**
     * Mirrors whether DESKTOP_UA is applied, and sets the checked state of the desktop menu item.
     */
    private var desktopMode = false
    /**
     * Reset when a page starts and filled by onReceivedTitle, so the history entry written in
     * onPageFinished gets the current page's title or stays empty.
     */
    private var lastTitle = ""

    // Host blocklist (one host per line; blank lines, # and ! comments ignored).
    // Add hosts to assets/blocklist.txt to block more domains.
    private val blocked = HashSet<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        store = Store(this)

        // Runs before setupWebView and the first loadUrl, so the set is complete before
        // shouldInterceptRequest, which WebView calls off the UI thread, starts reading it.
        loadBlocklist()
        setupWebView()
        setupChrome()
        wireControls()

        // Honour an http(s) deep link or show the start page.
        val start = intent?.data
            ?.takeIf { it.scheme?.lowercase() == "http" || it.scheme?.lowercase() == "https" }
            ?.toString()
        b.webView.loadUrl(if (start.isNullOrBlank()) START_URL else start)
    }

    private fun setupWebView() {
        val s = b.webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.cacheMode = WebSettings.LOAD_DEFAULT
        s.setSupportZoom(true)
        s.builtInZoomControls = true
        s.displayZoomControls = false
        s.loadWithOverviewMode = true
        s.useWideViewPort = true
        s.allowFileAccess = true
        s.mediaPlaybackRequiresUserGesture = true
        s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(b.webView, false)

        b.webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?, request: WebResourceRequest?
            ): Boolean {
                // Returning false lets the WebView load the URL itself; returning true means this
                // code handled it.
                val url = request?.url ?: return false
                // Hand non-web schemes (tel:, mailto:, intent://, etc.) to the OS.
                when (url.scheme) {
                    "http", "https", "file", "about", "data" -> return false
                    else -> {
                        var fallback: String? = null
                        try {
                            startActivity(
                                if (url.scheme == "intent") Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME).apply {
                                    // BROWSABLE is added and component and selector are cleared so
                                    // a page cannot aim an intent: link at a specific app
                                    // component. The fallback is read here, before startActivity,
                                    // so it is available in the catch block.
                                    addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null
                                    fallback = getStringExtra("browser_fallback_url")
                                } else Intent(Intent.ACTION_VIEW, url)
                            )
                        } catch (_: Exception) {
                            // no handler installed; open the page's fallback, if any
                            fallback?.let { view?.loadUrl(it) }
                        }
                        // True is returned even when no app handles the link, so the WebView never
                        // tries to load a tel:, mailto: or intent: URL itself.
                        return true
                    }
                }
            }

            override fun shouldInterceptRequest(
                view: WebView?, request: WebResourceRequest?
            ): WebResourceResponse? {
                val host = request?.url?.host
                // A blocked host gets an empty text/plain body instead of a network fetch, while
                // null lets the WebView load the request normally.
                return if (isBlocked(host)) {
                    WebResourceResponse(
                        "text/plain", "utf-8", ByteArrayInputStream(ByteArray(0))
                    )
                } else null
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Cleared here so a page that sends no title is not recorded under the previous
                // page's title.
                lastTitle = ""
                b.progress.visibility = View.VISIBLE
                syncUrlBar(url)
                updateNav()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                b.progress.visibility = View.GONE
                syncUrlBar(url)
                updateNav()
                if (url != null && url != START_URL) {
                    store.addHistory(lastTitle, url)
                }
            }
        }
    }

    private fun setupChrome() {
        b.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                b.progress.progress = newProgress
                // The bar is hidden at 0 and at 100, so it disappears as soon as loading completes
                // even before onPageFinished hides it.
                b.progress.visibility =
                    if (newProgress in 1..99) View.VISIBLE else View.GONE
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                lastTitle = title.orEmpty()
            }
        }

        // Downloads -> system DownloadManager (files land in Downloads).
        b.webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            try {
                // guessFileName derives the name from the URL, the Content-Disposition header and
                // the MIME type, and the same name is used for the destination file and the toast.
                val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
                val req = DownloadManager.Request(Uri.parse(url)).apply {
                    setMimeType(mimeType)
                    addRequestHeader("User-Agent", userAgent)
                    // The page's cookies and user agent are copied so the download manager's
                    // request carries the same session as the WebView.
                    CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                    setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )
                    setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS, filename
                    )
                }
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
                toast("Downloading $filename")
            } catch (e: Exception) {
                // Any failure while building or enqueuing the request, such as a malformed URL,
                // ends here with only a toast.
                toast("Couldn't start the download")
            }
        }

        b.webView.setFindListener { activeIndex, matchCount, _ ->
            runOnUiThread {
                // activeIndex is zero-based, so the first of five matches shows as 1/5; with no
                // matches the counter reads 0/0.
                b.findCount.text = if (matchCount > 0) "${activeIndex + 1}/$matchCount" else "0/0"
            }
        }
    }

    private fun wireControls() {
        b.btnBack.setOnClickListener { if (b.webView.canGoBack()) b.webView.goBack() }
        b.btnForward.setOnClickListener { if (b.webView.canGoForward()) b.webView.goForward() }
        b.btnReload.setOnClickListener { b.webView.reload() }
        b.btnMenu.setOnClickListener { showMenu() }

        b.urlBar.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                navigate(b.urlBar.text.toString())
                true
            } else false
        }

        b.findInput.addTextChangedListener(object : TextWatcher {
            // Each edit restarts the search with the whole field text, and an empty field searches
            // for an empty string.
            override fun afterTextChanged(s: Editable?) { b.webView.findAllAsync(s?.toString().orEmpty()) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        b.findPrev.setOnClickListener { b.webView.findNext(false) }
        b.findNext.setOnClickListener { b.webView.findNext(true) }
        b.findClose.setOnClickListener { closeFind() }
    }

    /** Load address-bar input as a URL or a search query. */
    private fun navigate(input: String) {
        val url = toUrlOrSearch(input)
        hideKeyboard()
        b.urlBar.clearFocus()
        b.webView.loadUrl(url)
    }

    private fun toUrlOrSearch(raw: String): String {
        val text = raw.trim()
        // Blank input leads back to the start page, not to an empty search.
        if (text.isEmpty()) return START_URL
        if (text.startsWith("http://") || text.startsWith("https://") ||
            text.startsWith("file://") || text.startsWith("about:")
        ) return text
        // Looks like a domain or an IP address, maybe with a port (no spaces, dot in it) -> https.
        val hasSpace = text.contains(' ')
        // A host without a dot, such as localhost:3000, does not match and goes to the search
        // branch.
        if (!hasSpace && Regex("^([\\w.-]+\\.[a-zA-Z]{2,}|\\d{1,3}(\\.\\d{1,3}){3})(:\\d+)?(/.*)?$").matches(text)) {
            return "https://$text"
        }
        // Otherwise treat as a Google search.
        return "https://www.google.com/search?q=" + Uri.encode(text)
    }

    private fun syncUrlBar(url: String?) {
        // Skipped while the user is editing, so page callbacks do not overwrite what they are
        // typing.
        if (b.urlBar.hasFocus()) return
        val shown = when {
            url == null -> ""
            url == START_URL -> ""
            else -> url
        }
        b.urlBar.setText(shown)
    }

    private fun updateNav() {
        b.btnBack.isEnabled = b.webView.canGoBack()
        b.btnForward.isEnabled = b.webView.canGoForward()
        // Disabled buttons are also dimmed to 0.35 alpha so their state is visible.
        b.btnBack.alpha = if (b.webView.canGoBack()) 1f else 0.35f
        b.btnForward.alpha = if (b.webView.canGoForward()) 1f else 0.35f
    }

    // ---- menu ----

    private fun showMenu() {
        val popup = PopupMenu(this, b.btnMenu)
        popup.menuInflater.inflate(R.menu.menu_main, popup.menu)
        popup.menu.findItem(R.id.action_desktop)?.isChecked = desktopMode
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                // Both items reload the start page in the same WebView, since the activity holds
                // only one.
                R.id.action_new_tab, R.id.action_home -> b.webView.loadUrl(START_URL)
                R.id.action_add_bookmark -> {
                    // With no current URL the listener still returns true, so the menu closes and
                    // nothing is saved.
                    val url = b.webView.url ?: return@setOnMenuItemClickListener true
                    // The page title is used when present; otherwise the URL doubles as the title.
                    store.addBookmark(b.webView.title ?: url, url)
                    toast("Bookmarked")
                }
                R.id.action_bookmarks -> showList("Bookmarks", store.bookmarks())
                R.id.action_history -> showList("History", store.history())
                R.id.action_find -> openFind()
                R.id.action_desktop -> toggleDesktop()
                R.id.action_share -> sharePage()
                R.id.action_copy -> copyLink()
                R.id.action_clear -> clearData()
            }
            true
        }
        popup.show()
    }

    private fun showList(title: String, items: List<Store.Item>) {
        if (items.isEmpty()) { toast("Nothing here yet"); return }
        // labels is built in the same order as items, so the index i passed to the click handler
        // picks the matching URL.
        val labels = items.map { if (it.title.isBlank()) it.url else it.title }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(labels) { _, i -> b.webView.loadUrl(items[i].url) }
            .setNegativeButton("Close", null)
            .show()
    }

    private fun toggleDesktop() {
        desktopMode = !desktopMode
        b.webView.settings.apply {
            // Setting the user agent to null restores the WebView default, and the reload makes
            // the page reload with the new string.
            userAgentString = if (desktopMode) DESKTOP_UA else null
            useWideViewPort = true
            loadWithOverviewMode = true
        }
        b.webView.reload()
        toast(if (desktopMode) "Desktop site" else "Mobile site")
    }

    private fun sharePage() {
        val url = b.webView.url ?: return
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
        }
        startActivity(Intent.createChooser(send, "Share page"))
    }

    private fun copyLink() {
        val url = b.webView.url ?: return
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("url", url))
        toast("Link copied")
    }

    private fun clearData() {
        AlertDialog.Builder(this)
            .setTitle("Clear browsing data?")
            .setMessage("Removes cookies, cache and history on this device.")
            .setPositiveButton("Clear") { _, _ ->
                b.webView.clearCache(true)
                b.webView.clearHistory()
                CookieManager.getInstance().removeAllCookies(null)
                WebStorage.getInstance().deleteAllData()
                // Store history is cleared, but bookmarks are left alone.
                store.clearHistory()
                updateNav()
                toast("Cleared")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ---- find in page ----

    private fun openFind() {
        b.findBar.visibility = View.VISIBLE
        b.findInput.requestFocus()
        showKeyboard(b.findInput)
    }

    private fun closeFind() {
        b.webView.clearMatches()
        // Clearing the field fires afterTextChanged, which runs findAllAsync with an empty string
        // after the highlights are removed.
        b.findInput.text?.clear()
        b.findCount.text = ""
        b.findBar.visibility = View.GONE
        hideKeyboard()
    }

    // ---- blocklist ----

    private fun loadBlocklist() {
        try {
            assets.open("blocklist.txt").bufferedReader().useLines { lines ->
                for (raw in lines) {
                    val line = raw.trim()
                    if (line.isEmpty() || line.startsWith("#") || line.startsWith("!")) continue
                    // Accept plain "host" or hosts-file "0.0.0.0 host" / "127.0.0.1 host".
                    val parts = line.split(Regex("\\s+"))
                    val host = if (parts.size >= 2) parts[1] else parts[0]
                    val h = host.lowercase()
                    if (h.isNotEmpty() && h != "localhost" && !h.startsWith("0.0.0.0") &&
                        h.contains('.')) {
                        blocked.add(h)
                    }
                }
            }
        } catch (_: Exception) {
            // No blocklist asset; continue without blocking.
        }
    }

    /** True if host or any of its parent domains is in the blocklist. */
    private fun isBlocked(host: String?): Boolean {
        if (host == null) return false
        var h = host.lowercase()
        if (blocked.contains(h)) return true
        // Check parent domains: ad.tracker.com -> tracker.com -> com
        var idx = h.indexOf('.')
        while (idx != -1) {
            h = h.substring(idx + 1)
            if (blocked.contains(h)) return true
            idx = h.indexOf('.')
        }
        return false
    }

    /**
     * Back first closes an open find bar, then steps back through page history, and only then
     * leaves the activity through the default handling.
     */
    override fun onBackPressed() {
        when {
            b.findBar.visibility == View.VISIBLE -> closeFind()
            b.webView.canGoBack() -> b.webView.goBack()
            else -> super.onBackPressed()
        }
    }

    // ---- helpers ----

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    private fun showKeyboard(v: View) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // The root view's window token is used, so the keyboard closes whichever view in the
        // window has focus.
        imm.hideSoftInputFromWindow(b.root.windowToken, 0)
    }
}
