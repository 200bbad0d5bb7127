/*
 * Runs MainActivity and NetworkManager under Robolectric against one MockWebServer, and checks
 * both what they send and how they report the answers. Each test calls start() first, which
 * answers appinfo and runs onCreate. answer() then sets canned replies by path, and lastRequest()
 * reads what the app sent. Results arrive on other threads, so waitFor idles the main looper and
 * polls, observe expects Loading then one result, and volley folds Volley's two callbacks into a
 * value or null.
 */
package it.privodex

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DownloadManager
import android.content.Context
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView

import androidx.lifecycle.LiveData

import com.android.volley.NetworkDispatcher

import it.privodex.model.biometry.CheckTokenResponse
import it.privodex.model.subcribe.NewResponseSubscribe
import it.privodex.model.subcribe.SubscribeModel
import it.privodex.network.NetworkManager
import it.privodex.network.Resource

import java.io.File
import java.net.ProxySelector
import java.net.URI
import java.security.KeyStore
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

import okhttp3.mockwebserver.*
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith

import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest
import org.robolectric.shadows.ShadowToast

import retrofit2.HttpException

/** A MockWebServer plays the hub and the push service: the proxy for every host, then TLS with their names. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val server = MockWebServer()
    /**
     * Canned answers keyed by path without the query, and dispatch gives 404 for any other path.
     */
    private val answers = HashMap<String, MockResponse>()
    private val proxySelector = ProxySelector.getDefault()

    @Before
    fun setUp() {
        // With the tunnel flag the server first takes a proxy CONNECT, then speaks TLS with the
        // certificate that names both hosts.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        server.dispatcher = object : Dispatcher() {
            // A CONNECT gets an empty 200, and other requests match on their path before '?', so
            // an appinfo request with its query still finds the appinfo answer.
            override fun dispatch(request: RecordedRequest) = if (request.method == "CONNECT") MockResponse()
                else answers[request.path!!.substringBefore('?')] ?: MockResponse().setResponseCode(404)

            // MockWebServer reads this policy while tunnelling, so the connection switches to TLS
            // right after the CONNECT is answered.
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        }
        // Every URI, whatever its host, is sent through the server, so clients that use the
        // default selector reach no real host.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(server.toProxyAddress())
            override fun connectFailed(uri: URI?, address: java.net.SocketAddress?, e: java.io.IOException?) = Unit
        })
    }

    @After
    fun tearDown() {
        ProxySelector.setDefault(proxySelector)
        server.shutdown()
    }

    private fun answer(path: String, body: String, code: Int = 200) {
        answers[path] = MockResponse().setResponseCode(code).setBody(body)
    }

    /**
     * takeRequest with a zero timeout gives null once nothing is queued, which ends the sequence,
     * and drained requests are gone for later calls.
     */
    private fun lastRequest() = generateSequence { server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }
        .last { it.method != "CONNECT" }

    /**
     * Up to 200 rounds of idling the main looper, which delivers posted results such as LiveData
     * values, and sleeping 50 ms, about 10 seconds before failing.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun <T> observe(liveData: LiveData<Resource<T>>): Resource<T> {
        val values = ArrayList<Resource<T>>()
        liveData.observeForever { values.add(it) }
        waitFor { values.size == 2 }
        assertEquals(Resource.Loading, values.first())
        return values.last()
    }

    private fun webView(activity: MainActivity) = shadowOf(shadowOf(activity).contentView as WebView)

    /**
     * The appinfo answer is set before setupActivity, because onCreate sends that request at once.
     */
    private fun start(): MainActivity {
        answer("/api/v1/appinfo/", """{"url":"https://page.example/home"}""")
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        waitFor { webView(activity).lastLoadedUrl != null }
        return activity
    }

    @Test
    fun startOpensThePageThatTheHubNames() {
        assertEquals("https://page.example/home", webView(start()).lastLoadedUrl)
        val request = lastRequest()
        // The query carries os, version and name in that order, and version and name are the
        // BuildConfig values MainActivity passes.
        assertEquals("/api/v1/appinfo/?os=android&version=1.0.0&name=winhub", request.path)
        // The :authority pseudo-header exists only in HTTP/2 requests, so this call went over
        // HTTP/2 inside the tunnel.
        assertEquals("www.hub-service.example", request.getHeader(":authority"))
        assertEquals("application/json", request.getHeader("Content-Type"))
        assertEquals("Api-key YOUR_API_KEY", request.getHeader("Authorization"))
    }

    /**
     * Starts a download twice: without the permission, which is asked with requestCode, denied, then
     * granted; then with it. Each time, the request that reaches the DownloadManager of context is checked.
     */
    private fun download(activity: MainActivity, requestCode: Int, context: Context, start: () -> Unit, check: (ShadowRequest) -> Unit) {
        // The DownloadManager of the context each path is expected to use: the activity for
        // WebView downloads and the application context, which downloadFile passes on, for named
        // ones.
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        repeat(2) {
            start()
            if (it == 0) {
                val asked = shadowOf(activity).lastRequestedPermission
                assertEquals(requestCode to listOf(WRITE_EXTERNAL_STORAGE), asked.requestCode to asked.requestedPermissions.toList())
                // -1 is PERMISSION_DENIED, so no download may start, but the closure stays stored
                // for the grant that follows.
                activity.onRequestPermissionsResult(requestCode, asked.requestedPermissions, intArrayOf(-1))
                assertEquals(0, downloads.requestCount)
                // 0 is PERMISSION_GRANTED, which runs the stored download, and Robolectric learns
                // of the grant only afterwards, so the second pass finds the permission held.
                activity.onRequestPermissionsResult(requestCode, asked.requestedPermissions, intArrayOf(0))
                shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
            }
            // Pass 0 checks the request started by the grant and pass 1 the one started with the
            // permission already held.
            check(shadowOf(downloads.getRequest(it.toLong())))
        }
    }

    @Test
    fun webViewDownload() {
        val activity = start()
        val url = "https://page.example/f/report.pdf"
        CookieManager.getInstance().setCookie(url, "session=s1")
        // The content disposition is empty, so the expected title is the last URL segment, and the
        // length 9 plays no part.
        download(activity, 2, activity, { webView(activity).downloadListener.onDownloadStart(url, "Agent/1", "", "application/pdf", 9) }) {
            assertEquals("report.pdf", it.title)
            assertEquals(listOf("cookie" to "session=s1", "User-Agent" to "Agent/1"), it.requestHeaders.map { it.first to it.second })
            assertTrue(it.destination.path!!.endsWith("/Download/report.pdf"))
            assertEquals("Downloading File", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun namedDownload() {
        val activity = start()
        download(activity, 1, activity.applicationContext, { activity.downloadFile("bill.pdf", "May", "https://page.example/bill") }) {
            assertEquals(listOf("bill.pdf", "May", "https://page.example/bill"), listOf(it.title, it.description, it.uri.toString()))
            assertTrue(it.destination.path!!.endsWith("/Download/bill.pdf"))
        }
    }

    /** Runs a Volley call of NetworkManager: the parsed answer, or null when it reported the error. */
    private fun volley(call: ((CheckTokenResponse) -> Unit, () -> Unit) -> Unit): CheckTokenResponse? {
        // Any? lets Unit mark the error callback apart from null, which still means no callback
        // yet, and as? then maps Unit to null.
        var result: Any? = null
        call({ result = it }, { result = Unit })
        waitFor { result != null }
        return result as? CheckTokenResponse
    }

    /** The network threads of every Volley queue started so far, which no call stops. */
    private fun volleyThreads() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }

    @Test
    fun checkTokenThroughVolleyAndRetrofit() {
        val context = start()
        answer("/api/v1/checktoken", """{"token":"s2"}""")
        // The username has +, space, & and @, which the Volley query must encode as %2B, %20, %26
        // and %40, with username before token.
        assertEquals(CheckTokenResponse("s2"), volley { ok, error -> NetworkManager.checkToken(context, "t1", "al+1 &b@mail.example", ok, error) })
        assertEquals("/api/v1/checktoken?username=al%2B1%20%26b%40mail.example&token=t1", lastRequest().path)
        val logged = ArrayList<String>()
        // Attached after the Volley call, so only records OkHttp logs during the Retrofit call
        // below are collected, and none are expected.
        okHttpLog.addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged.add(record.message) }
            override fun flush() = Unit
            override fun close() = Unit
        })
        assertEquals(Resource.Success(CheckTokenResponse("s2")), observe(NetworkManager.callCheckToken("t1", "al")))
        assertEquals("/api/v1/checktoken?token=t1&username=al", lastRequest().path)
        assertEquals(listOf<String>(), logged)
        answer("/api/v1/checktoken", "", 401)
        // A 401 with an empty body reaches the error callback, so volley gives null.
        assertEquals(null, volley { ok, error -> NetworkManager.checkToken(context, "t1", "al", ok, error) })
        // Volley's default queue has four network threads, so four means all Volley calls so far
        // share one queue.
        assertEquals(4, volleyThreads())
    }

    @Test
    fun getBiometricTokenThroughVolleyAndRetrofit() {
        val context = start()
        answer("/api/v1/gettoken", """{"token":"t9"}""")
        assertEquals(CheckTokenResponse("t9"), volley { ok, error -> NetworkManager.getBiometricToken(context, "s1", ok, error) })
        assertEquals(Resource.Success(CheckTokenResponse("t9")), observe(NetworkManager.callGetBiometricToken("s1")))
        assertEquals("/api/v1/gettoken?sessionToken=s1", lastRequest().path)
        answer("/api/v1/gettoken", "", 500)
        assertEquals(null, volley { ok, error -> NetworkManager.getBiometricToken(context, "s1", ok, error) })
        assertEquals(4, volleyThreads())
    }

    @Test
    fun callSubscribeApps2PushSendsTheModel() {
        start()
        answer("/services/v1/recipients/subscribe", """{"id":"r7"}""")
        assertEquals(Resource.Success(NewResponseSubscribe("r7")),
            observe(NetworkManager.callSubscribeApps2Push(SubscribeModel(BuildConfig.key, "device-1"))))
        val request = lastRequest()
        assertEquals("cloud.apps2push.it", request.getHeader(":authority"))
        assertEquals("""{"key":"YOUR_PUSH_SERVICE_KEY","token":"device-1"}""", request.body.readUtf8())
    }

    @Test
    fun callGetUrlPassesTheFailureOn() {
        start()
        answer("/api/v1/appinfo/", "", 500)
        val failure = observe(NetworkManager.callGetUrl("android", "1.0.0", "winhub")) as Resource.Failure
        // Retrofit reports the 500 as an HttpException, which Failure carries unchanged.
        assertEquals(500, (failure.exception as HttpException).code())
    }

    companion object {
        /**
         * Held in a static field because java.util.logging keeps loggers only weakly, so the
         * handler a test adds could otherwise be lost with the logger.
         */
        private val okHttpLog = Logger.getLogger("okhttp3.OkHttpClient")
        /**
         * One certificate names both hosts, so the single server passes hostname checks for
         * either.
         */
        private val certificate = HeldCertificate.Builder()
            .addSubjectAlternativeName("www.hub-service.example").addSubjectAlternativeName("cloud.apps2push.it").build()

        init {
            // The trust store of Volley and OkHttp
            val trustStore = File.createTempFile("trust", ".p12")
            KeyStore.getInstance("PKCS12").apply {
                // A null stream makes an empty store, and a KeyStore must be loaded before entries
                // can be set.
                load(null)
                setCertificateEntry("hub", certificate.certificate)
                trustStore.outputStream().use { store(it, "secret".toCharArray()) }
            }
            // The default trust manager reads these properties when first built, so they are set
            // as the class initializes, before any test connects.
            System.setProperty("javax.net.ssl.trustStore", trustStore.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "secret")
        }
    }
}
