/*
 * Drives MainActivity under Robolectric and checks what it does at launch, on links, on page and
 * network events, across the lifecycle, in night mode, on back and in the file chooser. Each test
 * launches through launch(), which runs the whole create-to-resume sequence. It then reads the
 * WebView's shadow for loaded URLs, headers and evaluated script, or calls the installed
 * WebViewClient and WebChromeClient directly. Whether the app sees internet comes from
 * StartApp.setOnline, which must run before the launch or the lifecycle step under test. Referral
 * tests start ReferralStub and wait on its request count, since the answers are read on another
 * thread.
 */
package co.syrimex.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsControllerCompat
import java.io.File
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so every use reads the application of the running test rather than one captured
     * when the class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val offlinePage = "file:///android_asset/offline-landing.html"
    private val webApp = "https://app.minerapp.example/#/"
    /**
     * Headers expected on every load of the web app, whether at launch, on a new network or on
     * resume.
     */
    private val headers = mapOf("X-CM-Client" to "android", "X-CM-App-Version" to "1.0.0")

    /**
     * setup() takes the activity through create, start, post-create, resume and visible. The
     * default intent is the package's launch intent; the !! fails the test if the manifest
     * declares none.
     */
    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Null when the activity shows the unsupported notice instead of the main layout.
     */
    private fun webView(c: ActivityController<MainActivity>) = c.get().findViewById<WebView>(R.id.webview)

    /**
     * Always in the order influencer id, then campaign, as read through the page's bridge.
     */
    private fun attribution(c: ActivityController<MainActivity>) =
        listOf(StartApp.attribution(webView(c), "getInfluencerId"), StartApp.attribution(webView(c), "getInfluencerCampaign"))

    /**
     * An explicit intent aimed at MainActivity, so the link reaches it without going through the
     * manifest's filters.
     */
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, MainActivity::class.java)

    @Test
    fun launchOnlineLoadsWebAppWithHeadersAndConfiguredWebView() {
        // Without this the default network lacks INTERNET and the activity opens the offline page
        // instead.
        StartApp.setOnline(app)
        val c = launch()
        val shadow = shadowOf(webView(c))
        assertEquals(webApp, shadow.lastLoadedUrl)
        assertEquals(headers, shadow.lastAdditionalHttpHeaders)
        webView(c).settings.run {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertFalse(allowFileAccess || allowContentAccess)
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, mixedContentMode)
            assertTrue(userAgentString.endsWith(" MinerAppAndroid/1.0 (build 1)"))
        }
        // With no referral link, both bridge values are empty strings, not null.
        assertEquals(listOf("", ""), attribution(c))
    }

    @Test
    fun launchOfflineOpensShippedLandingPage() {
        // No setOnline here, so the network has no INTERNET capability.
        val c = launch()
        assertEquals(offlinePage, shadowOf(webView(c)).lastLoadedUrl)
        val html = c.get().assets.open("offline-landing.html").bufferedReader().readText()
        // Checks that the page really ships in assets, since the WebView shadow only records the
        // URL.
        assertTrue(html.contains("offline"))
    }

    @Test
    fun referralLinksResolveThroughTheServerAtLaunchAndWhileRunning() = ReferralStub().use { stub ->
        StartApp.setOnline(app)
        // The test expects the server not to know this code, so attribution must stay empty after
        // its answer.
        val unknown = launch(link("https://minerapp.example/r/NOPE?c=x"))
        // Request counts add up over the server's life, so the awaited totals go 1, 2, 3 across
        // the three links.
        StartApp.awaitReferralWorker(stub, 1)
        assertEquals(listOf("", ""), attribution(unknown))

        val c = launch(link("https://minerapp.example/r/CODE?c=spring"))
        // The web app loads at once; the referral answer arrives later and is checked only after
        // the wait.
        assertEquals(webApp, shadowOf(webView(c)).lastLoadedUrl)
        StartApp.awaitReferralWorker(stub, 2)
        assertEquals(listOf("inf-1001", "spring"), attribution(c))

        // A link delivered to the running activity. It has no c parameter, yet the expected
        // campaign is still spring while the influencer changes.
        c.newIntent(link("https://minerapp.example/r/SPRING24"))
        StartApp.awaitReferralWorker(stub, 3)
        assertEquals(listOf("inf-2002", "spring"), attribution(c))
    }

    /**
     * mainFrame tells the client whether the request is the page itself or one of its resources.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun unsupportedEnvironmentShowsNoticeAndNeverCreatesWebView() {
        // Robolectric resets ShadowBuild between tests, so this fingerprint affects only this
        // test.
        ShadowBuild.setFingerprint("generic/sdk/generic:15/test")
        val c = launch()
        assertNull(c.get().findViewById(R.id.webview))
        // The notice is a TextView, the first child of the content frame, and the status bar is
        // white.
        assertEquals(app.getString(R.string.unsupported_device), (c.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text)
        assertEquals("Unsupported device environment detected", ShadowToast.getTextOfLatestToast())
        assertEquals(Color.WHITE, c.get().window.statusBarColor)
        // Lifecycle steps and a new link must not fail when there is no WebView to act on.
        c.pause().stop().restart().start().resume().newIntent(link("https://minerapp.example/r/CODE"))
        c.get().onBackPressed()
        assertTrue(c.get().isFinishing)

        // With this fingerprint the environment check passes, so the second launch is stopped by
        // the signature check instead.
        ShadowBuild.setFingerprint("acme/phone/phone:15/release-keys")
        val signing = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(signing).setSignatures(arrayOf(Signature("0123456789abcdef")))
        // Replaces the signing info Robolectric returns for this package with one holding a single
        // signature.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        assertNull(launch().get().findViewById(R.id.webview))
        assertEquals("App signature mismatch. Please reinstall from an official source.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linksToOwnAndSignInHostsStayOthersOpenInBrowser() {
        val c = launch()
        val client = shadowOf(webView(c)).webViewClient
        // Own and sign-in hosts return false, so the WebView loads them itself and no activity
        // starts.
        for (url in listOf("https://admin.minerapp.example/x", "https://api.twitter.com/oauth", "https://x.com/i/flow"))
            assertFalse(client.shouldOverrideUrlLoading(webView(c), request(url)))
        assertNull(shadowOf(c.get()).nextStartedActivity)
        // Any other host returns true and starts a browsable ACTION_VIEW for the same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView(c), request("https://example.com/page")))
        val started = shadowOf(c.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/page", started.dataString)
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun miningPageKeepsScreenOnOtherPagesClearIt() {
        val c = launch()
        val client = shadowOf(webView(c)).webViewClient
        // Infix and binds tighter than !=, so this tests (flags and FLAG_KEEP_SCREEN_ON) != 0.
        val keepOn = { c.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        // A hash route under #/mining sets the flag; finishing the root route clears it again.
        client.onPageFinished(webView(c), "https://app.minerapp.example/#/mining/rig1")
        assertTrue(keepOn())
        client.onPageFinished(webView(c), webApp)
        assertFalse(keepOn())
    }

    @Test
    fun mainFrameErrorsAndServerErrorsSwapInOfflinePage() {
        StartApp.setOnline(app)
        val c = launch()
        val view = webView(c)
        val client = shadowOf(view).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        fun answer(status: Int) = WebResourceResponse("text/html", "utf-8", status, "status", emptyMap(), null)
        // A subresource failure and a 404 on the page leave the web app loaded; only the 503 that
        // follows swaps in the offline page.
        client.onReceivedError(view, request("https://app.minerapp.example/app.js", mainFrame = false), error)
        client.onReceivedHttpError(view, request(webApp), answer(404))
        assertEquals(webApp, shadowOf(view).lastLoadedUrl)
        client.onReceivedHttpError(view, request(webApp), answer(503))
        assertEquals(offlinePage, shadowOf(view).lastLoadedUrl)
        // Reloads the web app so that a second swap to the offline page can be seen.
        view.loadUrl(webApp)
        client.onReceivedError(view, request(webApp), error)
        assertEquals(offlinePage, shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun lostNetworkStopsMiningAndGoesOfflineNewNetworkLoadsWebApp() {
        StartApp.setOnline(app)
        val c = launch()
        val shadow = shadowOf(webView(c))
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // single() also asserts that the activity registered exactly one network callback.
        val callback = shadowOf(cm).networkCallbacks.single()
        callback.onLost(cm.activeNetwork!!)
        // Script that stops mining runs, and the offline page replaces the web app.
        assertTrue(shadow.lastEvaluatedJavascript.contains("__cmAndroidStopMining"))
        assertEquals(offlinePage, shadow.lastLoadedUrl)
        // The network keeps its INTERNET capability from setOnline, so the web app comes back with
        // its headers.
        callback.onAvailable(cm.activeNetwork!!)
        assertEquals(webApp, shadow.lastLoadedUrl)
        assertEquals(headers, shadow.lastAdditionalHttpHeaders)
    }

    @Test
    fun backgroundStopsMiningAndPausesForegroundShowsOfflineThenWebApp() {
        // Launched offline; the mining route is loaded by hand so that a mining page is open when
        // the activity stops.
        val c = launch()
        val view = webView(c)
        view.loadUrl("https://app.minerapp.example/#/mining")
        c.pause().stop()
        // Stopping runs script that calls the mining stop endpoint, and it pauses the WebView.
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains("/api/mining/stop"))
        assertTrue(shadowOf(view).wasOnPauseCalled())
        c.restart().start().resume()
        assertTrue(shadowOf(view).wasOnResumeCalled())
        // Still offline, so resuming shows the offline page; once online, the next resume loads
        // the web app.
        assertEquals(offlinePage, shadowOf(view).lastLoadedUrl)
        StartApp.setOnline(app)
        c.pause().stop().restart().start().resume()
        assertEquals(webApp, shadowOf(view).lastLoadedUrl)
        assertEquals(headers, shadowOf(view).lastAdditionalHttpHeaders)
    }

    @Test
    fun systemBarsFollowNightMode() {
        val c = launch()
        val window = c.get().window
        val insets = WindowInsetsControllerCompat(window, window.decorView)
        // In day mode both bars are white with dark icons; in night mode both turn black with
        // light icons.
        assertEquals(listOf(Color.WHITE, Color.WHITE), listOf(window.statusBarColor, window.navigationBarColor))
        assertTrue(insets.isAppearanceLightStatusBars && insets.isAppearanceLightNavigationBars)
        // Only the night bits of uiMode change; the rest of the configuration is copied.
        c.configurationChange(Configuration(c.get().resources.configuration).apply {
            uiMode = Configuration.UI_MODE_NIGHT_YES or Configuration.UI_MODE_TYPE_NORMAL
        })
        assertEquals(listOf(Color.BLACK, Color.BLACK), listOf(window.statusBarColor, window.navigationBarColor))
        assertFalse(insets.isAppearanceLightStatusBars || insets.isAppearanceLightNavigationBars)
    }

    @Test
    fun backGoesBackInWebViewElseLeaves() {
        val c = launch()
        val shadow = shadowOf(webView(c))
        // With history, back calls goBack once and keeps the activity; without history, back
        // finishes it.
        shadow.setCanGoBack(true)
        c.get().onBackPressed()
        assertEquals(1, shadow.goBackInvocations)
        assertFalse(c.get().isFinishing)
        shadow.setCanGoBack(false)
        c.get().onBackPressed()
        assertTrue(c.get().isFinishing)
    }

    /**
     * Chooser parameters that ask for multiple files of the given types; capture asks for a camera
     * photo.
     */
    private fun params(vararg accept: String, capture: Boolean = false) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf(*accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    /**
     * inJustDecodeBounds fills in only width, height and MIME type, without decoding pixels.
     */
    private fun imageBounds(uri: Uri) = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
        app.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, this) }
    }

    /**
     * Fills the URI with a blank bitmap of the given size at quality 90.
     */
    private fun writeImage(uri: Uri, width: Int, height: Int, format: Bitmap.CompressFormat) =
        app.contentResolver.openOutputStream(uri)!!.use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, it) }

    /**
     * Creates an empty file in the app's external Pictures folder and returns its content URI
     * under the same FileProvider authority the camera photo uses.
     */
    private fun fileUri(name: String) =
        FileProvider.getUriForFile(app, "co.syrimex.app.fileprovider", File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name).apply { createNewFile() })

    @Test
    fun fileChooserReturnsCameraPhotoAndPickedFilesCompressedCancelAsNull() {
        // Registers a camera activity so that an ACTION_IMAGE_CAPTURE intent resolves.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.camera"; name = "com.camera.Capture" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val c = launch()
        val view = webView(c)
        // Starts non-null, so a later null can only come from the callback.
        var picked: Array<Uri>? = emptyArray()
        // A capture request first asks for the CAMERA permission. The chooser is read only after
        // the grant is delivered with request code 2001.
        assertTrue(shadowOf(view).webChromeClient.onShowFileChooser(view, { picked = it }, params("image/*", capture = true)))
        assertTrue(shadowOf(c.get()).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        c.get().onRequestPermissionsResult(2001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))

        val chooser = shadowOf(c.get()).nextStartedActivityForResult.intent
        assertEquals("image/*", (chooser.getParcelableExtra(Intent.EXTRA_INTENT) as Intent?)!!.type)
        // The chooser offers a single extra intent, the capture, whose output is a FileProvider
        // URI.
        val capture = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        val photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT) as Uri?
        assertEquals("co.syrimex.app.fileprovider", photo!!.authority)
        // Acts as the camera by writing a 3000 by 2000 JPEG to that URI.
        writeImage(photo, 3000, 2000, Bitmap.CompressFormat.JPEG)
        view.loadUrl("https://app.minerapp.example/#/profile")
        // The result arrives while the activity is stopped. Resuming afterwards must not reload,
        // so the profile route stays the last loaded URL.
        c.pause().stop()
        shadowOf(c.get()).receiveResult(chooser, Activity.RESULT_OK, null)
        c.restart().start().resume()
        assertEquals("https://app.minerapp.example/#/profile", shadowOf(view).lastLoadedUrl)
        assertEquals(listOf(photo), picked?.toList())
        // The photo is rewritten at its own URI with its longer side at 1280: 2000 × 1280 / 3000 =
        // 853.3, kept as 853.
        assertEquals(listOf(1280, 853), imageBounds(photo).let { listOf(it.outWidth, it.outHeight) })

        // Maps png to image/png in Robolectric's MimeTypeMap for the lookups that follow.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        // Opens a chooser without capture, checks that no camera intent is offered, delivers the
        // result and returns what the callback got.
        fun choose(result: Int, data: Intent?, vararg accept: String): Array<Uri>? {
            shadowOf(view).webChromeClient.onShowFileChooser(view, { picked = it }, params(*accept))
            val chooser = shadowOf(c.get()).nextStartedActivityForResult.intent
            assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)
            shadowOf(c.get()).receiveResult(chooser, result, data)
            return picked
        }
        val png = fileUri("drawing.png")
        writeImage(png, 2000, 1000, Bitmap.CompressFormat.PNG)
        // A picked 2000 by 1000 PNG comes back under a new .jpg URI, scaled to 1280 by 640 and
        // encoded as JPEG.
        val upload = choose(Activity.RESULT_OK, Intent().setData(png), "image/png")!!.single()
        assertTrue(upload != png && upload.path!!.endsWith(".jpg"))
        assertEquals(listOf(1280, 640, "image/jpeg"), imageBounds(upload).let { listOf(it.outWidth, it.outHeight, it.outMimeType) })

        // Non-image files picked as several clip items come back unchanged and in order.
        val files = listOf(fileUri("a.txt"), fileUri("b.txt"))
        val clip = ClipData.newRawUri("files", files[0]).apply { addItem(ClipData.Item(files[1])) }
        assertEquals(files, choose(Activity.RESULT_OK, Intent().apply { clipData = clip }, "*/*")?.toList())
        // A cancelled chooser hands null to the callback.
        assertNull(choose(Activity.RESULT_CANCELED, null, "video/*"))
    }
}
