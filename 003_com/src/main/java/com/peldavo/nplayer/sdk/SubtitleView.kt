/*
 * Renders subtitle text as HTML inside a transparent WebView that sits over other content. The
 * Kotlin side builds one page, then drives it only by calling JavaScript functions defined in that
 * page through evaluateJavascript. The page reports the subtitle box back through a JavaScript
 * interface. Style setters and the position call may run before the page finishes loading. In that
 * case each parks its latest request in a pending closure, and the page-finished callback replays
 * them in a fixed order. Touches are left unconsumed, and containsPointInTextBounds lets callers
 * hit-test against the last known text box instead.
 */
package com.peldavo.nplayer.sdk

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.text.TextUtils
import android.view.MotionEvent
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.media3.common.text.Cue

import app.codec.SubtitleBoundsBridge

class SubtitleView(context: Context) : WebView(context) {

    companion object {
        /**
         * Base size that the shadow scales against: at 32 px the shadow offset is 2 pt, and it
         * grows in proportion to the text size.
         */
        private val defaultTextSize = SubtitleTextSize.Pixel(32F)
    }

    /**
     * Fractions of the view's width and height, where 0 is the left or top edge and 1 is the right
     * or bottom edge; containsPointInTextBounds compares points against these after dividing by
     * the view size.
     */
    // Written on the WebView bridge thread and read on the UI thread.
    @Volatile
    internal var textBounds = RectF()
    /**
     * Stays false until the first onPageFinished; while it is false no JavaScript call is sent,
     * because the page functions it targets may not exist yet.
     */
    private var pageLoaded = false
    /**
     * Each pending slot holds at most one deferred call, so repeated changes before load keep only
     * the newest value for that property.
     */
    private var pendingTextPosition: (() -> Unit)? = null
    private var pendingTextSize: (() -> Unit)? = null
    private var pendingTextColor: (() -> Unit)? = null
    private var pendingBackgroundBox: (() -> Unit)? = null
    private var pendingPaddingLeft: (() -> Unit)? = null
    private var pendingPaddingRight: (() -> Unit)? = null
    private var pendingText: (() -> Unit)? = null

    /**
     * Always stored as Pixel and clamped to 16..128: setting 200 stores 128 and setting 10 stores
     * 16, so the page never receives a size outside that range.
     */
    internal var textSize: SubtitleTextSize = defaultTextSize
        set(value) {
            field = SubtitleTextSize.Pixel(value.px.coerceIn(16f, 128f))
            applyTextSize(field)
        }

    /**
     * This setter and the ones below store the value first, so a later loadHtml builds it into the
     * inline style. They then push the value to the live page or queue it.
     */
    internal var textColor: SubtitleTextColor = SubtitleTextColor.DEFAULT
        set(value) {
            field = value
            applyTextColor(value)
        }

    internal var showsBackgroundBox: Boolean = false
        set(value) {
            field = value
            applyBackgroundBox(value)
        }

    internal var paddingLeft: Float = 0f
        set(value) {
            field = value
            applyPaddingLeft(value)
        }

    internal var paddingRight: Float = 0f
        set(value) {
            field = value
            applyPaddingRight(value)
        }

