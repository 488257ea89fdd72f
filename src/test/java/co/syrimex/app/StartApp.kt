/*
 * Runs the app's entry point in Robolectric based on system properties. It prints the screen, URL,
 * headers, any toast and, for links, the attribution the page would read. Its companion holds
 * helpers that MainActivityTest also uses: giving the network internet, reading the page's bridge
 * by reflection, and waiting for the referral worker to finish.
 */
package co.syrimex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app in its host here, Robolectric, as Android would: the launcher intent (or, with
 * -Dlink=URL, a tapped link) is resolved through the manifest and that activity is launched.
 * Prints what a user would see. With a link, the referral stand-in (stubs/) runs meanwhile.
 * Run: mvn -q -B test -Dtest=StartApp [-Donline] [-Dlink='https://minerapp.example/r/CODE?c=spring']
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Presence alone counts, so -Donline with no value also goes online.
        if (System.getProperty("online") != null) setOnline(app)
        // A blank link is taken as no link, which gives a plain launcher start.
        val link = System.getProperty("link")?.takeIf { it.isNotBlank() }
        val intent = if (link == null) {
            // Limited to this package so that only the app's own launcher activity can match.
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        } else {
            // Carries BROWSABLE, as a tapped link does, so only activities the manifest opens to
            // browser links match.
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        }
        // Null when no activity matches; with no link, the message then prints null.
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        if (info == null) {
            println("No activity of the app takes $link")
            return
        }
        (if (link != null) ReferralStub() else null).use { stub ->
            val activityClass = Class.forName(info.name).asSubclass(Activity::class.java)
            // Made explicit to the resolved activity, as the system does after resolving.
            val activity = Robolectric.buildActivity(activityClass, intent.setClassName(info.packageName, info.name)).setup().get()
            println("Launched ${info.name}" + (link?.let { " with $it" } ?: ""))
            val webView = activity.findViewById<WebView>(R.id.webview)
            if (webView == null) {
                // as? yields null when the first child is not a TextView.
                val message = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as? TextView)?.text
                println("Screen: activity_unsupported: $message")
                println("Toast: ${ShadowToast.getTextOfLatestToast()}")
                return
            }
            val shadow = shadowOf(webView)
            println("Screen: activity_main (WebView)")
            println("URL: ${shadow.lastLoadedUrl}")
            // Null when the load carried no headers, such as the offline page; that case is
            // printed as an empty map.
            println("Headers: ${shadow.lastAdditionalHttpHeaders ?: emptyMap<String, String>()}")
            if (stub != null) {
                // Waits for the one resolve this link causes before reading the bridge.
                awaitReferralWorker(stub, 1)
                println("CMAttribution.getInfluencerId(): \"${attribution(webView, "getInfluencerId")}\"")
                println("CMAttribution.getInfluencerCampaign(): \"${attribution(webView, "getInfluencerCampaign")}\"")
            }
        }
    }

    companion object {
        /** Robolectric's default network has no INTERNET capability; this gives it one. */
        fun setOnline(app: Context) {
            val cm = app.getSystemService(ConnectivityManager::class.java)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // Attaches the capability to the current active network, so later reads through this
            // manager see internet.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }

        /** What the page reads from window.CMAttribution. */
        fun attribution(webView: WebView, method: String): Any? {
            val bridge = shadowOf(webView).getJavascriptInterface("CMAttribution")
            // getMethod finds only public methods; isAccessible lets the call succeed even when
            // the bridge's class cannot be reached from here.
            return bridge.javaClass.getMethod(method).apply { isAccessible = true }.invoke(bridge)
        }

        /**
         * Waits, at most 20 s, until the stand-in has answered [requests] resolve requests in all
         * and no other thread runs MainActivity's code (the referral worker reading the answer).
         */
        fun awaitReferralWorker(stub: ReferralStub, requests: Int) {
            // Stops waiting at the deadline without failing, and the caller's next assertion then
            // shows the shortfall. A thread counts as busy while any of its frames has
            // MainActivity's exact class name, so the loop can keep waiting after the count is
            // reached.
            val deadline = System.currentTimeMillis() + 20_000
            while (System.currentTimeMillis() < deadline && (stub.resolveRequests.get() < requests || Thread.getAllStackTraces().any { (t, stack) ->
                    t != Thread.currentThread() && stack.any { it.className == MainActivity::class.java.name }
                })) Thread.sleep(20)
        }
    }
}
