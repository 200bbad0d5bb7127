/*
 * Parsed token of the hub's gettoken and checktoken answers.
 */
package it.privodex.model.biometry

data class CheckTokenResponse(val token: String?)
