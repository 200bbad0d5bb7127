// Stand-in for Android, the app's host: launches the real MainActivity under Robolectric and prints
// the url that its WebView opens. stubs/start runs it against the stand-in servers; `mvn test` does not.
package it.privodex

import android.os.Looper
import android.webkit.WebView

import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val webView = shadowOf(shadowOf(Robolectric.setupActivity(MainActivity::class.java)).contentView as WebView)
        repeat(600) {
            if (webView.lastLoadedUrl == null) {
                Thread.sleep(100)
                // Robolectric, unlike a device, runs posted main-looper work only when idled here.
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        println("MainActivity opened ${webView.lastLoadedUrl}")
    }
}
