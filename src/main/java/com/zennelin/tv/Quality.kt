/*
 * Holds a quality option's key, label, numeric level and optional codec.
 */
package com.zennelin.tv

data class Quality(val key: String, val label: String, val qualityNum: Int, val codec: String = "")
