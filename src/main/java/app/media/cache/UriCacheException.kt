/*
 * Exception for cache failures whose message is prefixed with "Uri cache: " by formatErrorMessage.
 */
package app.media.cache

import expo.modules.kotlin.exception.CodedException

class UriCacheException(message: String, cause: Throwable? = null) :
    CodedException(formatErrorMessage(message), cause)

internal fun formatErrorMessage(message: String): String = "Uri cache: $message"
