/*
 * An IOException carrying a message and an optional cause, so I/O error handlers also catch it.
 */
package com.zennelin.tv

import java.io.IOException

class TvApiException(message: String, cause: Throwable? = null) : IOException(message, cause)
