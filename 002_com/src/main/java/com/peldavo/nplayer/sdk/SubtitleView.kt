/*
 * Shows subtitle cues as HTML inside a transparent WebView, with all layout done by a small script
 * embedded in the page. Kotlin calls into the page through evaluateJavascript (setText,
 * setTextSize, setTextPosition). The page reports the subtitle box back through the JavaScript
 * interface registered as SubtitleView, as fractions of the page size. Calls made before the page
 * finishes loading are parked in one pending slot per kind and replayed from onPageFinished.
 * containsPointInTextBounds tests a touch point against textBounds in those same fractional
 * coordinates.
 */
package com.peldavo.nplayer.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.text.TextUtils
import android.view.MotionEvent
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.media3.common.text.Cue
import kotlin.math.max
import kotlin.math.min

class SubtitleView(context: Context) : WebView(context) {

    companion object {
        /**
         * Baseline of 32 px. The text-shadow offset is scaled by textSize divided by this size,
         * both in the initial CSS and in the page's setTextSize.
         */
        private val defaultTextSize = MediaPlayerActivityConfiguration.SubtitleTextSize.Pixel(32F)
    }

    /**
     * Fractions (0..1) of the width and height for the subtitle box, in the same form the page's
     * getTextBounds produces; containsPointInTextBounds reads it.
     */
    internal var textBounds = RectF()
    private var pageLoaded = false

    /**
     * Each slot holds only the latest call of its kind, so repeated calls made before the page
     * loads collapse to the last one.
     */
    private var pendingPositionAction: (() -> Unit)? = null
    private var pendingTextSizeAction: (() -> Unit)? = null
    private var pendingTextAction: (() -> Unit)? = null

    internal var textSize: MediaPlayerActivityConfiguration.SubtitleTextSize = defaultTextSize
        set(value) {
            // Clamps to 16..128 px, so 200 becomes 128 and 10 becomes 16. The clamped value is
            // then sent to the page, or queued if the page has not loaded yet.
            field = MediaPlayerActivityConfiguration.SubtitleTextSize.Pixel(max(16F, min(value.px, 128F)))
            setTextSize(field)
        }

    init {
        @SuppressLint("SetJavaScriptEnabled")
        settings.javaScriptEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        addJavascriptInterface(SubtitleBoundsBridge(this), "SubtitleView")
        webViewClient = object : WebViewClient() {
            // Replay order is position, then size, then text. Every setText in the page reapplies
            // the stored position, so the text ends up placed with the replayed settings.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                pageLoaded = true

                pendingPositionAction?.invoke()
                pendingPositionAction = null

                pendingTextSizeAction?.invoke()
                pendingTextSizeAction = null

                pendingTextAction?.invoke()
                pendingTextAction = null
            }
        }
        // Fully transparent so whatever lies beneath shows through, matching the transparent page
        // body.
        this.setBackgroundColor(Color.argb(0, 0, 0, 0))

        // Built once with the default size, so the shadow offset here is 32 * 2 / 32 = 2pt; later
        // sizes are applied through setTextSize in the page.
        val containerStyle = arrayOf(
                "font-family:Helvetica",
                "font-size:${textSize.px}px",
                "font-weight:normal",
                "text-align:center",
                "color:#ffffff",
                "text-shadow:0 0 4pt black, ${textSize.px * 2 / defaultTextSize.px}pt ${textSize.px * 2 / defaultTextSize.px}pt ${textSize.px * 2 / defaultTextSize.px}pt black",
                "line-height: 120.0%",
                "padding-left:10px",
                "padding-right:10px",
                "margin-bottom:0px"
        ).joinToString(";")

        // setTextPosition measures from the bottom. With positionFrac 0.25 and a body 800px high,
        // position is 600px, applied as margin-bottom to the subtitle inside a flex box aligned to
        // the bottom. When not bottom-aligned, the subtitle height is subtracted so its top edge
        // sits at that line. The result is clamped to 0..(body height - subtitle height) so the
        // subtitle stays on screen. Resize and orientation changes reapply the last stored
        // position.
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
                    "0 0 4pt black, " + textShadowValue + "pt " +  textShadowValue + "pt " + textShadowValue + "pt black"

                fireOnTextBoundsChange();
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

        val html = """
            <html>
                <head>
                    <meta name='format-detection' content='telephone=no' />
                    <meta name='format-detection' content='date=no' />
                    <meta name='format-detection' content='address=no' />
                    <meta name='format-detection' content='email=no' />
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
                    <div id='subtitle' style='$containerStyle'></div>
                </div>
            </body>
            </html>
        """

        // The page has no base URL. The setTextPosition call below is queued until onPageFinished
        // because pageLoaded is still false at this point.
        loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        setTextPosition(SubtitleTextPosition.Fraction(1F), SubtitleTextAlignment.Bottom)
    }

    /**
     * Callers reach this through displayCues, which has already HTML-encoded the text.
     */
    private fun setText(text: String) {
        if (!pageLoaded) {
            pendingTextAction = {
                setText(text)
            }
            return
        }
        // Escape backslashes before quotes so the text cannot end the JS string literal
        evaluateJavascript("setText('${text.replace("\\", "\\\\").replace("'", "\\'")}')", null)
    }

    internal fun setTextSize(textSize: MediaPlayerActivityConfiguration.SubtitleTextSize) {
        if (!pageLoaded) {
            pendingTextSizeAction = {
                setTextSize(textSize)
            }
            return
        }
        evaluateJavascript("setTextSize(${textSize.px})", null)
    }

    /**
     * Both touch handlers return false, so this view consumes no taps or touches and they can
     * reach the views behind it.
     */
    override fun performClick(): Boolean {
        return false
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return false
    }

    /**
     * Several cues are stacked with <br/> between them. An empty list sends an empty string, which
     * clears the subtitle.
     */
    fun displayCues(cueList: List<Cue>) {
        val lines = cueList.mapNotNull {
            // Each cue line is HTML-encoded and its line breaks (\n, \r\n or \r) become <br/>, since
            // a raw line break inside the single-quoted literal would not parse. Cues without text
            // are dropped.
            it.text?.toString()?.lines()?.joinToString("<br/>") { line -> TextUtils.htmlEncode(line) }
        }
        setText(lines.joinToString("<br/>"))
    }

    internal fun setTextPosition(position: SubtitleTextPosition, alignment: SubtitleTextAlignment) {
        if (!pageLoaded) {
            pendingPositionAction = {
                setTextPosition(position, alignment)
            }
            return
        }
        // A Pixel position is divided by the view's current height to give the fraction the page's
        // setTextPosition expects.
        val frac = when (position) {
            is SubtitleTextPosition.Pixel -> position.pixel / height
            is SubtitleTextPosition.Fraction -> position.fraction
        }
        // The alignment reaches the page as a boolean: true only for SubtitleTextAlignment.Bottom.
        // Any other alignment positions the subtitle by its top edge.
        evaluateJavascript("setTextPosition($frac, ${alignment == SubtitleTextAlignment.Bottom})", null)
    }

    /**
     * The point is normalised by the view size and tested inclusively against textBounds. An
     * invisible view never contains a point.
     */
    internal fun containsPointInTextBounds(p: PointF): Boolean {
        return visibility == VISIBLE
                && textBounds.left <= p.x.toFloat() / width.toFloat() && p.x.toFloat() / width.toFloat() <= textBounds.right
                && textBounds.top <= p.y.toFloat() / height.toFloat() && p.y.toFloat() / height.toFloat() <= textBounds.bottom
    }
}
