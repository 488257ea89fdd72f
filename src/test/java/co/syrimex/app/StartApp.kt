package co.syrimex.app

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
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
 * Starts the app in its host here, Robolectric, as Android would: the launcher intent is resolved
 * through the manifest and that activity is launched. Prints what a user would see.
 * Run: mvn -q -B test -Dtest=StartApp [-Donline]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        if (System.getProperty("online") != null) setOnline(app)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        val activityClass = Class.forName(info.name).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launcher.setClassName(info.packageName, info.name)).setup().get()
        println("Launched ${info.name}")
        val webView = activity.findViewById<WebView>(R.id.webview)
        if (webView == null) {
            val message = (activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as? TextView)?.text
            println("Screen: activity_unsupported: $message")
            println("Toast: ${ShadowToast.getTextOfLatestToast()}")
            return
        }
        val shadow = shadowOf(webView)
        println("Screen: activity_main (WebView)")
        println("URL: ${shadow.lastLoadedUrl}")
        println("Headers: ${shadow.lastAdditionalHttpHeaders ?: emptyMap<String, String>()}")
    }

    companion object {
        /** Robolectric's default network has no INTERNET capability; this gives it one. */
        fun setOnline(app: android.content.Context) {
            val cm = app.getSystemService(ConnectivityManager::class.java)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
    }
}
