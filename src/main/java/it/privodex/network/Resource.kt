/*
 * State of one repository call: loading, its data, or its exception.
 */
package it.privodex.network

sealed class Resource<out T> {
    data class Success<out T>(val data: T) : Resource<T>()
    data class Failure(val exception: Exception) : Resource<Nothing>()
    object Loading : Resource<Nothing>()
}
