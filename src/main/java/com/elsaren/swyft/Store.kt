/*
 * Keeps bookmarks and browsing history in private shared preferences, each as a JSON array of
 * objects with "t" for title and "u" for url. Every change reads the whole list, edits a copy and
 * writes the full array back, keeping entries newest first.
 */
package com.elsaren.swyft

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

/** Lightweight on-device store for bookmarks and browsing history. */
class Store(context: Context) {
    private val prefs = context.getSharedPreferences("swyft_store", Context.MODE_PRIVATE)

    data class Item(val title: String, val url: String)

    // --- Bookmarks ---
    fun bookmarks(): List<Item> = read("bookmarks")

    fun isBookmarked(url: String): Boolean = bookmarks().any { it.url == url }

    fun addBookmark(title: String, url: String) {
        // Blank urls and urls already saved are ignored, so each bookmark url appears at most
        // once.
        if (url.isBlank() || isBookmarked(url)) return
        val list = bookmarks().toMutableList()
        list.add(0, Item(title.ifBlank { url }, url))
        write("bookmarks", list)
    }

    fun removeBookmark(url: String) {
        write("bookmarks", bookmarks().filterNot { it.url == url })
    }

    // --- History (most recent first) ---
    fun history(): List<Item> = read("history")

    fun addHistory(title: String, url: String) {
        if (url.isBlank() || url.startsWith("file://")) return
        // Removes any earlier entry for this url, so a revisit moves it to the front instead of
        // adding a duplicate.
        val list = history().filterNot { it.url == url }.toMutableList()
        list.add(0, Item(title.ifBlank { url }, url))
        // Caps history at 500 entries: a 501st visit drops the oldest entry from the end.
        write("history", if (list.size > 500) list.subList(0, 500) else list)
    }

    fun clearHistory() {
        prefs.edit().remove("history").apply()
    }

    // --- Persistence ---
    private fun read(key: String): List<Item> {
        // A missing key and JSON that fails to parse both give an empty list.
        val raw = prefs.getString(key, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                Item(o.optString("t"), o.optString("u"))
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun write(key: String, list: List<Item>) {
        val arr = JSONArray()
        list.forEach { arr.put(JSONObject().put("t", it.title).put("u", it.url)) }
        prefs.edit().putString(key, arr.toString()).apply()
    }
}
