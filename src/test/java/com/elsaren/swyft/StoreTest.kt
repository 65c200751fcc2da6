/*
 * Checks Store, which keeps bookmarks and history in SharedPreferences, using a Robolectric
 * application context. Several tests read back through a new Store on the same context, so what
 * they see is what reached storage. Bookmarks are expected newest first and unique by URL, with
 * the URL used when the title is empty. History moves a revisit to the top, skips file and blank
 * URLs and keeps 500 entries. The last test plants unreadable values under swyft_store to show
 * they read as empty and can be written over.
 */
package com.elsaren.swyft

import android.content.Context

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreTest {

    /**
     * Robolectric gives each test a fresh application, so stored data does not carry over from one
     * test to the next.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun urls(items: List<Store.Item>) = items.map { it.url }

    @Test
    fun bookmarksAndHistorySurviveRestart() {
        Store(context).apply {
            addBookmark("A", "https://a.example/")
            addBookmark("B", "https://b.example/")
            addHistory("A", "https://a.example/")
        }
        val store = Store(context)
        // The newest bookmark comes first, and a second Store on the same context sees the first
        // one's writes.
        assertEquals(listOf(Store.Item("B", "https://b.example/"), Store.Item("A", "https://a.example/")), store.bookmarks())
        assertEquals(listOf("https://a.example/"), urls(store.history()))
        store.removeBookmark("https://b.example/")
        assertEquals(listOf("https://a.example/"), urls(Store(context).bookmarks()))
    }

    @Test
    fun bookmarksSkipDuplicatesAndBlankUrlsAndTitleFallsBackToUrl() {
        val store = Store(context)
        // An empty title becomes the URL, a repeated URL keeps the first entry and its title, and
        // a whitespace-only URL is not stored.
        store.addBookmark("", "https://a.example/")
        store.addBookmark("Again", "https://a.example/")
        store.addBookmark("Blank", " ")
        assertEquals(listOf(Store.Item("https://a.example/", "https://a.example/")), store.bookmarks())
    }

    @Test
    fun historyMovesRevisitsToTopAndSkipsFilePages() {
        val store = Store(context)
        store.addHistory("A", "https://a.example/")
        store.addHistory("B", "https://b.example/")
        // A revisit moves its entry to the front and takes the newer title; the file URL and the
        // empty URL are not recorded.
        store.addHistory("A again", "https://a.example/")
        store.addHistory("Local", "file:///sdcard/page.html")
        store.addHistory("Blank", "")
        assertEquals(listOf("https://a.example/", "https://b.example/"), urls(store.history()))
        assertEquals("A again", store.history()[0].title)
    }

    @Test
    fun historyKeepsThe500Newest() {
        val store = Store(context)
        // 0..500 adds 501 entries, so the oldest, /0, is dropped, leaving /500 first down to /1
        // last.
        for (i in 0..500) store.addHistory("", "https://example.com/$i")
        val history = store.history()
        assertEquals(500, history.size)
        assertEquals("https://example.com/500", history.first().url)
        assertEquals("https://example.com/1", history.last().url)
    }

    @Test
    fun damagedDataReadsAsEmptyAndIsReplaced() {
        // Writes an unparsable bookmarks value and a history array of numbers instead of objects
        // straight into the preferences Store reads.
        context.getSharedPreferences("swyft_store", Context.MODE_PRIVATE).edit()
            .putString("bookmarks", "{not json").putString("history", "[1, 2]").commit()
        val store = Store(context)
        assertEquals(emptyList<Store.Item>(), store.history())
        // Adding after damaged data replaces the bad value instead of failing on it.
        store.addBookmark("A", "https://a.example/")
        assertEquals(listOf("https://a.example/"), urls(store.bookmarks()))
    }
}
