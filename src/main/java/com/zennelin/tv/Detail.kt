/*
 * Pairs a series with its list of episodes.
 */
package com.zennelin.tv

data class Detail(val series: Series, val episodes: List<Episode>)
