/*
 * Draws one face recognition result on a GraphicOverlay: the detector's box is mapped into view
 * coordinates, stroked in the recognition's colour, and a text label is drawn below it. Label
 * lines for the name, rider ID and a welcome greeting are gathered in messages.
 * MainActivity.drawMultilineText renders those lines to a bitmap, sized using maxChar, which keeps
 * its value between draws. When a rider with an ID and a positive distance gets no welcome line
 * and the name lacks "mask", the name is spoken through MainActivity.speakMessage on each such
 * draw. Screen size, dimensions, speech and text rendering all come from the static
 * MainActivity.mainActivity.
 */
package ralleren.ivohelper

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextUtils
import android.util.Log
import android.util.Size
import com.intuit.sdp.R

import java.util.ArrayList
import kotlin.math.max
import kotlin.math.min

class FaceGraphic(overlay: GraphicOverlay?, val recognition: FaceRecognition):
    GraphicOverlay.Graphic(overlay) {
    private val facePositionPaint: Paint
    private val boxPaint: Paint
    private val messages = ArrayList<String>()
    /**
     * Longest label length seen so far. It starts at 10, is never reset in draw and only grows.
     */
    private var maxChar = 10

    init {
        facePositionPaint = Paint()
        facePositionPaint.color = Color.YELLOW

        boxPaint = Paint()
        boxPaint.color = Color.YELLOW
        boxPaint.style = Paint.Style.STROKE
        boxPaint.strokeWidth = 10.0f
        boxPaint.strokeCap = Paint.Cap.ROUND
        boxPaint.strokeJoin = Paint.Join.ROUND
        boxPaint.strokeMiter = 100f
    }

    /**
     * Translated coordinates go into a copy, so recognition.boundingBox keeps the detector's box
     * and every draw puts it in the same place.
     */
    override fun draw(canvas: Canvas) {
        val bounds = RectF(recognition.boundingBox)

        // min and max keep left at or below right even if translation reverses x order: translated
        // 300 and 100 become left 100, right 300.
        val left = translateXFace(bounds.left)
        val right = translateXFace(bounds.right)
        bounds.left = min(left, right)
        bounds.right = max(left, right)
        bounds.top = translateYFace(bounds.top)
        bounds.bottom = translateYFace(bounds.bottom)

        try {
            // Copy of the translated box; its height sets how far y moves for each label line.
            val rect = RectF(bounds)
            boxPaint.color = recognition.color
            canvas.drawRect(bounds, boxPaint)

            // A distance of exactly 0 gives an empty string, which blocks both the welcome line
            // and speech below.
            val distString = if (recognition.distance == 0f) "" else "%.2f".format(recognition.distance)

            messages.clear()

            val size: Size = MainActivity.mainActivity.getScreenWidthHeight(MainActivity.mainActivity)

            var y = MainActivity.mainActivity.resources.getDimension(R.dimen._35sdp)
            var x = MainActivity.mainActivity.resources.getDimension(R.dimen._7sdp)
            // Screens at least 1920 px tall use _40sdp and _8sdp instead of _35sdp and _7sdp as
            // base offsets.
            if (size.height >= 1920) {
                y = MainActivity.mainActivity.resources.getDimension(R.dimen._40sdp)
                x = MainActivity.mainActivity.resources.getDimension(R.dimen._8sdp)
            }
            if (recognition.riderName.isNotEmpty()) {
                if (recognition.riderName.contains(",")) {
                    // Only the part after the first comma is shown, so "Doe, Jane" with side "L"
                    // becomes " Jane - L:Name".
                    messages.add(recognition.riderName.split(",")[1] + (if (recognition.recognizedSide.isEmpty()) "" else " - " + recognition.recognizedSide) + ":Name")
                } else {
                    messages.add(recognition.riderName + (if (recognition.recognizedSide.isEmpty()) "" else " - " + recognition.recognizedSide) + ":Name")
                }
                if (maxChar < recognition.riderName.length) {
                    maxChar = recognition.riderName.length
                }
                if (!recognition.riderName.startsWith("Unknown")) {
                    // Each counted line adds box height divided by x to y: height 200 and x 20 add
                    // 10. Names starting with "Unknown" add nothing.
                    y += (rect.height() / x)
                }
            }

            if (recognition.riderId.isNotEmpty() && recognition.riderId != "0") {
                val msg = "Rider: " + recognition.riderId
                messages.add(msg)
                if (maxChar < msg.length) {
                    maxChar = msg.length
                }
                y += (rect.height() / x)
            }

            if (recognition.riderName.length > 0 && !recognition.riderName.startsWith("Unknown") && distString.length > 0 && recognition.distance > 0f && recognition.riderId.isNotEmpty() && recognition.riderId != "0") {
                val msg = "Welcome On Board"
                messages.add(msg)
                if (maxChar < msg.length) {
                    maxChar = msg.length
                }
                y += (rect.height() / x)
            }
            else if(!recognition.riderName.contains("mask") && distString.length > 0 && recognition.distance > 0f && recognition.riderId.isNotEmpty() && recognition.riderId != "0"){
                val riderName = extractRiderName(recognition)
                MainActivity.mainActivity.speakMessage(riderName)
            }

            if (messages.size > 0) {
                val textPaint: Paint = Paint()
                textPaint.color = Color.WHITE
                textPaint.style = Paint.Style.FILL
                textPaint.textSize = MainActivity.mainActivity.resources.getDimension(R.dimen._60sdp)
                // The bitmap's top-left corner is placed at the box's bottom-left corner.
                canvas.drawBitmap(MainActivity.mainActivity.drawMultilineText(false, messages, maxChar, rect, y), bounds.left, bounds.bottom, textPaint)
            }
            if (!TextUtils.isEmpty(recognition.riderId)) {
                Log.d("MyFace", "Rider: " + recognition.riderId + " : " + distString)
            }

        } catch (e: Exception) {
            Log.d("FaceGraphic", "[Exception in FaceGraphic:draw]" + e.localizedMessage)

        }
    }

    // A name given as "Last, First" is spoken as "First,Last"
    private fun extractRiderName(riderRecognition: FaceRecognition): String {
        var riderName = ""

        if (riderRecognition.riderName.isNotEmpty()) {
            if(riderRecognition.riderName.contains(",")){
                // Both parts are trimmed of characters at or below a space. Only the first two
                // comma parts are used, so "A,B,C" gives "B,A".
                riderName = "${riderRecognition.riderName.split(",")[1].trim { it <= ' ' }},${riderRecognition.riderName.split(",")[0].trim { it <= ' ' }}"
            }
            else{
                riderName = riderRecognition.riderName
            }
        }

        return riderName
    }
}
