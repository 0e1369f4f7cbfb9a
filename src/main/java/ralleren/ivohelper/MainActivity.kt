/*
 * Runs a camera screen that turns each preview frame into two rotated bitmaps, finds faces in one
 * with ML Kit and gathers face crops per tracking id so a good face can be shown and uploaded.
 * onPreviewSizeChosen must run first, because it creates the bitmaps and matrices that
 * processImage and onFacesDetected dereference with !!. processImage flips the frame, draws it
 * into the half-size croppedBitmap for detection and the full-size portraitBmp for cropping, and
 * then passes the detected faces to onFacesDetected on the background path. There, each face's box
 * is mapped from croppedBitmap into portraitBmp, cropped, labelled with a head direction and added
 * to a FaceSample keyed by tracking id. When a FaceSample yields a good best sample, the add
 * button opens a dialog that posts it as Base64 PNG, and callbackResponseReceived reports the
 * reply.
 */
package ralleren.ivohelper

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Address
import android.media.ImageReader
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.Toast

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

import es.dmoral.toasty.Toasty

import ralleren.ivohelper.databinding.RegisterFaceDialogBinding
import ralleren.ivohelper.env.BorderedText
import ralleren.ivohelper.mask.MaskClassifier
import ralleren.ivohelper.mask.MaskDetectionModel
import ralleren.ivohelper.mask.TFFaceMaskDetectionModel
import ralleren.ivohelper.network.HttpVolleyRequests

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.abs

import org.json.JSONObject

class MainActivity : ActivityCamera(), ImageReader.OnImageAvailableListener, CallbackResponseListener {
    /**
     * Maps preview-frame pixels onto portraitBmp, the full frame after rotation. It is set
     * together with invertedPortraitMatrix in onPreviewSizeChosen.
     */
    private var portraitMatrix: Matrix? = null
    var invertedPortraitMatrix: Matrix? = null
    /**
     * A 224x224 field that onFacesDetected redraws for each face. The local faceBitmap declared
     * inside that method shadows it.
     */
    private lateinit var faceBitmap: Bitmap
    private lateinit var portraitBmp: Bitmap
    /**
     * Sized previewWidth x previewHeight. processImage fills it and then replaces it with a
     * flipped copy on every frame.
     */
    private var rgbFrameBitmap: Bitmap? = null
    /**
     * Half the rotated frame in each dimension. Its coordinates are the ones ML Kit reports face
     * boxes in.
     */
    private var croppedBitmap: Bitmap? = null
    /**
     * Kept in 0..359 once set. It stays null until onPreviewSizeChosen runs.
     */
    private var sensorOrientation: Int? = null
    private var addPending = false
    private var faceDetector: FaceDetector? = null
    var faceAvailable = false
    var invertedCroppedMatrix: Matrix? = null
    private var registerUserDialog: Dialog? = null
    /**
     * The latest accepted best sample, scaled to 160x160, which btnAdd opens in the dialog. It is
     * reset to null on the UI thread whenever a frame has no faces.
     */
    private var goodFace: Bitmap? = null
    private lateinit var textToSpeech: TextToSpeech
    private lateinit var maskDetectionModel: MaskDetectionModel
    private var borderedText: BorderedText? = null
    private lateinit var videoMaskDetectorClassifier: MaskClassifier
    private lateinit var container: FrameLayout
    /**
     * Keyed by ML Kit tracking id. onFacesDetected adds to it and clearOldTrackingIds removes from
     * it while iterating, which ConcurrentHashMap allows without a
     * ConcurrentModificationException.
     */
    private var allTrackingIdList = ConcurrentHashMap<Int, FaceSample>()
    private var croppedMatrix: Matrix? = null
    /**
     * When true, processImage passes every cropped frame to ImageUtils.saveBitmap.
     */
    private var SAVE_PREVIEW_BITMAP = false
    var customProgressDialog : Dialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Publishes the newest instance through the companion object, so later instances overwrite
        // earlier ones.
        mainActivity = this
        currentCallbackListener = this

