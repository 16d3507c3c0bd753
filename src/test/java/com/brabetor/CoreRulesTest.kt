package com.brabetor

import com.brabetor.core.api.Core
import com.brabetor.core.api.SortOrder
import com.brabetor.core.api.XCodesAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test

/** The store rules the browsing screens rest on, after a sync from the panel. */
class CoreRulesTest : AppTestBase() {

    @Before
    fun sync() {
        Core.initialize(XCodesAdapter.create(serverUrl, "demo", "1234"))
        Core.syncData().blockingAwait()
    }

    @Test
    fun nextAndPreviousStayInTheCategoryAndStopAtItsEnds() {
        assertEquals(102, Core.getNextStream(1, 1)?.streamId)
        assertEquals(102, Core.getPreviousStream(3, 1)?.streamId)
        assertNull(Core.getNextStream(3, 1))
        assertNull(Core.getPreviousStream(1, 1))
        assertNull(Core.getPreviousStream(4, 2))
    }

    @Test
    fun theThreeSortOrders() {
        fun names(order: SortOrder) = Core.getStreamsInCategory(1, order).blockingGet().map { it.name }
        assertEquals(listOf("News One", "weather now", "Kids Zone"), names(SortOrder.DEFAULT))
        assertEquals(listOf("Kids Zone", "News One", "weather now"), names(SortOrder.A_TO_Z))
        assertEquals(listOf("weather now", "News One", "Kids Zone"), names(SortOrder.Z_TO_A))
        assertEquals(listOf("deep Sea"), Core.getSeriesInCategory(6, SortOrder.Z_TO_A).blockingGet().map { it.name })
    }

    @Test
    fun searchIgnoresCaseAndKeepsToItsKind() {
        assertEquals(setOf("Sport Two", "arena Sport"), Core.searchStreams("SPORT").blockingGet().map { it.name }.toSet())
        assertEquals(listOf("the Quiet Lake"), Core.searchMovies("quiet").blockingGet().map { it.name })
        assertEquals(listOf("deep Sea"), Core.searchSeries("SEA").blockingGet().map { it.name })
        assertEquals(0, Core.searchMovies("sport").blockingGet().size)
    }
}
