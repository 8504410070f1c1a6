/*
 * Shows subtitle cues as HTML inside a transparent WebView whose page runs its own script for
 * text, size and position. The Kotlin setters turn each request into an evaluateJavascript call to
 * the matching script function. Until the page finishes loading, each kind of request is kept as a
 * pending closure and replayed from onPageFinished. Each size or position change in the page sends
 * the text's fractional bounds as JSON to the object registered under BRIDGE_NAME. Touches are
 * never consumed, so callers use containsPointInTextBounds to hit-test the text.
 */
package com.peldavo.nplayer.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.RectF
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.media3.common.text.Cue
import app.bridge.SubtitleBoundsBridge

@SuppressLint("ViewConstructor", "SetJavaScriptEnabled")
class SubtitleView(context: Context) : WebView(context) {

    /**
     * Compared in containsPointInTextBounds against coordinates divided by the view size, so it is
     * expected to hold fractions as getTextBounds returns them, for example left 0.25 for a div
     * starting a quarter across.
     */
    var textBounds: RectF = RectF()

    /**
     * Set to true only in onPageFinished and never reset.
     */
    private var pageLoaded = false

    /**
     * Each pending slot keeps only the most recent request of its kind, so earlier calls made
     * before load are dropped.
     */
    private var pendingPositionUpdate: (() -> Unit)? = null

    private var pendingSizeUpdate: (() -> Unit)? = null

    private var pendingTextUpdate: (() -> Unit)? = null

    /**
     * The setter clamps the size in pixels to 16..128 and stores it as Pixel, so Scale(10f)
     * becomes Pixel(128f). The initial 32 px does not pass through the setter, and the page's
     * inline style already uses that size.
     */
    internal var textSize: SubtitleTextSize = defaultTextSize
        set(value) {
            field = SubtitleTextSize.Pixel(
                value.px.coerceIn(MIN_FONT_SIZE, MAX_FONT_SIZE)
            )
            setTextSize(field)
        }

    init {
        settings.javaScriptEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true

        // Registered before loadDataWithBaseURL, so the object already exists when the page's
        // script calls it.
        addJavascriptInterface(SubtitleBoundsBridge(this), BRIDGE_NAME)

        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // Set before the replays so the replayed setters call evaluateJavascript and do
                // not queue themselves again.
                pageLoaded = true

                // Replays run in the order position, size, then text, and setText in the page
                // reapplies the stored position after the height changes.
                pendingPositionUpdate?.invoke()
                pendingPositionUpdate = null

                pendingSizeUpdate?.invoke()
                pendingSizeUpdate = null

                pendingTextUpdate?.invoke()
                pendingTextUpdate = null
            }
        }

        setBackgroundColor(Color.TRANSPARENT)

        val fontSize = "font-size:${textSize.px}px"
        // Shadow offset is size * 2 / 32, which gives 2pt at the default 32 px. The script's
        // setTextSize uses the same formula.
        val textShadow = "text-shadow:0 0 4pt black, " +
                    "${textSize.px * 2 / defaultTextSize.px}pt ${textSize.px * 2 / defaultTextSize.px}pt " +
                    "${textSize.px * 2 / defaultTextSize.px}pt black"
        val style = arrayOf(
            "font-family:Helvetica",
            fontSize,
            "font-weight:normal",
            "text-align:center",
            "color:#ffffff",
            textShadow,
            "line-height: 120.0%",
            "padding-left:10px",
            "padding-right:10px",
            "margin-bottom:0px"
        ).joinToString(";")

        // setTextPosition sets marginBottom to (1 - frac) * bodyHeight, minus the div height for
        // top alignment, clamped to 0..bodyHeight - divHeight. With body 1000, div 100 and frac
        // 0.25 at bottom alignment, the margin is 750 px. With frac 0 the margin is clamped to
        // 900, which puts the text at the top.
        val script =
            """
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
                ${BRIDGE_NAME}.onTextBoundsChange(JSON.stringify(getTextBounds()));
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

        // The fixed flex container pins the subtitle div to the bottom edge, so marginBottom alone
        // moves it up. The meta tags stop numbers, dates and addresses from becoming links, and
        // the style rule blocks text selection.
        val html =
            """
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
                    <div id='subtitle' style='$style'></div>
                </div>
            </body>
            </html>
        """

        loadDataWithBaseURL(null, html, "text/html", "utf-8", null)

        // Queued as pendingPositionUpdate because the page has not loaded yet.
        setTextPosition(SubtitleTextPosition.Fraction(1f), SubtitleTextAlignment.Bottom)
    }

    /**
     * Cues with null text are skipped. Each line is HTML-encoded before lines and cues are joined
     * with <br/>, so an empty list sets empty text.
     */
    fun displayCues(cueList: List<Cue>) {
        val text = cueList.mapNotNull { cue ->
            cue.text?.toString()?.split("\n")?.joinToString("<br/>") { line -> TextUtils.htmlEncode(line) }
        }
            .joinToString("<br/>")
        setText(text)
    }

    internal fun setTextPosition(position: SubtitleTextPosition, alignment: SubtitleTextAlignment) {
        if (!pageLoaded) {
            pendingPositionUpdate = {
                setTextPosition(position, alignment)
            }
            return
        }

        // A Pixel position is divided by the view height, so 270 px on a 1080 px view gives 0.25.
        val fraction = when (position) {
            is SubtitleTextPosition.Fraction -> position.fraction
            is SubtitleTextPosition.Pixel -> position.pixel / height.toFloat()
        }
        val isAlignBottom = alignment == SubtitleTextAlignment.Bottom
        evaluateJavascript("setTextPosition($fraction, $isAlignBottom)", null)
    }

    private fun setText(text: String) {
        if (!pageLoaded) {
            pendingTextUpdate = {
                setText(text)
            }
            return
        }

        // Escape backslashes before quotes so the text stays inside the JS string literal
        var escapedQuotesText = text.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\r", "\\r").replace("\n", "\\n")
            .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
        // The text reaches the div through innerHTML, so the HTML-encoding in displayCues is what
        // keeps cue text from being parsed as markup.
        evaluateJavascript("setText('$escapedQuotesText')", null)
    }

    private fun setTextSize(textSize: SubtitleTextSize) {
        if (!pageLoaded) {
            pendingSizeUpdate = {
                setTextSize(textSize)
            }
            return
        }

        // Receives a Pixel that the textSize setter has already clamped.
        evaluateJavascript("setTextSize(${textSize.px})", null)
    }

    /**
     * Returning false leaves touches to the views underneath.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    override fun performClick(): Boolean {
        return false
    }
    /**
     * Dividing by width and height gives fractions, so x 500 on a 1000 px wide view is 0.5. A view
     * that is not VISIBLE never matches.
     */
    internal fun containsPointInTextBounds(p: PointF): Boolean {
        return visibility == View.VISIBLE &&
                textBounds.left <= p.x / width && p.x / width <= textBounds.right &&
                textBounds.top <= p.y / height && p.y / height <= textBounds.bottom
    }

    companion object {
        /**
         * Also the global name that fireOnTextBoundsChange calls in the page.
         */
        private const val BRIDGE_NAME = "SubtitleView"
        private const val MIN_FONT_SIZE = 16f
        private const val MAX_FONT_SIZE = 128f

        /**
         * Also the divisor for text-shadow scaling, both here and in the page's setTextSize.
         */
        private val defaultTextSize = SubtitleTextSize.Pixel(32f)
    }
}
