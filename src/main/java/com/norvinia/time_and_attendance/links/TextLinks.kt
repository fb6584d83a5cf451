/*
 * Makes the first occurrence of each given substring in a TextView's current text clickable, and
 * each span calls its own View.OnClickListener when clicked. Substrings that are not found are
 * skipped. Setting LinkMovementMethod lets touches reach the spans, and the spanned copy then
 * replaces the text. TextLinks forwards to the extension for callers that cannot use extension
 * syntax.
 */
package com.norvinia.time_and_attendance.links

import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.norvinia.time_and_attendance.R

fun TextView.setClickableLinks(styled: Boolean, vararg links: Pair<String, View.OnClickListener>) {
    val spannableString = SpannableString(text)

    for (i in links.indices) {
        val link = links[i]
        val clickableSpan = object: ClickableSpan() {
            override fun onClick(view: View) {
                val widget = view as TextView
                val spanned = widget.text

                // Drop the selection the click left behind before passing it on
                Selection.setSelection(spanned as Spannable, 0)
                view.invalidate()

                link.second.onClick(view)
            }

            override fun updateDrawState(ds: TextPaint) {
                // When styled, links lose their underline and use R.color.view_color; otherwise
                // the default link look stays.
                if (styled) {
                    ds.isUnderlineText = false
                    ds.color = this@setClickableLinks.resources.getColor(R.color.view_color)
                } else {
                    super.updateDrawState(ds)
                }
            }
        }

        // Only the first match gets a span: in "a b a", linking "a" covers just 0 to 1.
        val linkStart = (text.toString().indexOf(link.first))

        if (linkStart >= 0) {
            spannableString.setSpan(clickableSpan, linkStart, linkStart + link.first.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    movementMethod = LinkMovementMethod.getInstance()
    setText(spannableString, TextView.BufferType.SPANNABLE)
}

object TextLinks {
    fun setClickableLinks(view: TextView, styled: Boolean, vararg links: Pair<String, View.OnClickListener>) =
        view.setClickableLinks(styled, *links)
}
