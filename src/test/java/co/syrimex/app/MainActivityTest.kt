package co.syrimex.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebSettings
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val offlinePage = "file:///android_asset/offline-landing.html"
    private val webApp = "https://app.minerapp.example/#/"
    private val headers = mapOf("X-CM-Client" to "android", "X-CM-App-Version" to "1.0.0")

    private fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun webView(c: ActivityController<MainActivity>) = c.get().findViewById<WebView>(R.id.webview)

    private fun attribution(c: ActivityController<MainActivity>) =
        listOf(StartApp.attribution(webView(c), "getInfluencerId"), StartApp.attribution(webView(c), "getInfluencerCampaign"))

    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClass(app, MainActivity::class.java)

    @Test
    fun launchOnlineLoadsWebAppWithHeadersAndConfiguredWebView() {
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
        assertEquals(listOf("", ""), attribution(c))
    }

    @Test
    fun launchOfflineOpensShippedLandingPage() {
        val c = launch()
        assertEquals(offlinePage, shadowOf(webView(c)).lastLoadedUrl)
        val html = c.get().assets.open("offline-landing.html").bufferedReader().readText()
        assertTrue(html.contains("offline"))
    }

    @Test
    fun referralLinksResolveThroughTheServerAtLaunchAndWhileRunning() = ReferralStub().use {
        StartApp.setOnline(app)
        val unknown = launch(link("https://minerapp.example/r/NOPE?c=x"))
        StartApp.awaitReferralWorker()
        assertEquals(listOf("", ""), attribution(unknown))

        val c = launch(link("https://minerapp.example/r/CODE?c=spring"))
        assertEquals(webApp, shadowOf(webView(c)).lastLoadedUrl)
        StartApp.awaitReferralWorker()
        assertEquals(listOf("inf-1001", "spring"), attribution(c))

        c.newIntent(link("https://minerapp.example/r/SPRING24"))
        StartApp.awaitReferralWorker()
        assertEquals(listOf("inf-2002", "spring"), attribution(c))
    }
}
