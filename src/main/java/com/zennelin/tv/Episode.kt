/*
 * Identifies one episode; the title defaults to a label containing its number.
 */
package com.zennelin.tv

data class Episode(val id: String, val number: Int, val title: String = "第 $number 集")
