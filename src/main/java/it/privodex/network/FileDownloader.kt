/*
 * Starts file downloads through the system DownloadManager, either for a known file name or for a
 * download handed over by a WebView. Each check method looks up the write-storage permission
 * first. When it is granted, the method sets the MainActivity flag and enqueues the download at
 * once. Otherwise it asks for the permission under its own request code and returns, leaving any
 * retry to the activity's permission callback. The two download methods build a request, place the
 * file in the public Downloads folder and hand it to the system service, which then runs the
 * transfer.
 */
package it.privodex.network

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import it.privodex.MainActivity

object FileDownloader {
    /**
     * Request codes 1 and 2 tell the permission callback which flow asked, the plain download or
     * the WebView one; code outside this object can read them but only this object can set them.
     */
    var REQUEST_EXTERNAL_STORAGE = 1
        private set
    var REQUEST_EXTERNAL_STORAGE_WEBVIEW = 2
        private set

    fun checkPermissionExternalStorage(activity: Activity, fileName: String, desc: String, url: String) {
        val permissionCheck = ContextCompat.checkSelfPermission(activity.applicationContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The cast requires activity to be a MainActivity, otherwise a ClassCastException is
        // thrown before anything downloads.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            (activity as MainActivity).mWriteExternalPermissionGranted = true
            downloadFile(fileName, desc, url, activity.applicationContext) //Download File
        }else {
            //Invoke the permission request the result will be received in onRequestPermissionResult()
            ActivityCompat.requestPermissions(activity,arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_EXTERNAL_STORAGE
            )
        }
    }

    fun checkPermissionExternalStorageDownloadWebview(activity: Activity, mimeType: String,
                                                      userAgent: String, contentDisposition: String, url: String) {
        val permissionCheck = ContextCompat.checkSelfPermission(activity.applicationContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            (activity as MainActivity).mWriteExternalPermissionGranted = true
            downloadFileFromWebView(activity, mimeType, userAgent, contentDisposition, url)
        } else {
            //Invoke the permission request the result will be received in onRequestPermissionResult()
            ActivityCompat.requestPermissions(activity,arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_EXTERNAL_STORAGE_WEBVIEW
            )
        }
    }

    fun downloadFileFromWebView(activity: Activity, mimeType: String, userAgent: String,
                                contentDisposition: String, url: String) {
        val request = DownloadManager.Request(Uri.parse(url)) // Download Manager
        request.run {
            setMimeType(mimeType)
            // Passing the WebView's cookies for this URL lets the download reuse the page's
            // session.
            addRequestHeader("cookie", CookieManager.getInstance().getCookie(url)) // Cookie
            addRequestHeader("User-Agent", userAgent) // User Agent
            setDescription("Downloading file...") // Description
            // guessFileName draws the name from the Content-Disposition header, the URL and the
            // MIME type; it runs again below with the same inputs, so the title and the saved file
            // share one name.
            setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType)) // File name
            allowScanningByMediaScanner() // Scan File
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url,
                    contentDisposition, mimeType)) //Downloads Folder
        }
        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dm.enqueue(request) // Download Request
        Toast.makeText(activity.applicationContext, "Downloading File", Toast.LENGTH_LONG).show()
    }

    fun downloadFile(fileName: String, desc: String, url: String, context: Context) {
        // Each setter returns the Request itself, so run yields the configured request as its last
        // value.
        val request = DownloadManager.Request(Uri.parse(url)).run {
            // The flags are ORed so Wi-Fi or mobile data may carry the download, while roaming is
            // refused below.
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            setTitle(fileName)
            setDescription(desc)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setAllowedOverMetered(true)
            setAllowedOverRoaming(false)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        }
        val dmService = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        dmService.enqueue(request)
    }
}