        // Tracking must stay enabled: onFacesDetected keys samples by face.trackingId and applies
        // !! to it. The 0.5 minimum face size is relative to the image, so only large faces are
        // reported.
        val realTimeOpts = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setMinFaceSize(0.5f)
            .enableTracking()
            .build()
        faceDetector = FaceDetection.getClient(realTimeOpts)
        maskDetectionModel = MaskDetectionModel(this@MainActivity)
        // Does nothing until onFacesDetected has stored a goodFace.
        binding.btnAdd.setOnClickListener {
            goodFace?.let { showAddFaceDialog(it) }
        }

        // The engine initialises asynchronously, so the language is set only once the status is
        // SUCCESS.
        textToSpeech = TextToSpeech(applicationContext, TextToSpeech.OnInitListener { status ->
            if (status == TextToSpeech.SUCCESS) {
                textToSpeech.language = Locale.US   // you can change language here
            }
        })
    }

    /**
     * Releases the speech engine and the detector before the superclass teardown.
     */
    override fun onDestroy() {
        textToSpeech.shutdown()
        faceDetector?.close()
        super.onDestroy()
    }

    /**
     * On API R and later this reads real metrics from the activity's display; older versions use
     * getMetrics on the default display. If activity.display is null, the metrics stay at zero and
     * the result is Size(0, 0).
     */
    fun getScreenWidthHeight(activity: Activity): Size {
        val outMetrics = DisplayMetrics()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display?.getRealMetrics(outMetrics)
        } else {
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.getMetrics(outMetrics)
        }
        val width = outMetrics.widthPixels
        val height = outMetrics.heightPixels
        return Size(width, height)
    }

    /**
     * Speaks only the text before the first '#' and then before the first '^'. For example,
     * "Hello^x#y" becomes "Hello^x" and then "Hello". QUEUE_ADD appends to anything already
     * queued, and any exception is only logged.
     */
    fun speakMessage(messageToSpeak: String) {
        try {
            var tempMessageToSpeak = messageToSpeak
            if(tempMessageToSpeak.contains("#")){
                val messageArray = tempMessageToSpeak.split("#")
                tempMessageToSpeak = messageArray[0]
            }
            if(tempMessageToSpeak.contains("^")){
                val messageArray = tempMessageToSpeak.split("^")
                tempMessageToSpeak = messageArray[0]
            }
            Log.d("messageToSpeak", tempMessageToSpeak)
            textToSpeech.language =  Locale.US
            textToSpeech.speak(tempMessageToSpeak, TextToSpeech.QUEUE_ADD, null)

        } catch (exp: java.lang.Exception) {
            Log.d(
                "TTS",
                "Exception in MainActivity:speakMessage: " + exp.localizedMessage
            )
        }
    }

    /**
     * Draws the lines centred on a white bitmap of labelRect.width x labelBackgroundHeight. The
     * text size divides the label width by maxChar minus 5 for QRC or minus 2 otherwise; for
     * example, width 300 with maxChar 20 in non-QRC mode gives 300/18 ≈ 16.7 px. If drawing
     * throws, the partly drawn bitmap is still returned.
     */
    fun drawMultilineText(isQRC: Boolean, lines: ArrayList<String>, maxChar: Int, labelRect: RectF, labelBackgroundHeight: Float):Bitmap{
        val resultBitmap = Bitmap.createBitmap(labelRect.width().toInt(), labelBackgroundHeight.toInt(), Bitmap.Config.ARGB_8888)
        try{
            val backgroundColor = Color.WHITE
            val canvas = Canvas(resultBitmap)
            canvas.drawColor(backgroundColor)
            val textPaint = Paint()
            textPaint.isAntiAlias = true
            textPaint.color = Color.BLACK
            var yPos: Float
            if(isQRC){
                textPaint.textSize = labelRect.width()/(maxChar - 5)
            }
            else {
                textPaint.textSize = labelRect.width() / (maxChar - 2)
            }
            textPaint.typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
            textPaint.textAlign = Paint.Align.CENTER
            val displaySize = getScreenWidthHeight(this)
            // Picks the first baseline from sdp dimensions. The branches below can replace it.
            yPos = if(isQRC)
                resources.getDimension(com.intuit.sdp.R.dimen._15sdp)
            else
                resources.getDimension(com.intuit.sdp.R.dimen._21sdp)

            if(isQRC){
                if(lines.contains("Bad QRC")){
                    yPos = resources.getDimension(com.intuit.sdp.R.dimen._20sdp)
                }
            }
            else{
                // A single "Unknown" or "mask" line starts lower, at _25sdp on displays 1280 or
                // 1440 px tall and at _30sdp on others.
                if(lines.size == 1){
                    yPos = if(lines[0].startsWith("Unknown") || lines[0].startsWith("mask")){
                        if(displaySize.height == 1280 || displaySize.height == 1440)
                            resources.getDimension(com.intuit.sdp.R.dimen._25sdp)
                        else
                            resources.getDimension(com.intuit.sdp.R.dimen._30sdp)
                    }
                    else
                        resources.getDimension(com.intuit.sdp.R.dimen._21sdp)
                }
                // Runs after the single-line case, so on displays at least 1920 px tall every
                // non-QRC label starts at _20sdp.
                if(displaySize.height >= 1920){
                    yPos = resources.getDimension(com.intuit.sdp.R.dimen._20sdp)
                }
            }
            val xPos = canvas.width / 2f
            // Each line moves the baseline down by its font height (descent minus ascent). The red
            // check comes first, so a ":Name" line containing "mask" is drawn red rather than
            // black bold.
            for (line in lines) {
                if(line.startsWith("Unknown") || line == "Bad QRC" || line.contains("mask")){
                    textPaint.color = Color.RED
                    textPaint.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
                }
                else if(line == "Welcome On Board"){
                    textPaint.color = Color.BLUE
                    textPaint.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
                }
                else {
                    textPaint.color = Color.BLACK
                    if(line.endsWith(":Name")){
                        textPaint.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
                    }
                    else
                        textPaint.typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
                }
                var text = line
                // The ":Name" suffix only selects the bold style and is cut off before drawing.
                if(line.endsWith(":Name")) {
                    text = line.split(":Name")[0]
                }
                canvas.drawText(text, xPos, yPos, textPaint)
                yPos += (textPaint.descent() - textPaint.ascent())
            }

        }catch(exp: Exception){
            Log.d("MainActivity", ("[Exception in Utils:drawMultilineText:] [" + exp.localizedMessage+ "]").trimIndent())
        }
        return resultBitmap
    }

    /**
     * Mirrors the bitmap around its centre; the pivot keeps the image in place. The result is a
     * new filtered bitmap.
     */
    private fun createFlippedBitmap(source: Bitmap, xFlip: Boolean, yFlip: Boolean): Bitmap {
        val matrix = Matrix()
        matrix.postScale(
            if (xFlip) -1f else 1f,
            if (yFlip) -1f else 1f,
            source.width / 2f,
            source.height / 2f
        )
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    /**
     * Frame pipeline: getRgbBytes fills rgbFrameBitmap, the frame is flipped, drawn through
     * croppedMatrix and portraitMatrix into the two reused bitmaps, and croppedBitmap goes to the
     * detector.
     */
    override fun processImage(yuvBytes: Array<ByteArray?>) {
        try{
            Log.d("processFrames","It's next frame")
            rgbFrameBitmap?.setPixels(getRgbBytes(), 0, previewWidth, 0, 0, previewWidth, previewHeight)
            if (rgbFrameBitmap != null) {
                // Each flag parses as (a && b) || c. With the orientation in 0..359, 0 and 180
                // flip horizontally, 90 and 270 flip vertically, and other values flip neither
                // axis.
                rgbFrameBitmap = createFlippedBitmap(
                    rgbFrameBitmap!!,
                    sensorOrientation != null && sensorOrientation == 0 || sensorOrientation == 180,
                    sensorOrientation != null && sensorOrientation == 90 || sensorOrientation == 270
                )
            }
            // Both canvases draw over the previous frame's pixels in bitmaps created once in
            // onPreviewSizeChosen.
            val canvas = Canvas(croppedBitmap!!)
            canvas.drawBitmap(rgbFrameBitmap!!, croppedMatrix!!, null)
            val canvasPortrait = Canvas(portraitBmp)
            canvasPortrait.drawBitmap(rgbFrameBitmap!!, portraitMatrix!!, null)
            if (SAVE_PREVIEW_BITMAP) {
                ImageUtils.saveBitmap(croppedBitmap)
            }
            // Rotation 0 is passed because croppedMatrix has already rotated the frame.
            val inputImage = InputImage.fromBitmap(croppedBitmap!!, 0)
            // With no faces, the UI is cleared and readyForNextImage is called here. With faces,
            // onFacesDetected calls it at its end, and addPending is reset only after that
            // finishes.
            faceDetector!!.process(inputImage).addOnSuccessListener { faces ->
                if (faces.isEmpty()) {
                    faceAvailable = false
                    runOnUiThread {
                        goodFace = null
                        binding.userImage.setImageBitmap(goodFace)
                        binding.btnAdd.visibility = View.GONE
                        binding.userImage.visibility = View.GONE
                    }
                    binding.graphicOverlayQRC.clearFaceGraphics()
                    binding.graphicOverlayQRC.postInvalidate()
                    readyForNextImage()
                    return@addOnSuccessListener
                }
                if (faces.isNotEmpty()) {
                    runInBackground {
                        onFacesDetected(faces)
                        addPending = false
                    }
                }
            }.addOnFailureListener { readyForNextImage() }
        }catch(exp: Exception){
            readyForNextImage()
            Log.d("MainActivity", ("[Exception in DetectorActivity:processImage] [" + exp.localizedMessage+ "]").trimIndent())
        }
    }

    /**
     * Restarts the activity in a fresh task with EXTRA_REBIRTH set, which stops the model-load
     * failure path from restarting it again.
     */
    private fun triggerRebirth() {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        intent.putExtra(EXTRA_REBIRTH, true)
        startActivity(intent)
    }

    /**
     * Builds all per-frame state. For example, a 1280x720 preview with sensorOrientation 90 gives
     * a 720x1280 portraitBmp and a 360x640 croppedBitmap. Any exception is logged and leaves later
     * fields unset, which the !! uses in processImage would then hit.
     */
    override fun onPreviewSizeChosen(size: Size, rotation: Int) {
        try{
            val textSizePx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP, resources.displayMetrics)
            borderedText = BorderedText(textSizePx)
            borderedText!!.setTypeface(Typeface.MONOSPACE)
            try {
                videoMaskDetectorClassifier = TFFaceMaskDetectionModel.create(
                        this.assets, TF_MASK_MODEL_FILE, TF_MASK_LABELS_FILE, TF_FACE_INPUT_224)

            } catch (e: Exception) {
                Log.d( "MainActivity","Classifier could not be initialized")
                // Execution continues after the restart request, so the remaining setup still
                // runs. The flags start a new task and clear the existing one. A restarted
                // activity that fails again goes on without the model instead of restarting.
                if (!intent.getBooleanExtra(EXTRA_REBIRTH, false)) triggerRebirth()
            }

            previewWidth = size.width
            previewHeight = size.height
            // Kept in 0..359, e.g. rotation 0 with screenOrientation 90 gives 270, so the 90/270
            // checks here, the flip checks in processImage and the matrices agree.
            sensorOrientation = (rotation - screenOrientation + 360) % 360
            var croppedWidth = 0
            var croppedHeight = 0
            // At 90 or 270 the frame is rotated a quarter turn, so width and height swap.
            if(sensorOrientation == 90 || sensorOrientation == 270){
                croppedWidth = previewHeight
                croppedHeight = previewWidth

            }
            else{
                croppedWidth = previewWidth
                croppedHeight = previewHeight
            }

            // Integer halving drops odd pixels, e.g. 721 gives 360.
            val faceWidth: Int = (croppedWidth/ 2.0).toInt()
            val faceHeight: Int = (croppedHeight/ 2.0).toInt()
            rgbFrameBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888)
            croppedBitmap = Bitmap.createBitmap(faceWidth, faceHeight, Bitmap.Config.ARGB_8888)
            portraitBmp = Bitmap.createBitmap(croppedWidth, croppedHeight, Bitmap.Config.ARGB_8888)
            faceBitmap = Bitmap.createBitmap(TF_FACE_INPUT_224, TF_FACE_INPUT_224, Bitmap.Config.ARGB_8888)

            // The inverse maps detector coordinates in croppedBitmap back to the preview frame,
            // which onFacesDetected then maps forward with portraitMatrix.
            invertedCroppedMatrix = Matrix()
            croppedMatrix = ImageUtils.getTransformationMatrix(
                previewWidth,
                previewHeight,
                faceWidth,
                faceHeight,
                abs(sensorOrientation!!),
                false
            )
            croppedMatrix?.invert(invertedCroppedMatrix)
            invertedPortraitMatrix = Matrix()
            portraitMatrix = ImageUtils.getTransformationMatrix(
                previewWidth,
                previewHeight,
                croppedWidth,
                croppedHeight,
                abs(sensorOrientation!!),
                false
            )
            portraitMatrix?.invert(invertedPortraitMatrix)
            // Gives the overlay the sizes of the two bitmaps. FaceGraphic boxes use croppedBitmap
            // coordinates, hence faceWidth x faceHeight.
            binding.graphicOverlayQRC.setQRCImageSourceInfo(croppedWidth, croppedHeight, false)
            binding.graphicOverlayQRC.setFaceImageSourceInfo(faceWidth, faceHeight, false)
            container = findViewById<View>(R.id.container) as FrameLayout
        }
        catch (exp: Exception){
            Log.d("MainActivity", ("[Exception in DetectorActivity:onPreviewSizeChosen] [" + exp.localizedMessage+ "]").trimIndent())
        }
    }

    /**
     * Only a request. The size actually used arrives in onPreviewSizeChosen.
     */
    override fun getDesiredPreviewFrameSize(): Size {
        return DESIRED_PREVIEW_SIZE
    }

    /**
     * mainActivity and currentCallbackListener are lateinit, so reading them before any onCreate
     * throws UninitializedPropertyAccessException.
     */
    companion object {
        private const val TEXT_SIZE_DIP = 10f
        lateinit var mainActivity: MainActivity
        lateinit var currentCallbackListener: CallbackResponseListener
        private val DESIRED_PREVIEW_SIZE = Size(1280, 720)
        private const val MAINTAIN_ASPECT = false
        const val TF_FACE_INPUT_160 = 160
        const val TF_FACE_INPUT_224 = 224
        private const val TF_MASK_LABELS_FILE = "file:///android_asset/mask_labelmap.txt"
        private const val TF_MASK_MODEL_FILE = "mask_detector.tflite"
        private const val EXTRA_REBIRTH = "rebirth"

    }

    override fun getLayoutId(): Int {
        return R.layout.tfe_od_camera_connection_fragment_tracking
    }

    /**
     * Replaces any open dialog with a new non-cancelable one, and encodes the face to Base64 once
     * when it opens. Save does nothing while the name is empty, toasts when the rider ID or Base64
     * is empty, and otherwise dismisses the dialog and posts with empty direction images.
     */
    private fun showAddFaceDialog(userImage: Bitmap) {
        try{
            if (registerUserDialog != null) {
                if (registerUserDialog!!.isShowing) {
                    registerUserDialog!!.dismiss()
                }
            }
            registerUserDialog = Dialog(this)

            val userDialog = RegisterFaceDialogBinding.inflate(LayoutInflater.from(this))
            registerUserDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE);
            registerUserDialog!!.setContentView(userDialog.root)
            registerUserDialog!!.setCancelable(false)
            userDialog.ivFace.setImageBitmap(userImage)
            val base64 = convertBitmapToBase64(userImage)
            userDialog.btnSave.setOnClickListener {
                val name = userDialog.etFaceName.text.toString()
                val riderId = userDialog.etRiderId.text.toString()
                val progID = userDialog.etProgId.text.toString()
                if(name.isNotEmpty()) {
                    if (riderId.isEmpty()) {
                        Toast.makeText(this, "Enter Rider ID", Toast.LENGTH_LONG).show()
                    } else if (base64.isEmpty()) {
                        Toast.makeText(this, "No Base 64 Face detected", Toast.LENGTH_LONG).show()
                    } else {
                        registerUserDialog!!.dismiss()
                        updateRiderAPI(riderId, base64, "", "", "", "")
                    }
                }
            }
            userDialog.btnCancel.setOnClickListener {
                registerUserDialog!!.dismiss()
            }
            registerUserDialog!!.show()
        }
        catch (e: Exception){
            Log.d("MainActivity", "Exception in MainActivity:showAddFaceDialog: " + e.localizedMessage)
        }
    }

    /**
     * Runs on the background path for one frame. availableTrackingIdList is rebuilt from the faces
     * kept here, and clearOldTrackingIds at the end drops every other tracking id. Boxes 30 px
     * wide or less in croppedBitmap coordinates are skipped.
     */
    private fun onFacesDetected(faces: List<Face>) {
        availableTrackingIdList.clear()
        binding.graphicOverlayQRC.clearFaceGraphics()
        for (face in faces) {
            try{
                if (face.boundingBox.width() <= 30) {
                    continue
                }
                else{
                    Log.d("FaceSize", face.boundingBox.width().toString() + " x " +  face.boundingBox.height())
                }
                val rotX = face.headEulerAngleX // Head is rotated upward rotX degrees
                val rotY = face.headEulerAngleY // Head is rotated to the right rotY degrees
                val rotZ = face.headEulerAngleZ // Head is tilted sideways rotZ degrees

                Log.d("FaceSample", "Left: " + face.boundingBox.left.toString() + " - Top: " + face.boundingBox.top.toString() + " - X: " + face.headEulerAngleX + " - Y: " + face.headEulerAngleY)

                // Map the detected box back to the preview frame, then into the portrait frame
                val rectF = RectF(face.boundingBox)
                // For example, with croppedBitmap at half scale, a 100 px box becomes about 200 px
                // in preview coordinates and stays about 200 px after portraitMatrix, which only
                // rotates at equal size.
                invertedCroppedMatrix!!.mapRect(rectF)
                val finalRect = RectF(rectF)
                portraitMatrix!!.mapRect(finalRect)

                // Translating first puts the box's top-left at the origin, so the scale stretches
                // the box to fill 224x224.
                val scaleWidth = TF_FACE_INPUT_224/finalRect.width()
                val scaleHeight = TF_FACE_INPUT_224/finalRect.height()
                val matrix = Matrix()
                matrix.postTranslate(-finalRect.left, -finalRect.top)
                matrix.postScale(scaleWidth, scaleHeight)
                val canvas = Canvas(this.faceBitmap)
                canvas.drawBitmap(portraitBmp, matrix, null)

                var faceBitmap: Bitmap? = null
                try {
                    // Clamping only left and top shrinks the width when the box starts off-image.
                    if (finalRect.left < 0) {
                        finalRect.left = 0F
                    }
                    if (finalRect.top < 0) {
                        finalRect.top = 0F
                    }
                    // Square crop of the face width, trimmed by 10% on every side
                    val faceCropW = finalRect.width().toInt().toDouble()
                    val faceCropStart = faceCropW * 0.1
                    val faceCropSize = (faceCropW - faceCropStart * 2).toInt()
                    faceBitmap = Bitmap.createBitmap(
                        portraitBmp,
                        (finalRect.left + faceCropStart).toInt(),
                        (finalRect.top + faceCropStart).toInt(),
                        faceCropSize,
                        faceCropSize
                    )
                    try {
                        faceBitmap = if (faceBitmap != null) Bitmap.createScaledBitmap(faceBitmap,
                                TF_FACE_INPUT_224, TF_FACE_INPUT_224, true) else null
                        faceAvailable = true
                        Log.d("Test", "testing:RGB to BGR")
                    } catch (exception: Exception) {
                        Log.d("FaceCropping","Exception in MainActivity:onFacesDetected:cropFace" + exception.localizedMessage)
                    }
                } catch (exp: java.lang.Exception) {
                    Log.d("FaceCropping","Exception in MainActivity:onFacesDetected:cropFace" + exp.localizedMessage)
                }

                if (faceBitmap != null) {
                    // Tested in order, and FRONT remains when none match. For example, rotX 5,
                    // rotZ 3 and rotY 30 give RIGHT, while rotY 8 with rotX 15 gives UP.
                    var faceDirection = FaceDirection.FRONT
                    if (abs(rotX) < 14 && abs(rotZ) < 15 && rotY > 25){
                        faceDirection = FaceDirection.RIGHT
                    }
                    else if (abs(rotX) < 14 && abs(rotZ) < 15 && rotY < -25){
                        faceDirection = FaceDirection.LEFT
                    }
                    else if(abs(rotY) < 12 && abs(rotZ) < 15 && rotX > 12){
                        faceDirection = FaceDirection.UP
                    }
                    else if(abs(rotY) < 12 && abs(rotZ) < 15 && rotX < -10){
                        faceDirection = FaceDirection.DOWN
                    }

                    Log.d("FaceAngle", "$faceDirection X: $rotX")
                    // rectF, in preview-frame coordinates, is what FaceSample stores with each
                    // sample.
                    if (allTrackingIdList.containsKey(face.trackingId)) {
                        allTrackingIdList[face.trackingId]?.addSample(face, faceBitmap, faceDirection, rectF)
                    } else {
                        val faceSample = FaceSample()
                        faceSample.addSample(face, faceBitmap, faceDirection, rectF)
                        allTrackingIdList[face.trackingId!!] = faceSample
                    }
                    // Marks the face as seen in this frame, so clearOldTrackingIds keeps its samples.
                    availableTrackingIdList[face.trackingId!!] = true
                    Log.d("TrackingID", "${face.trackingId!!}")
                    val recognitionFace = FaceRecognition("0", "", "", 10f, RectF(face.boundingBox))
                    // The first letter of the direction name, e.g. "F" for FRONT.
                    var recognizedSide = faceDirection.toString().substring(0, 1)
                    recognitionFace.recognizedSide = recognizedSide
                    // Once a bestSample exists, that tracking id's samples are cleared so
                    // collection restarts. It becomes goodFace only if it faces LEFT or RIGHT or
                    // its weight is above 7. Without a bestSample, the samples are cleared as
                    // well.
                    if(allTrackingIdList[face.trackingId]?.firstSampleTime!! >= 1L){
                        if(allTrackingIdList[face.trackingId]?.bestSample != null){
                            Log.d("SkippedFaces", "Good sample found")
                            val bestFace = allTrackingIdList[face.trackingId]?.bestSample!!
                            allTrackingIdList[bestFace.trackingId]?.clearSamples()
                            recognizedSide = bestFace.faceDirection.toString().substring(0, 1)
                            var bestFaceBitmap = Bitmap.createScaledBitmap(bestFace.bitmap, TF_FACE_INPUT_160, TF_FACE_INPUT_160, true)
                            if(bestFace.faceDirection == FaceDirection.LEFT || bestFace.faceDirection == FaceDirection.RIGHT || bestFace.weight > 7){
                                goodFace = bestFaceBitmap
                                recognitionFace.straightFaceBitmap =  bestFaceBitmap
                                recognitionFace.trackingId = bestFace.trackingId.toString()
                                recognitionFace.faceBase64 = convertBitmapToBase64(bestFaceBitmap)
                                // This method runs off the main thread, so the views change
                                // through runOnUiThread.
                                runOnUiThread(){
                                    binding.btnAdd.visibility = View.VISIBLE
                                    binding.userImage.visibility = View.VISIBLE
                                    binding.userImage.setImageBitmap(recognitionFace.straightFaceBitmap)
                                }
                            }
                            else{
                                Log.d("SkippedFaces", "Good face not found")
                            }
                        }
                        else{
                            allTrackingIdList[face.trackingId]!!.clearSamples()
                            Log.d("SkippedFaces", "Best sample not found!!")
                        }
                    }

                    // The overlay always shows the current frame's box and direction, not the best
                    // sample's.
                    recognitionFace.boundingBox = RectF(face.boundingBox)
                    recognizedSide = faceDirection.toString().substring(0, 1)
                    recognitionFace.recognizedSide = recognizedSide
                    binding.graphicOverlayQRC.addFace(
                        FaceGraphic(
                                binding.graphicOverlayQRC,
                                recognitionFace
                            ))
                }
                else{
                    Log.d( "SkippedFaces", "Video streaming: face cropping exception")
                }
            }
            catch (exp: Exception){
                Log.d("OnFacesDetection", "Exception in MainActivity:onFacesDetected:" + exp.localizedMessage)
            }
        }
        // Called once after all faces, including when every face was skipped or threw.
        readyForNextImage()
        binding.graphicOverlayQRC.postInvalidate()
        clearOldTrackingIds()
    }

    private val availableTrackingIdList = ConcurrentHashMap<Int, Boolean>()
    /**
     * A tracking id missing from a single frame loses all its gathered samples, and they are
     * cleared before the entry is removed.
     */
    private fun clearOldTrackingIds() {
        try {
            for ((key) in allTrackingIdList) {
                if (!availableTrackingIdList.containsKey(key)) {
                    allTrackingIdList[key]!!.clearSamples()
                    allTrackingIdList.remove(key)
                }
            }
        } catch (e: java.lang.Exception) {
            Log.d("MainActivity","Exception in MainActivity:clearOldTrackingIds: " + e.localizedMessage)
        }
    }

    /**
     * PNG is lossless, so the quality value has no effect. Any failure returns "", which
     * showAddFaceDialog treats as no face.
     */
    fun convertBitmapToBase64(bitmap: Bitmap):String{
        var base64 = ""
        try{
            val bos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos)
            base64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
        }
        catch (e: Exception){
            Log.d("Utils", "Exception in Utils:convertBitmapToBase64: " + e.localizedMessage)
        }
        return base64
    }

    /**
     * Sends the face and rider ID as form parameters. The reply reaches callbackResponseReceived
     * through currentCallbackListener under REGISTER_RIDER_FACE_IMAGE.
     */
    private fun updateRiderAPI(riderId: String, customerImage: String, right: String, left: String, up: String, down: String) {
        try {
            val httpRequests = HttpVolleyRequests(applicationContext, currentCallbackListener )
            val params = HashMap<String, String>()
            params["riderid"] = riderId
            params["bEnableEnhancedSecurity"] = "false"
            params["base64imagedatastring"] = customerImage
            params["base64imagedatastring_left"] = left
            params["base64imagedatastring_right"] = right
            params["base64imagedatastring_up"] = up
            params["base64imagedatastring_down"] = down
            params["appversion"] = "1.0"

            httpRequests.postHttp(StaticClasses.APIs.REGISTER_RIDER_FACE_IMAGE, this, params, false, 3)
        }
        catch (ex: Exception){
            ex.printStackTrace()
        }
    }

    /**
     * Handles only REGISTER_RIDER_FACE_IMAGE. ResponseCode 0 shows a success toast and other codes
     * an info toast. A null response or a missing field throws, and the catch shows an error
     * toast.
     */
    override fun callbackResponseReceived(apiCalled: Int, callingActivity: Activity?, jsonResponse: JSONObject?, addressList: MutableList<Address>?, success: Boolean) {
        if(apiCalled == StaticClasses.APIs.REGISTER_RIDER_FACE_IMAGE){
            try{
                if(customProgressDialog != null) {
                    customProgressDialog!!.apply {
                        if (isShowing) {
                            dismiss()
                        }
                    }
                }
                if(jsonResponse!!.has("ResponseCode") && jsonResponse.getInt("ResponseCode") == 0){
                    Toasty.success(this, jsonResponse.getString("responseMessage"), Toast.LENGTH_LONG).show()
                }
                else{
                    Toasty.info(this, "Uploading Rider Response: " + jsonResponse.getString("responseMessage"), Toast.LENGTH_LONG, true).show()
                }
            }
            catch (ex: Exception){
                Toasty.error(this, "Error in Uploading Rider Data: " + ex.message, Toast.LENGTH_LONG, true).show()
            }

        }
    }
}
