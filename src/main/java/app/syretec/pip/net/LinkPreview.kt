/*
 * Finds the first http(s) link in a text, fetches that page on the IO dispatcher and pulls a title
 * and description from its meta and title tags with regexes, returning them on a Wire that fills
 * only the preview fields. An og:title beats the page's title tag, and og:description beats the
 * plain description meta.
 */
package app.syretec.pip.net

import android.text.Html
import app.syretec.pip.crypto.Wire
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/** Builds a link preview for the first http(s) link in a message: the page's title and description. */
object LinkPreview {
    private val http = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()
    private val link = Regex("""https?://[^\s<>"]+""")
    private val meta = Regex("""<meta\b[^>]*>""", RegexOption.IGNORE_CASE)
    private val attr = Regex("""([\w:-]+)\s*=\s*(?:"([^"]*)"|'([^']*)')""")
    private val title = Regex("""<title[^>]*>(.*?)</title>""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

    /** Null when the text has no link, the page can't be read or it names neither title nor description. */
    suspend fun fetch(text: String): Wire? {
        // Trailing '.', ',', '!', '?' and ')' are trimmed, so a link that ends a sentence or sits
        // in parentheses loses those characters.
        val url = link.find(text)?.value?.trimEnd('.', ',', '!', '?', ')') ?: return null
        val page = withContext(Dispatchers.IO) {
            runCatching {
                http.newCall(Request.Builder().url(url).build()).execute().use {
                    // peekBody reads at most 256 KiB, so only the head of a larger page is
                    // searched; a non-success status or any thrown exception yields null.
                    if (it.isSuccessful) it.peekBody(256 * 1024L).string() else null
                }
            }.getOrNull()
        } ?: return null
        // Each meta tag becomes a map from lowercased attribute name to its double- or
        // single-quoted value.
        val tags = meta.findAll(page).map { m ->
            attr.findAll(m.value).associate { it.groupValues[1].lowercase() to (it.groups[2] ?: it.groups[3])!!.value }
        }.toList()
        fun metaOf(vararg names: String) = names.firstNotNullOfOrNull { n ->
            tags.firstOrNull { it["property"] == n || it["name"] == n }?.get("content")
        }?.let(::clean)
        val t = metaOf("og:title") ?: title.find(page)?.groupValues?.get(1)?.let(::clean)
        val d = metaOf("og:description", "description")
        if (t.isNullOrEmpty() && d.isNullOrEmpty()) return null
        return Wire(type = "text", id = "", convId = "", ts = System.currentTimeMillis(),
            previewUrl = url, previewTitle = t, previewDesc = d)
    }

    private fun clean(s: String) = Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString().trim().ifEmpty { null }
}
