/*
 * Fetches token data from the backend in two ways: callback methods that send Volley GET requests
 * through one shared queue, and LiveData methods that forward results from mainRepository. The
 * Volley path URL-encodes the query values and parses the body with Gson. It then calls the
 * success callback with the parsed body, or the failure callback on a Volley error. The LiveData
 * path needs mainRepository set before any call* method runs, because the property is lateinit and
 * reading it unset throws.
 */
package it.privodex.network

import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.map

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import com.google.gson.Gson

import it.privodex.model.biometry.CheckTokenResponse
import it.privodex.model.responseGetUrl.ResponseGetUrl
import it.privodex.model.subcribe.NewResponseSubscribe
import it.privodex.model.subcribe.SubscribeModel

import kotlinx.coroutines.Dispatchers

object NetworkManager {
    lateinit var mainRepository: MainRepository

    /** The one Volley queue, started on the first call with the application context and kept for the app's life. */
    private var requestQueue: RequestQueue? = null

    /**
     * Returns the cached queue; a new one is built and stored only while the field is null, so
     * later calls reuse it.
     */
    private fun requestQueue(context: Context) =
        requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }

    fun checkToken(context: Context, token: String?, username: String?,
                   actionSuccessfull: (CheckTokenResponse) -> Unit,
                   actionNotSuccessfull: () -> Unit) {
        val requestQueue = requestQueue(context)
        val name = "mainapp"
        // With name fixed to "mainapp", which holds no "partner", the second URL is the one built;
        // Uri.encode keeps characters such as & or = in a value from splitting the query.
        val url = if (name.contains("partner")) {
            "https://mobile.qa01.partner-site.example/Account/LoginBiometric?username=${Uri.encode(username)}&token=${Uri.encode(token)}"
        } else {
            "https://www.hub-service.example/api/v1/checktoken?username=${Uri.encode(username)}&token=${Uri.encode(token)}"
        }
        // Query parameters carry the token, so only the endpoint is logged
        Log.e("URL", "---> ${url.substringBefore('?')}")
        // Volley delivers both listeners on the main thread, so the callbacks may touch UI; any
        // error reaches actionNotSuccessfull with no details passed along.
        val checkTokenRequest = StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->
                    actionSuccessfull(Gson().fromJson(response, CheckTokenResponse::class.java))
                },
                Response.ErrorListener { actionNotSuccessfull() })
        // Raises the first attempt's timeout to 20000 ms, about 20 seconds, while the retry count
        // and backoff keep Volley's defaults.
        checkTokenRequest.retryPolicy = DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        requestQueue.add(checkTokenRequest)
    }

    fun getBiometricToken(context: Context, sessionToken: String?,
                          actionSuccessfull: (CheckTokenResponse) -> Unit,
                          actionNotSuccessfull: () -> Unit) {
        val requestQueue = requestQueue(context)
        val name = "mainapp"
        // Same URL choice and encoding as in checkToken, with the session token as the only
        // parameter.
        val url = if (name.contains("partner")) {
            "https://mobile.qa01.partner-site.example/Account/CreateBiometricToken?sessionToken=${Uri.encode(sessionToken)}"
        } else {
            "https://www.hub-service.example/api/v1/gettoken?sessionToken=${Uri.encode(sessionToken)}"
        }
        // Query parameters carry the session token, so only the endpoint is logged
        Log.e("URL", "---> ${url.substringBefore('?')}")
        val getBiometricTokenRequest = StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response ->
                    actionSuccessfull(Gson().fromJson(response, CheckTokenResponse::class.java))
                },
                Response.ErrorListener { actionNotSuccessfull() })
        getBiometricTokenRequest.retryPolicy = DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        requestQueue.add(getBiometricTokenRequest)
    }

    /**Live Data Implementations*/

    /**Dispatchers.IO is for loading data from internet*/
    fun callGetUrl(os: String?, version: String?, name: String?): LiveData<Resource<ResponseGetUrl>> = liveData(Dispatchers.IO) {
        // liveData starts this block on the IO dispatcher once the result gains an active
        // observer, and emitSource then forwards every value of the repository's LiveData.
        emitSource(mainRepository.getUrl(os, version, name).map {
            // Each case is rebuilt as the same kind of Resource; any other subtype falls to else
            // and reaches observers as a Failure holding an Exception with no message.
            when (it) {
                is Resource.Failure -> {
                    Resource.Failure(it.exception)
                }
                is Resource.Loading -> {
                    Resource.Loading
                }
                is Resource.Success -> {
                    Resource.Success(it.data)
                }
                else -> Resource.Failure(Exception())
            }
        })
    }

    fun callSubscribeApps2Push(subscribeModel: SubscribeModel): LiveData<Resource<NewResponseSubscribe>> = liveData(Dispatchers.IO) {
        // Same forwarding and case mapping as callGetUrl, here for the subscribe result.
        emitSource(mainRepository.subscribeApps2Push(subscribeModel).map {
            when (it) {
                is Resource.Failure -> {
                    Resource.Failure(it.exception)
                }
                is Resource.Loading -> {
                    Resource.Loading
                }
                is Resource.Success -> {
                    Resource.Success(it.data)
                }
                else -> Resource.Failure(Exception())
            }
        })
    }

    fun callCheckToken(token: String?, username: String?): LiveData<Resource<CheckTokenResponse>> = liveData(Dispatchers.IO) {
        // Same mapping as above, written one line per case.
        emitSource(mainRepository.checkToken(token, username).map {
            when (it) {
                is Resource.Failure -> Resource.Failure(it.exception)
                is Resource.Loading -> Resource.Loading
                is Resource.Success -> Resource.Success(it.data)
                else -> Resource.Failure(Exception())
            }
        })
    }

    fun callGetBiometricToken(sessionToken: String?): LiveData<Resource<CheckTokenResponse>> = liveData(Dispatchers.IO) {
        emitSource(mainRepository.getBiometricToken(sessionToken).map {
            when (it) {
                is Resource.Failure -> Resource.Failure(it.exception)
                is Resource.Loading -> Resource.Loading
                is Resource.Success -> Resource.Success(it.data)
                else -> Resource.Failure(Exception())
            }
        })
    }
}
