/*
 * An IOException subtype with a message, visible only inside this module.
 */
package com.zennelin.tv

import java.io.IOException

internal class RemoteInstanceChangedException(message: String) : IOException(message)
