package it.privodex.model.responseGetUrl

/** The page the app opens. */
data class ResponseGetUrl(val url: String?)
