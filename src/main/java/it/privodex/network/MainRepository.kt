/*
 * Wraps each GetData call of RetrofitClientInstance.apiService in a LiveData whose block runs on
 * the IO dispatcher, so callers observe a Resource instead of calling a suspend function.
 */
package it.privodex.network

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData

import it.privodex.model.subcribe.SubscribeModel

import kotlinx.coroutines.Dispatchers

class MainRepository {
    /** Emits Loading, then Success with the response of the GetData call or Failure with its exception. */
    private fun <T> load(call: suspend GetData.() -> T): LiveData<Resource<T>> = liveData(Dispatchers.IO) {
        emit(Resource.Loading)
        try {
            emit(Resource.Success(RetrofitClientInstance.apiService.call()))
        } catch (exception: Exception) {
            emit(Resource.Failure(exception))
        }
    }

    /**
     * The liveData builder starts its block only when an observer becomes active, and each call
     * here makes a new LiveData and so a new request.
     */
    fun getUrl(os: String?, version: String?, name: String?) = load { getUrl(os, version, name) }

    fun subscribeApps2Push(subscribeModel: SubscribeModel) = load { subscribeApps2Push(subscribeModel) }

    fun checkToken(token: String?, username: String?) = load { checkToken(token, username) }

    fun getBiometricToken(sessionToken: String?) = load { getBiometricToken(sessionToken) }
}
