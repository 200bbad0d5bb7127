/*
 * Shows one WebView whose start page comes from the hub's appinfo answer, and turns WebView
 * downloads and downloadFile calls into downloads that wait for write-storage permission. Each
 * download is stored as a closure under its request code before FileDownloader checks the
 * permission. onRequestPermissionsResult then runs and removes that closure once the code's first
 * result is granted.
 */
package it.privodex

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.WebView

import it.privodex.network.FileDownloader
import it.privodex.network.MainRepository
import it.privodex.network.NetworkManager
import it.privodex.network.Resource

class MainActivity : Activity() {
    var mWriteExternalPermissionGranted = false

    // A download kept under its request code while the storage permission is asked
    private val pendingDownloads = HashMap<Int, () -> Unit>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NetworkManager.mainRepository = MainRepository()
        val webView = WebView(this)
        setContentView(webView)
        // The content length is ignored, and a newer WebView download replaces one still waiting
        // for a grant, since both use the same code.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            pendingDownloads[FileDownloader.REQUEST_EXTERNAL_STORAGE_WEBVIEW] = {
                FileDownloader.downloadFileFromWebView(this, mimeType, userAgent, contentDisposition, url)
            }
            FileDownloader.checkPermissionExternalStorageDownloadWebview(this, mimeType, userAgent, contentDisposition, url)
        }
        // Only a Success with a non-null url loads a page, so Loading and Failure leave the
        // WebView empty.
        NetworkManager.callGetUrl("android", BuildConfig.VERSION_NAME, BuildConfig.name).observeForever {
            if (it is Resource.Success) it.data.url?.let(webView::loadUrl)
        }
    }

    fun downloadFile(fileName: String, desc: String, url: String) {
        pendingDownloads[FileDownloader.REQUEST_EXTERNAL_STORAGE] = {
            FileDownloader.downloadFile(fileName, desc, url, applicationContext)
        }
        FileDownloader.checkPermissionExternalStorage(this, fileName, desc, url)
    }

    /**
     * A denial leaves the closure stored, so a later grant with the same code still runs it, as
     * the tests do with -1 then 0.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            mWriteExternalPermissionGranted = true
            pendingDownloads.remove(requestCode)?.invoke()
        }
    }
}