    init {
        // JavaScript must be on, otherwise none of the page functions called through
        // evaluateJavascript would run.
        settings.javaScriptEnabled = true
        // With a wide viewport and overview mode, the page is laid out at the 980-pixel width
        // declared in its meta tag and scaled to fit the view, so CSS pixel sizes are relative to
        // that width.
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true

        // Exposes the bridge to page scripts under the global name SubtitleView, which
        // fireOnTextBoundsChange calls with a JSON string of fractional bounds.
        addJavascriptInterface(SubtitleBoundsBridge(this), "SubtitleView")
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Set before replaying, so each replayed call takes the evaluateJavascript branch
                // instead of queueing itself again.
                pageLoaded = true

                // Position replays first, then the styles; each slot is cleared after use so a
                // later page load does not run stale calls.
                pendingTextPosition?.invoke()
                pendingTextPosition = null

                pendingTextSize?.invoke()
                pendingTextSize = null

                pendingTextColor?.invoke()
                pendingTextColor = null

                pendingBackgroundBox?.invoke()
                pendingBackgroundBox = null

                pendingPaddingLeft?.invoke()
                pendingPaddingLeft = null

                pendingPaddingRight?.invoke()
                pendingPaddingRight = null

                pendingText?.invoke()
                pendingText = null
            }
        }

        // Transparent background, so only the subtitle div draws over what lies behind the view.
        setBackgroundColor(Color.TRANSPARENT)
        loadHtml()
    }

    /**
     * Builds the page from the current property values, so styles already set are part of the
     * initial markup.
     */
    fun loadHtml() {
        // Initial inline style of the subtitle div; an empty entry, such as the background box
        // when it is off, only adds an extra separator, which CSS ignores.
        val styles = listOf(
            "font-family:Helvetica",
            "font-size:" + textSize.px + "px",
            "font-weight:normal",
            "text-align:center",
            "color:" + textColor.toRGBHex(),
            "text-shadow:" + run {
                val outlineSize = 4
                // The shadow offset scales with text size: 64 px text gives 64 * 2 / 32 = 4 pt,
                // the same figure setTextSize computes in the page.
                val shadowSize = defaultTextSize.px.let {
                    textSize.px * 2 / it
                }
                "0 0 " + outlineSize + "pt black, " + shadowSize + "pt " + shadowSize + "pt " + shadowSize + "pt black"
            },
            "line-height: 120.0%",
            if (showsBackgroundBox) "background-color:rgba(0, 0, 0, 0.3)" else "",
            "padding-left:" + paddingLeft * 100 + "%",
            "padding-right:" + paddingRight * 100 + "%",
            "margin-bottom:0px",
            "border-radius: 10px",
        ).joinToString(separator = ";")

        // setTextPosition treats the fraction as distance from the top, with 1 as the bottom edge,
        // and turns it into a bottom margin. With body height 800 and fraction 0.25, the margin is
        // 600 px for bottom alignment, or 600 minus the subtitle height for top alignment. It is
        // then clamped to 0..(800 minus the subtitle height) so the box stays in view. The
        // fraction and alignment are kept in globals, so setText, resize and orientation changes
        // can recompute the margin when the box height changes. getTextBounds divides offsets by
        // body size: left 245 of width 980 gives 0.25.
        val script = """
            'use strict';
            
            let g_positionFrac = 1;
            let g_isAlignBottom = true;
            
            function setText(text) {
                const subtitle = document.getElementById('subtitle');
                subtitle.innerHTML = text;
                setTextPosition(g_positionFrac, g_isAlignBottom);   
            }
            
            function getTextBounds() {
                const subtitle = document.getElementById('subtitle');
                const x = subtitle.offsetLeft;
                const y = subtitle.offsetTop;
                const h = subtitle.offsetHeight;
                const w = subtitle.offsetWidth;
                const vh = document.body.offsetHeight;
                const vw = document.body.offsetWidth;
                return {
                    left: x / vw, top: y / vh, right: (x + w) / vw, bottom: (y + h) / vh
                };
            }
            
            function setTextSize(textSize) {
                const subtitle = document.getElementById('subtitle');
                subtitle.style.fontSize = textSize + "px";
                        
                const textShadowValue = textSize * 2 / ${defaultTextSize.px};
                subtitle.style.textShadow =
                    "0 0 ${run { 4 }}pt black, " + textShadowValue + "pt " +  textShadowValue + "pt " + textShadowValue + "pt black"

                fireOnTextBoundsChange();
            }
            
            function setTextColor(textColor) {
                const subtitle = document.getElementById('subtitle');
                subtitle.style.color = textColor;
            }

            function setBackgroundBox(on) {
                const subtitle = document.getElementById('subtitle');
                if (on) {
                    subtitle.style.backgroundColor = 'rgba(0, 0, 0, 0.3)';
                } else {
                    subtitle.style.backgroundColor = '';
                }
            }

            function setPaddingLeft(padding) {
                const subtitle = document.getElementById('subtitle');
                subtitle.style.paddingLeft = padding * 100 + '%';
            }
            
            function setPaddingRight(padding) {
                const subtitle = document.getElementById('subtitle');
                subtitle.style.paddingRight = padding * 100 + '%';
            }
            
            function setTextPosition(positionFrac, isAlignBottom) {
                g_positionFrac = positionFrac;
                g_isAlignBottom = isAlignBottom;
                
                const subtitle = document.getElementById('subtitle');
                const position = (1 - g_positionFrac) * document.body.offsetHeight;
               
                const alignedPosition = isAlignBottom ? position : (position - subtitle.offsetHeight);
                const maxY = document.body.offsetHeight - subtitle.offsetHeight;
                const y = Math.max(0, Math.min(alignedPosition, maxY));
          
                subtitle.style.marginBottom = y + "px";
                
                fireOnTextBoundsChange();
            }
        
            function adjustTextPosition() {
                setTextPosition(g_positionFrac, g_isAlignBottom);
            }
            
            function fireOnTextBoundsChange() {
                SubtitleView.onTextBoundsChange(JSON.stringify(getTextBounds()));
            }
            
            window.onresize = function() {
                adjustTextPosition();
            }
            
            if (screen.orientation != undefined) {
                screen.orientation.onchange = function() {
                    adjustTextPosition();
                }
            } else {
                window.onorientationchange = function() {
                    adjustTextPosition();
                }
            }
        """

        // The fixed, full-size flex container pins the subtitle div to the bottom centre, so its
        // bottom margin alone decides vertical placement.
        val html = """
            <html>
                <head>
                    <meta name='format-detection' content='telephone=no' />
                    <meta name='format-detection' content='date=no' />
                    <meta name='format-detection' content='address=no' />
                    <meta name='format-detection' content='email=no' />
                    <meta name='viewport' content='width=980' />
                    <style>
                        * {
                            -webkit-touch-callout: none;
                            -webkit-user-select: none;
                            user-select: none;
                        }
                    </style>
                    <script type="text/javascript">
                        $script
                    </script>
               </head>
            <body style='background-color:transparent;overflow:hidden;margin:0;padding:0;'>
                <div style='width:100%;height:100%;display:flex;align-items:flex-end;justify-content:center;top:0;bottom:0;left:0;right:0;position:fixed;'>
                    <div id='subtitle' style='$styles'></div>
                </div>
            </body>
            </html>
        """

        // Loading is asynchronous, so onPageFinished and the pending replays run later, not within
        // this call.
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        // On the first load pageLoaded is still false, so this queues a bottom-aligned position at
        // the bottom edge for replay.
        setTextPosition(SubtitleTextPosition.Fraction(1f), SubtitleTextAlignment.Bottom)
    }

    private fun setText(text: String) {
        if (pageLoaded.not()) {
            pendingText = {
                setText(text)
            }
            return
        }
        // backslashes are escaped first so the text cannot close the JS string literal
        evaluateJavascript("setText('${text.replace("\\", "\\\\").replace("'", "\\'")}')", null)
    }

    /**
     * Queues itself when the page is not ready; the closure captures the argument, so the value
     * applied later is the one passed now.
     */
    private fun applyTextSize(textSize: SubtitleTextSize) {
        if (pageLoaded.not()) {
            pendingTextSize = {
                applyTextSize(textSize)
            }
            return
        }

        // The page applies the number as px and recomputes the shadow, then reports the new
        // bounds.
        evaluateJavascript("setTextSize(${textSize.px})", null)
    }

    private fun applyTextColor(textColor: SubtitleTextColor) {
        if (pageLoaded.not()) {
            pendingTextColor = {
                applyTextColor(textColor)
            }
            return
        }
        // The colour is passed as a quoted string built by toRGBHex.
        evaluateJavascript("setTextColor('${textColor.toRGBHex()}')", null)
    }

    private fun applyBackgroundBox(on: Boolean) {
        if (pageLoaded.not()) {
            pendingBackgroundBox = {
                applyBackgroundBox(on)
            }

            return
        }

        // The Boolean prints as true or false, which are valid JavaScript literals.
        evaluateJavascript("setBackgroundBox($on)", null)
    }

    /**
     * Padding is a fraction of the container width; the page multiplies it by 100 to get a
     * percentage, so 0.1 becomes 10%.
     */
    private fun applyPaddingLeft(padding: Float) {
        if (pageLoaded.not()) {
            pendingPaddingLeft = {
                applyPaddingLeft(padding)
            }

            return
        }

        evaluateJavascript("setPaddingLeft(${padding})", null)
    }

    /**
     * Same queueing pattern as the left padding, with its own slot so both sides can be pending at
     * once.
     */
    private fun applyPaddingRight(padding: Float) {
        if (pageLoaded.not()) {
            pendingPaddingRight = {
                applyPaddingRight(padding)
            }

            return
        }

        evaluateJavascript("setPaddingRight(${padding})", null)
    }

    /**
     * Returning false leaves touch events unconsumed, so they pass on to the parent view.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false // touch transparent
    }

    override fun performClick(): Boolean {
        return false // click transparent
    }

    /**
     * HTML-encodes each line of every cue and joins all lines with <br/>, skipping cues without
     * text: cues "a\nb" and "c" become a<br/>b<br/>c. An empty list yields an empty string, which
     * clears the subtitle.
     */
    fun displayCues(cueList: List<Cue>) {
        val text = cueList.mapNotNull {
            it.text?.toString()
                ?.lines()
                ?.joinToString(separator = "<br/>") { line -> TextUtils.htmlEncode(line) }
        }.joinToString(separator = "<br/>")

        setText(text)
    }

    /**
     * Pixel positions are converted to a fraction of the view height; Fraction values pass through
     * unchanged, with 1 meaning the bottom edge.
     */
    internal fun setTextPosition(position: SubtitleTextPosition, alignment: SubtitleTextAlignment) {
        if (pageLoaded.not()) {
            pendingTextPosition = {
                setTextPosition(position, alignment)
            }
            return
        }

        val positionFrac = when (position) {
            is SubtitleTextPosition.Pixel -> position.pixel / height
            is SubtitleTextPosition.Fraction -> position.fraction
        }

        // Any alignment other than Bottom is sent as false, which makes the page place the box's
        // top edge at the position.
        val isAlignBottom = alignment == SubtitleTextAlignment.Bottom
        evaluateJavascript("setTextPosition($positionFrac, $isAlignBottom)", null)
    }

    /**
     * Returns false while the view is hidden. Otherwise it divides the point by the view size and
     * checks it against the fractional box, edges included. In a 1000-wide view with bounds
     * 0.25..0.75, x 300 gives 0.3, which is inside.
     */
    internal fun containsPointInTextBounds(p: PointF): Boolean {
        if (this.visibility != WebView.VISIBLE) return false
        return this.textBounds.left <= p.x / width && p.x / width <= this.textBounds.right
                && this.textBounds.top <= p.y / height && p.y / height <= this.textBounds.bottom
    }
}
