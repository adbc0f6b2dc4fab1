/*
 * Holds a series's id and title, plus optional display fields that default to empty.
 */
package com.zennelin.tv

data class Series(val id: String, val title: String, val cover: String = "", val description: String = "", val badge: String = "", val tags: String = "", val contentType: String = "")
