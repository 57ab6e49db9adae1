package com.example.aiagent

import android.text.Spanned
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.em
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonSpansFactory
import io.noties.markwon.core.CoreProps
import io.noties.markwon.core.spans.BulletListItemSpan
import io.noties.markwon.core.spans.CodeBlockSpan
import io.noties.markwon.core.spans.CodeSpan
import io.noties.markwon.core.spans.EmphasisSpan
import io.noties.markwon.core.spans.HeadingSpan
import io.noties.markwon.core.spans.LinkSpan
import io.noties.markwon.core.spans.OrderedListItemSpan
import io.noties.markwon.core.spans.StrongEmphasisSpan
import org.commonmark.node.ListItem

/**
 * Renders text as Markdown: Markwon parses and renders it to a Spanned, whose spans are turned
 * into Compose styles, so the rendered text stays one Text node.
 */
@Composable
fun MarkdownText(text: String, modifier: Modifier = Modifier, style: TextStyle = TextStyle.Default) {
    val context = LocalContext.current
    val markwon = remember(context) { Markwon.builder(context).usePlugin(ItemNumberPlugin).build() }
    val annotated = remember(markwon, text) { markwon.toMarkdown(text).toAnnotatedString() }
    Text(annotated, modifier, style = style)
}

/** Heading sizes by level, the same factors Markwon's theme uses. */
private val HEADING_SCALES = floatArrayOf(2f, 1.5f, 1.17f, 1f, .83f, .67f)

private val CODE_BACKGROUND = Color(0x33808080)

/** The number of an ordered list item, which OrderedListItemSpan only draws and does not expose. */
private class ItemNumberSpan(val number: Int)

/** Adds an ItemNumberSpan next to Markwon's own span of each ordered list item. */
private object ItemNumberPlugin : AbstractMarkwonPlugin() {
    override fun configureSpansFactory(builder: MarkwonSpansFactory.Builder) {
        builder.appendFactory(ListItem::class.java) { _, props ->
            if (CoreProps.LIST_ITEM_TYPE.require(props) == CoreProps.ListItemType.ORDERED) {
                ItemNumberSpan(CoreProps.ORDERED_LIST_ITEM_NUMBER.require(props))
            } else {
                null
            }
        }
    }
}

/** One list marker to insert into the text; Markwon draws these instead of writing them. */
private class Marker(val at: Int, val end: Int, val text: String)

private fun Spanned.toAnnotatedString(): AnnotatedString {
    val spans = getSpans(0, length, Any::class.java)
    val numbers = spans.filterIsInstance<ItemNumberSpan>()
    // Sorted by position; an outer item starting at the same place as an inner one comes first.
    val markers = spans.mapNotNull { span ->
        val start = getSpanStart(span)
        val end = getSpanEnd(span)
        when (span) {
            is BulletListItemSpan -> Marker(start, end, "• ")
            is OrderedListItemSpan -> {
                val number = numbers.firstOrNull { getSpanStart(it) == start && getSpanEnd(it) == end }?.number ?: 1
                Marker(start, end, "$number. ")
            }
            else -> null
        }
    }.sortedWith(compareBy<Marker> { it.at }.thenByDescending { it.end })

    // A style starting at a marker begins after it; one ending there stops before it.
    fun shiftStart(i: Int) = i + markers.filter { it.at <= i }.sumOf { it.text.length }
    fun shiftEnd(i: Int) = i + markers.filter { it.at < i }.sumOf { it.text.length }

    val plain = toString()
    return buildAnnotatedString {
        var copied = 0
        for (marker in markers) {
            append(plain, copied, marker.at)
            append(marker.text)
            copied = marker.at
        }
        append(plain, copied, plain.length)

        for (span in spans) {
            val start = shiftStart(getSpanStart(span))
            val end = shiftEnd(getSpanEnd(span))
            if (start >= end) continue
            when (span) {
                is StrongEmphasisSpan -> addStyle(SpanStyle(fontWeight = FontWeight.Bold), start, end)
                is EmphasisSpan -> addStyle(SpanStyle(fontStyle = FontStyle.Italic), start, end)
                is CodeSpan, is CodeBlockSpan ->
                    addStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = CODE_BACKGROUND), start, end)
                is HeadingSpan -> addStyle(
                    SpanStyle(
                        fontWeight = FontWeight.Bold,
                        fontSize = HEADING_SCALES[(span.level - 1).coerceIn(0, HEADING_SCALES.size - 1)].em,
                    ),
                    start, end,
                )
                is LinkSpan -> addLink(
                    LinkAnnotation.Url(span.link, TextLinkStyles(SpanStyle(textDecoration = TextDecoration.Underline))),
                    start, end,
                )
            }
        }
    }
}
