/*
 * Declares the Retrofit calls the app makes, each as a suspend function whose JSON body the Gson
 * converter turns into the given model. Every annotation holds an absolute URL, which Retrofit
 * uses in place of the client's base URL.
 */
package it.privodex.network

import it.privodex.model.biometry.CheckTokenResponse
import it.privodex.model.responseGetUrl.ResponseGetUrl
import it.privodex.model.subcribe.NewResponseSubscribe
import it.privodex.model.subcribe.SubscribeModel

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface GetData {

    /**
     * A null argument leaves that query parameter out of the URL.
     */
    @GET("https://www.hub-service.example/api/v1/appinfo/")
    suspend fun getUrl(
        @Query("os") os: String?,
        @Query("version") versionName: String?,
        @Query("name") name: String?
    ): ResponseGetUrl

    @POST("https://cloud.apps2push.it/services/v1/recipients/subscribe")
    suspend fun subscribeApps2Push(
        @Body subscribeModel: SubscribeModel
    ): NewResponseSubscribe

    @GET("https://www.hub-service.example/api/v1/checktoken")
    suspend fun checkToken(
        @Query("token") token: String?,
        @Query("username") username: String?
    ): CheckTokenResponse

    @GET("https://www.hub-service.example/api/v1/gettoken")
    suspend fun getBiometricToken(@Query("sessionToken") sessionToken: String?): CheckTokenResponse
}
