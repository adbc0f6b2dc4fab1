/*
 * Launches the app on built-in content and checks that it opens on the recommend catalog once the
 * catalog is filled.
 */
package com.zennelin.tv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun opensOnStandaloneRecommendCatalog() {
        start("")
        // Rows fill in asynchronously, so the looper runs until some appear.
        waitFor { activity.catalog.rows.isNotEmpty() }
        assertEquals(MainActivity.Screen.CATALOG, activity.screen)
        assertEquals("推荐", activity.catalog.name)
        assertTrue(shownTexts(root).contains("为你推荐"))
    }
}
