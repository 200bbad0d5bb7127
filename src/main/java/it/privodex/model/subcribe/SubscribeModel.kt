package it.privodex.model.subcribe

/** The push service key (BuildConfig.key) and the device's push token. */
data class SubscribeModel(val key: String?, val token: String?)
