/*
 * Hosts a single-page web app inside a WebView and connects it to native Android features.
 * onCreate first runs environment checks. If they fail, it shows an unsupported-device layout;
 * otherwise it sets up the WebView, its chrome and view clients, a JavaScript attribution bridge
 * and a default-network callback, then loads a deep link, the base URL or a bundled offline page.
 * File uploads go from onShowFileChooser, through an optional camera permission request, to
 * launchFileChooser, and come back in onActivityResult, where non-JPEG images are re-encoded
 * before reaching the stored filePathCallback. webView is lateinit and is only set on the
 * supported path, so later callbacks check isInitialized before touching it.
 */
package co.syrimex.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Debug
import android.os.Environment
import android.provider.MediaStore
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.min

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Pending upload callback from the page. It is answered once, with null meaning cancel, and
     * then cleared so a stale callback is never answered a second time.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Hash-routed entry point of the web app, always loaded with the two client headers.
     */
    private val baseUrl = "https://app.minerapp.example/#/"
    /**
     * Hosts whose navigations stay inside the WebView; shouldOverrideUrlLoading sends any other
     * host to an external app.
     */
    private val allowedHosts = setOf("app.minerapp.example", "admin.minerapp.example", "api.minerapp.example")
    /**
     * Sign-in provider hosts that are also kept inside the WebView instead of being handed to the
     * browser.
     */
    private val oauthHosts = setOf("www.facebook.com", "facebook.com", "twitter.com", "api.twitter.com", "x.com")
    /**
     * Set by launchFileChooser and read once in onStop, so leaving the activity for the chooser or
     * camera does not mark the page for reload on return.
     */
    private var isLaunchingFileChooser: Boolean = false
    /**
     * FileProvider URI the camera app writes into; onActivityResult uses it when the result intent
     * carries no data, then clears it.
     */
    private var cameraImageUri: Uri? = null
    /**
     * True between onStart and onStop; the network callbacks ignore events while it is false.
     */
    private var isInForeground: Boolean = false
    /**
     * Set by onStop after a stop not caused by the file chooser, and consumed by the next onStart.
     */
    private var shouldReloadOnForeground: Boolean = false
    /**
     * Kept so onDestroy can unregister the callback that registerNetworkCallback stored in
     * networkCallback.
     */
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Null until setContentView has run on either path; applySystemBarColorsForMode tolerates null
     * through a safe call.
     */
    private var windowInsetsController: WindowInsetsControllerCompat? = null

    // Deep link fields
    @Volatile
    private var deepLinkInfluencerId: String? = null
    /**
     * Written by the resolve thread and read on the JavaScript bridge thread, hence volatile. Like
     * the id above, it keeps its last non-blank value and reads as an empty string through the
     * bridge until set.
     */
    @Volatile
    private var deepLinkInfluencerCampaign: String? = null

    companion object {
        /**
         * Request codes that tell the chooser result and the camera permission result apart in the
         * two result callbacks.
         */
        private const val FILE_CHOOSER_REQUEST_CODE = 1001
        private const val CAMERA_PERMISSION_REQUEST_CODE = 2001

        // Tamper/cloning detection configuration
        private const val ENFORCE_SIGNATURE_CHECK_IN_RELEASE = true
        /**
         * Expected certificate digest, in the same colon-separated uppercase hex form that
         * sha256Digest produces; compared case-insensitively.
         */
        private const val EXPECTED_RELEASE_SIGNATURE_SHA256 = "F4:94:CA:86:3B:08:DE:A2:21:D3:BB:7C:48:E9:A1:7C:B3:2D:79:B0:B1:04:19:1B:D8:29:78:AD:6E:29:F7:34"
    }

    /**
     * Night-mode bits last applied to the system bars, so onConfigurationChanged recolours only on
     * an actual change.
     */
    private var lastNightMode: Int = Configuration.UI_MODE_NIGHT_UNDEFINED

    /**
     * Chooser parameters held while a camera permission request is outstanding;
     * onRequestPermissionsResult takes them and clears the field.
     */
    private var pendingFileChooserParams: WebChromeClient.FileChooserParams? = null

    /**
     * The environment check runs before any WebView setup. Clients and the bridge are installed
     * before the first load, and the network callback is registered last, so its handlers always
     * find webView initialized.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is laid out inside the system bars, which applySystemBarColorsForMode colours to
        // match the theme.
        WindowCompat.setDecorFitsSystemWindows(window, true)

        // Early environment check (emulator/debugger/root/signature)
        if (!isDeviceEnvironmentSupported()) {
            // On the unsupported path only the bars are themed; webView stays uninitialized and no
            // network callback is registered.
            setContentView(R.layout.activity_unsupported)
            windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
            // Masking uiMode leaves just NIGHT_YES, NIGHT_NO or NIGHT_UNDEFINED, discarding the
            // other uiMode bits.
            lastNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            applySystemBarColorsForMode(lastNightMode)
            return
        }

        setContentView(R.layout.activity_main)
        windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)

        // Initialize system bar colors based on current theme
        lastNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        applySystemBarColorsForMode(lastNightMode)

        webView = findViewById(R.id.webview)

        // Expose attribution context to web app
        webView.addJavascriptInterface(object {
            // Page scripts see this object as CMAttribution. Each getter returns an empty string
            // rather than null until a deep link has been resolved.
            @android.webkit.JavascriptInterface
            fun getInfluencerId(): String = deepLinkInfluencerId ?: ""

            @android.webkit.JavascriptInterface
            fun getInfluencerCampaign(): String = deepLinkInfluencerCampaign ?: ""
        }, "CMAttribution")

        connectivityManager = ContextCompat.getSystemService(this, ConnectivityManager::class.java)

        // File and content URLs are disabled and mixed content is blocked, while JavaScript, DOM
        // storage and databases stay on for the web app.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // Security
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Identify native client
            userAgentString = userAgentString + " MinerAppAndroid/1.0 (build 1)"
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Returning false leaves the request unhandled, and the WebView will not expect
                // this callback to be answered.
                if (filePathCallback == null || fileChooserParams == null) {
                    return false
                }

                // Cancel any existing callback
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                // Any earlier callback was cancelled with null just above, so only the newest
                // request can receive files.
                this@MainActivity.filePathCallback = filePathCallback

                val captureEnabled = fileChooserParams.isCaptureEnabled
                val hasCameraPermission = ContextCompat.checkSelfPermission(
                    this@MainActivity,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED

                // When capture is requested without camera permission, the chooser is deferred.
                // Returning true keeps the callback pending until onRequestPermissionsResult
                // launches the chooser.
                if (captureEnabled && !hasCameraPermission) {
                    pendingFileChooserParams = fileChooserParams
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.CAMERA),
                        CAMERA_PERMISSION_REQUEST_CODE
                    )
                    return true
                }

                // The camera entry is offered only when the page asks for capture and permission
                // is held; a plain file input gets no camera option even with permission.
                launchFileChooser(fileChooserParams, captureEnabled && hasCameraPermission)
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // Requests without a URL or host fall through to the WebView's default loading.
                val uri = request?.url ?: return false
                val host = uri.host ?: return false
                // Allow loading within the app for our domains
                if (host in allowedHosts || host in oauthHosts) {
                    // False lets the WebView load the URL itself.
                    return false
                }
                // Open external links in browser
                try {
                    // BROWSABLE restricts the target to activities that accept links, and NEW_TASK
                    // opens it outside this activity's task.
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.addCategory(Intent.CATEGORY_BROWSABLE)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                } catch (_: Exception) { /* ignore */ }
                // True is returned whether or not startActivity succeeded, so a link with no
                // handler is simply dropped.
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Manage FLAG_KEEP_SCREEN_ON based on mining page
                if (url?.startsWith("https://app.minerapp.example/#/mining") == true) {
                    // The flag follows each finished page: any URL under the mining route keeps
                    // the screen on, and every other page clears it.
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures swap in the offline page; failed subresources are left
                // to the page's own handling.
                if (request.isForMainFrame) {
                    view.loadUrl("file:///android_asset/offline-landing.html")
                }
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Server errors replace the page, client errors do not. For example, a main-frame
                // 503 loads the offline page, while a 404 leaves the response on screen.
                if (request.isForMainFrame && errorResponse.statusCode >= 500) {
                    view.loadUrl("file:///android_asset/offline-landing.html")
                }
            }
        }

        // Handle deep link from intent if present (/r/CODE?c=...)
        if (!handleDeepLinkIfPresent(intent)) {
            // Reached when the launch intent is not a handled deep link.
            if (isOnline()) {
                webView.loadUrl(
                    baseUrl,
                    mapOf("X-CM-Client" to "android", "X-CM-App-Version" to "1.0.0")
                )
            } else {
                webView.loadUrl("file:///android_asset/offline-landing.html")
            }
        }

        // webView is initialized by this point, so the handlers' webView.url reads are valid.
        registerNetworkCallback()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes the new link the activity's current intent. The link itself is ignored
        // when webView was never created.
        setIntent(intent)
        if (::webView.isInitialized) {
            handleDeepLinkIfPresent(intent)
        }
    }

    override fun onStart() {
        super.onStart()
        isInForeground = true
        // On the unsupported path there is nothing to resume.
        if (!::webView.isInitialized) return
        webView.onResume()
        webView.resumeTimers()

        // The offline page is loaded first and immediately replaced when online. Offline, it stays
        // until the network callback's onAvailable swaps in the base URL.
        if (shouldReloadOnForeground) {
            shouldReloadOnForeground = false
            // First show offline landing; swap to web when online
            webView.loadUrl("file:///android_asset/offline-landing.html")
            if (isOnline()) {
                webView.loadUrl(
                    baseUrl,
                    mapOf("X-CM-Client" to "android", "X-CM-App-Version" to "1.0.0")
                )
            }
        }
    }

    override fun onStop() {
        // The flag is read and reset at once, so it covers only the single stop caused by the
        // chooser.
        val launching = isLaunchingFileChooser
        isLaunchingFileChooser = false
        if (::webView.isInitialized) {
            // The stop script is queued before the WebView is paused and its timers stopped.
            stopMiningOnServer()
            webView.onPause()
            webView.pauseTimers()
        }
        isInForeground = false
        if (!launching) {
            shouldReloadOnForeground = true
        }
        super.onStop()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val currentMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Repeated configuration changes with the same night mode leave the bars untouched.
        if (currentMode != lastNightMode) {
            lastNightMode = currentMode
            applySystemBarColorsForMode(currentMode)
        }
    }

    /**
     * NIGHT_YES gives black bars with light icons; NIGHT_NO and UNDEFINED give white bars with
     * dark icons. The window background matches, so no contrasting colour shows behind the bars.
     */
    private fun applySystemBarColorsForMode(mode: Int) {
        val isDark = (mode == Configuration.UI_MODE_NIGHT_YES)
        val color = if (isDark) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        window.statusBarColor = color
        window.navigationBarColor = color
        // Also set window background to the bar color
        window.setBackgroundDrawable(ColorDrawable(color))
        try {
            windowInsetsController?.let {
                it.setAppearanceLightStatusBars(!isDark)
                it.setAppearanceLightNavigationBars(!isDark)
            }
        } catch (_: Exception) { /* ignore */ }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // networkCallback is null on the unsupported path, so nothing is unregistered there.
            networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) }
        } catch (_: Exception) { /* ignore */ }
    }

    /**
     * With pending params, the chooser opens either way, with the camera only if permission was
     * granted. Without params, a denial cancels the page's callback. An empty grantResults (an
     * interrupted request) counts as a denial.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            val params = pendingFileChooserParams
            pendingFileChooserParams = null
            if (params != null) {
                val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                launchFileChooser(params, granted)
            } else if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
        }
    }

    /**
     * A null data intent or one without URIs is treated as a camera capture; clipData means
     * multiple picks; data.data means a single pick. Any non-OK result delivers null, which
     * cancels the upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            val callback = filePathCallback
            // No page is waiting, so the captured file's URI is dropped.
            if (callback == null) {
                cameraImageUri = null
                return
            }

            var results: Array<Uri>? = null
            if (resultCode == Activity.RESULT_OK) {
                when {
                    data == null || (data.data == null && data.clipData == null) -> {
                        // The camera wrote into cameraImageUri, which is shrunk in place before
                        // upload. If no capture URI was prepared, results stay null.
                        cameraImageUri?.let { uri ->
                            try { compressCapturedImageIfNeeded(uri) } catch (_: Exception) { /* ignore */ }
                            results = arrayOf(uri)
                        }
                    }
                    data.clipData != null -> {
                        val clipData = data.clipData!!
                        val uris = mutableListOf<Uri>()
                        // Each picked item is passed through ensureUploadableImageUri, which
                        // returns the original URI when conversion fails, so no item is lost.
                        for (i in 0 until clipData.itemCount) {
                            val item = clipData.getItemAt(i)
                            val original = item.uri
                            val safe = ensureUploadableImageUri(original)
                            uris.add(safe)
                        }
                        if (uris.isNotEmpty()) {
                            results = uris.toTypedArray()
                        }
                    }
                    data.data != null -> {
                        val original = data.data!!
                        val safe = ensureUploadableImageUri(original)
                        results = arrayOf(safe)
                    }
                }
            }

            // Delivered exactly once, then both the callback and the camera URI are cleared for
            // the next request.
            callback.onReceiveValue(results)
            filePathCallback = null
            cameraImageUri = null
        }
    }

    override fun onBackPressed() {
        // Back steps through WebView history first and only leaves the activity when there is
        // none.
        if (::webView.isInitialized && webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Returns true only when an active network reports the internet capability; it does not check
     * that the network is validated.
     */
    private fun isOnline(): Boolean {
        val cm = ContextCompat.getSystemService(this, ConnectivityManager::class.java) ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun launchFileChooser(
        fileChooserParams: WebChromeClient.FileChooserParams,
        canUseCamera: Boolean
    ) {
        // Set before starting the chooser, because onStop runs as soon as the chooser covers this
        // activity.
        isLaunchingFileChooser = true
        // Blank accept types are dropped; a page sending only an empty string ends up with an
        // empty list, a wildcard type and no EXTRA_MIME_TYPES.
        val acceptTypes = fileChooserParams.acceptTypes?.filter { it.isNotBlank() } ?: emptyList()
        val wantsImage = acceptTypes.any { it.contains("image") }
        val wantsVideo = acceptTypes.any { it.contains("video") }

        val captureIntents = mutableListOf<Intent>()

        if (canUseCamera && wantsImage) {
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // resolveActivity returns null when no app can handle image capture, and then no
            // camera entry is added.
            if (captureIntent.resolveActivity(packageManager) != null) {
                val imageFile: File? = try {
                    createImageFile()
                } catch (_: IOException) { null }

                // If the temp file cannot be created, the camera entry is left out and no capture
                // URI is set.
                if (imageFile != null) {
                    // The authority string has to match the FileProvider declared for this
                    // package, or getUriForFile throws.
                    val imageUri = FileProvider.getUriForFile(
                        this,
                        "co.syrimex.app.fileprovider",
                        imageFile
                    )
                    cameraImageUri = imageUri
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                    captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    captureIntents.add(captureIntent)
                }
            }
        }

        val contentIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = when {
                wantsImage && !wantsVideo -> "image/*"
                wantsVideo && !wantsImage -> "video/*"
                else -> "*/*"
            }
            if (acceptTypes.isNotEmpty()) {
                putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
            }
        }

        val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, contentIntent)
            putExtra(Intent.EXTRA_TITLE, "Select file")
        }

        // Camera intents appear beside the content pickers; the array is empty when no camera
        // entry was built.
        chooserIntent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            captureIntents.toTypedArray()
        )

        startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE)
    }

    /**
     * createTempFile adds a random part after the timestamp prefix, so two captures in the same
     * second get distinct names. A null storage directory falls back to the default temp
     * directory.
     */
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "JPEG_${timeStamp}_",
            ".jpg",
            storageDir
        )
    }

    /**
     * Shrinks a captured image and overwrites it in place as JPEG. Quality is clamped to 40..100,
     * and any failure leaves the original file untouched.
     */
    private fun compressCapturedImageIfNeeded(
        uri: Uri,
        maxDimension: Int = 1280,
        quality: Int = 80
    ) {
        try {
            // Decode bounds first
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The bounds-only pass reads just the header to get the dimensions without allocating
            // pixels.
            contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }

            var width = options.outWidth
            var height = options.outHeight
            // A stream that cannot be decoded as an image leaves the file unchanged.
            if (width <= 0 || height <= 0) return

            var inSampleSize = 1
            // Example with maxDimension 1280: 4000x3000 halves once to 2000x1500, since 1000 would
            // fall below 1280. The sample size is 2, and the scaling below brings it to 1280x960.
            while ((width / 2) >= maxDimension && (height / 2) >= maxDimension) {
                inSampleSize *= 2
                width /= 2
                height /= 2
            }

            val decodeOptions = BitmapFactory.Options().apply { this.inSampleSize = inSampleSize }
            // A second stream is opened because the bounds pass consumed the first.
            val bitmap = contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, decodeOptions)
            } ?: return

            // Optional further downscale to exact maxDimension
            val scaled = if (bitmap.width > maxDimension || bitmap.height > maxDimension) {
                // The smaller ratio fits both sides inside maxDimension, keeping the aspect ratio:
                // min(1280/2000, 1280/1500) = 0.64.
                val ratio = min(maxDimension.toFloat() / bitmap.width, maxDimension.toFloat() / bitmap.height)
                val newW = (bitmap.width * ratio).toInt().coerceAtLeast(1)
                val newH = (bitmap.height * ratio).toInt().coerceAtLeast(1)
                Bitmap.createScaledBitmap(bitmap, newW, newH, true)
            } else bitmap

            // Write back to the same file via ContentResolver
            contentResolver.openOutputStream(uri, "w")?.use { out ->
                scaled.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(40, 100), out)
            }

            // The decoded bitmap is recycled only when a separate scaled copy was created.
            if (scaled !== bitmap) {
                bitmap.recycle()
            }
        } catch (_: Exception) {
            // Swallow errors; the original image is uploaded
        }
    }

    /**
     * Image types that are not JPEG (for example "image/png") are re-encoded. Non-image types,
     * JPEG and any type that cannot be read are returned unchanged, as is any URI whose conversion
     * fails.
     */
    private fun ensureUploadableImageUri(
        uri: Uri,
        maxDimension: Int = 1280,
        quality: Int = 80
    ): Uri {
        // If image isn't JPEG, re-encode to JPEG and return a new FileProvider URI
        try {
            val type = contentResolver.getType(uri) ?: ""
            if (!type.startsWith("image/")) return uri
            if (type.startsWith("image/jpeg")) return uri
            return createCompressedJpegCopyForUpload(uri, maxDimension, quality) ?: uri
        } catch (_: Exception) {
            return uri
        }
    }

    /**
     * Uses the same sample-then-scale sizing as compressCapturedImageIfNeeded, but writes a new
     * JPEG_UP_ file and leaves the source alone. Returns null on any failure so the caller can
     * fall back.
     */
    private fun createCompressedJpegCopyForUpload(
        sourceUri: Uri,
        maxDimension: Int = 1280,
        quality: Int = 80
    ): Uri? {
        return try {
            // 1) Decode bounds
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(sourceUri)?.use { input ->
                BitmapFactory.decodeStream(input, null, opts)
            }
            var w = opts.outWidth
            var h = opts.outHeight
            // Null here means the source could not be decoded, and ensureUploadableImageUri then
            // keeps the original URI.
            if (w <= 0 || h <= 0) return null

            var sample = 1
            // Example: 3000x3000 halves to 1500x1500 with sample 2. 1500 > 1280, so the scaling
            // step below brings it to 1280x1280.
            while ((w / 2) >= maxDimension && (h / 2) >= maxDimension) {
                sample *= 2
                w /= 2
                h /= 2
            }
            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            val bitmap = contentResolver.openInputStream(sourceUri)?.use { input ->
                BitmapFactory.decodeStream(input, null, decodeOpts)
            } ?: return null

            // 2) Downscale to exact max dimension if needed
            val scaled = if (bitmap.width > maxDimension || bitmap.height > maxDimension) {
                val ratio = minOf(
                    maxDimension.toFloat() / bitmap.width,
                    maxDimension.toFloat() / bitmap.height
                )
                val newW = (bitmap.width * ratio).toInt().coerceAtLeast(1)
                val newH = (bitmap.height * ratio).toInt().coerceAtLeast(1)
                Bitmap.createScaledBitmap(bitmap, newW, newH, true)
            } else bitmap

            // 3) Write to a new JPEG file in app pictures directory
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            // A null directory makes createTempFile use the default temp directory.
            val dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val file = File.createTempFile("JPEG_UP_${timestamp}_", ".jpg", dir)
            FileOutputStream(file).use { out ->
                scaled.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(40, 100), out)
            }

            // 4) Clean up original bitmap if we scaled a new one
            if (scaled !== bitmap) bitmap.recycle()

            // 5) Return FileProvider URI (JPEG)
            FileProvider.getUriForFile(this, "co.syrimex.app.fileprovider", file)
        } catch (_: Exception) {
            // Any decode, write or FileProvider error ends here.
            null
        }
    }

    /**
     * Environment, debugger and signature integrity checks. Blocks execution if a cloned/emulated/rooted
     * or debugger-attached environment is detected. Signature enforcement is enabled when a release
     * certificate SHA-256 is provided.
     */
    private fun isDeviceEnvironmentSupported(): Boolean {
        // Emulator and root checks apply to every build; the debugger and signature checks apply
        // only to non-debuggable builds. Only the first failing check shows its toast.
        if (isProbablyEmulator() || isProbablyRooted()) {
            Toast.makeText(this, "Unsupported device environment detected", Toast.LENGTH_LONG).show()
            return false
        }
        // In a non-debuggable build, the FLAG_DEBUGGABLE term of isDebuggerAttached is false, so
        // this check rests on a connected or waiting debugger.
        if (!isDebugBuild() && isDebuggerAttached()) {
            Toast.makeText(this, "Debugging is not allowed in this build", Toast.LENGTH_LONG).show()
            return false
        }
        if (!isDebugBuild() && !isSignatureValid()) {
            Toast.makeText(this, "App signature mismatch. Please reinstall from an official source.", Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    private fun isDebuggerAttached(): Boolean {
        // True when a debugger is connected, one is being waited for, or the app is built
        // debuggable.
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger() || (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    private fun isDebugBuild(): Boolean {
        // The debuggable flag comes from the installed application info, not from a build
        // constant.
        return (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /**
     * A blank expected digest accepts any signer. Any exception while reading the certificate also
     * returns true.
     */
    private fun isSignatureValid(): Boolean {
        return try {
            if (EXPECTED_RELEASE_SIGNATURE_SHA256.isNotBlank()) {
                val digest = getCurrentSignatureSha256()
                digest.equals(EXPECTED_RELEASE_SIGNATURE_SHA256, ignoreCase = true)
            } else {
                true
            }
        } catch (_: Exception) {
            true
        }
    }

    /**
     * API 28 and later read signingInfo and older versions read the deprecated signatures array;
     * only the first signer is hashed. An empty list makes first() throw, which isSignatureValid
     * turns into true.
     */
    private fun getCurrentSignatureSha256(): String {
        val pm = packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val signers = info.signingInfo.apkContentsSigners
            val first = signers.first()
            sha256Digest(first.toByteArray())
        } else {
            @Suppress("DEPRECATION")
            val info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            val sigs = info.signatures
            val first = sigs.first()
            sha256Digest(first.toByteArray())
        }
    }

    /**
     * Each byte becomes two uppercase hex digits joined by colons. For example, 0x0A and 0xFF give
     * "0A:FF", and a 32-byte digest gives 95 characters.
     */
    private fun sha256Digest(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString(":") { String.format("%02X", it) }
    }

    /**
     * True when the build tags contain "test-keys" or any listed su path exists.
     */
    private fun isProbablyRooted(): Boolean {
        // Basic heuristics
        val paths = arrayOf(
            "/system/app/Superuser.apk",
            "/system/xbin/su",
            "/system/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su"
        )
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true
        return paths.any { File(it).exists() }
    }

    /**
     * Any single match among fingerprint, model, brand with device, or product counts as an
     * emulator.
     */
    private fun isProbablyEmulator(): Boolean {
        val fp = Build.FINGERPRINT
        val model = Build.MODEL
        val product = Build.PRODUCT
        val brand = Build.BRAND
        val device = Build.DEVICE
        return (fp != null && (fp.startsWith("generic") || fp.startsWith("unknown")))
            || (model != null && (model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for x86")))
            || (brand != null && brand.startsWith("generic") && device != null && device.startsWith("generic"))
            || ("google_sdk" == product || "sdk" == product || "sdk_x86" == product || "vbox86p" == product || "emulator" == product || "simulator" == product)
    }

    /**
     * Watches the default network and posts each event to the UI thread, because WebView calls
     * must run there. Events are dropped while in the background. onAvailable swaps the offline
     * page for the web app; onLost and onUnavailable stop mining and show the offline page.
     */
    private fun registerNetworkCallback() {
        val cm = connectivityManager ?: return
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                runOnUiThread {
                    if (!isInForeground) return@runOnUiThread
                    val currentUrl = webView.url ?: ""
                    // Only the offline page is replaced, so a page already showing web content is
                    // not reloaded.
                    if (currentUrl.startsWith("file:///android_asset/offline-landing.html")) {
                        webView.loadUrl(
                            baseUrl,
                            mapOf("X-CM-Client" to "android", "X-CM-App-Version" to "1.0.0")
                        )
                    }
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                runOnUiThread {
                    if (!isInForeground) return@runOnUiThread
                    stopMiningOnServer()
                    val currentUrl = webView.url ?: ""
                    if (!currentUrl.startsWith("file:///android_asset/offline-landing.html")) {
                        webView.loadUrl("file:///android_asset/offline-landing.html")
                    }
                }
            }

            override fun onUnavailable() {
                super.onUnavailable()
                runOnUiThread {
                    if (!isInForeground) return@runOnUiThread
                    stopMiningOnServer()
                    val currentUrl = webView.url ?: ""
                    if (!currentUrl.startsWith("file:///android_asset/offline-landing.html")) {
                        webView.loadUrl("file:///android_asset/offline-landing.html")
                    }
                }
            }
        }
        // Stored before registering, so onDestroy still tries to unregister it if registration
        // threw; that error is also ignored.
        networkCallback = callback
        try {
            cm.registerDefaultNetworkCallback(callback)
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * Prefers the page's own stop hook and otherwise POSTs a relative stop path with cookies.
     * Every script error is swallowed and no result is awaited.
     */
    private fun stopMiningOnServer() {
        if (!::webView.isInitialized) return
        val js = "(function() {\n" +
            "  try {\n" +
            "    var w = window;\n" +
            "    if (w && typeof w.__cmAndroidStopMining === 'function') {\n" +
            "      try {\n" +
            "        Promise.resolve(w.__cmAndroidStopMining()).catch(function(){});\n" +
            "      } catch (e) {}\n" +
            "      return;\n" +
            "    }\n" +
            "    if (typeof fetch === 'function') {\n" +
            "      fetch('/api/mining/stop', {\n" +
            "        method: 'POST',\n" +
            "        credentials: 'include'\n" +
            "      }).catch(function(){});\n" +
            "    }\n" +
            "  } catch (e) {}\n" +
            "})();"
        webView.evaluateJavascript(js, null)
    }

    /**
     * Parse and handle deep links like /r/CODE?c=campaign
     * Captures influencerId and campaign and exposes them via CMAttribution JS interface. Loads web app.
     */
    private fun handleDeepLinkIfPresent(intent: Intent?): Boolean {
        // Returns true only for the /r/ path on the exact host, after starting a load here, so
        // onCreate skips its default load. Any other intent returns false.
        val uri = intent?.data ?: return false
        val host = uri.host?.lowercase() ?: return false
        val path = uri.path ?: ""
        // The host is lowercased and compared exactly, so subdomains do not count as deep links.
        val isCm = host == "minerapp.example"
        if (isCm && path.startsWith("/r/")) {
            // For example, the path "/r/ABC" with ?c=spring gives the code "ABC" and the campaign
            // "spring".
            val code = path.removePrefix("/r/")
            val campaign = uri.getQueryParameter("c")
            // Request the link itself without following redirects, then resolve the code
            try {
                // Network calls run on a new thread because Android forbids them on the main
                // thread. The link is fetched first without following redirects, and its body is
                // discarded; then the code is resolved.
                Thread {
                    try {
                        val linkConnection = (URL(uri.toString()).openConnection() as HttpURLConnection).apply {
                            requestMethod = "GET"
                            instanceFollowRedirects = false
                            connectTimeout = 5000
                            readTimeout = 5000
                        }
                        try {
                            linkConnection.inputStream.use { }
                        } finally {
                            linkConnection.disconnect()
                        }
                    } catch (_: Exception) { }

                    try {
                        // URLEncoder form-encodes each value, so the code "A B" becomes "A+B". The
                        // c parameter is added only for a non-blank campaign.
                        val query = "code=" + URLEncoder.encode(code, "UTF-8") + if (!campaign.isNullOrBlank()) "&c=" + URLEncoder.encode(campaign, "UTF-8") else ""
                        val resolveUrl = "https://admin.minerapp.example/api/ref/resolve?" + query
                        val resolveConnection = (URL(resolveUrl).openConnection() as HttpURLConnection).apply {
                            requestMethod = "GET"
                            connectTimeout = 5000
                            readTimeout = 5000
                        }
                        try {
                            val body = resolveConnection.inputStream.bufferedReader().use { it.readText() }
                            // Values are pulled out by regex rather than a JSON parser, and only
                            // non-blank matches overwrite the volatile fields.
                            val idMatch = Regex("\"influencerId\"\\s*:\\s*\"([^\"]*)\"").find(body)
                            val campMatch = Regex("\"campaignName\"\\s*:\\s*\"([^\"]*)\"").find(body)
                            val influencerId = idMatch?.groupValues?.getOrNull(1)
                            val campaignName = campMatch?.groupValues?.getOrNull(1)
                            if (!influencerId.isNullOrBlank()) deepLinkInfluencerId = influencerId
                            if (!campaignName.isNullOrBlank()) deepLinkInfluencerCampaign = campaignName
                        } finally {
                            try { resolveConnection.disconnect() } catch (_: Exception) { }
                        }
                    } catch (_: Exception) { }
                }.start()
            } catch (_: Exception) { }

            // The load does not wait for the resolve thread, so CMAttribution may return empty
            // strings until the resolution finishes.
            if (isOnline()) {
                webView.loadUrl(
                    baseUrl,
                    mapOf("X-CM-Client" to "android", "X-CM-App-Version" to "1.0.0")
                )
            } else {
                webView.loadUrl("file:///android_asset/offline-landing.html")
            }
            return true
        }
        return false
    }
}
