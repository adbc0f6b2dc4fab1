package com.zennelin.tv

/**
 * One page of a category list and the list's page count.
 */
data class CategoryResult(val items: List<Series>, val totalPages: Int)
