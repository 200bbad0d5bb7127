package it.privodex.model.subcribe

/** The id the push service gives the recipient. */
data class NewResponseSubscribe(val id: String?)
