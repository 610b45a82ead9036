/*
 * Tests ContentTable's in-memory table list without Android. populateFromSources replaces
 * ContentTable.entries, and the After call restores the fallback so each test starts from the same
 * list.
 */
package ro.priretro.pravila.data

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class ContentTableTest {
    @After
    fun reset() = ContentTable.resetToFallback()

    @Test
    fun populateFromSourcesKeepsValidSourcesInIdOrderAndNeverEmpties() {
        // Id 2, with a hyphen in its table name, and id 4, with a blank display name, are dropped.
        // The rest sort by id whatever the input order.
        ContentTable.populateFromSources(
            listOf(
                Source(3, "Acatiste", "acatiste", isGrouped = true),
                Source(1, "Psaltirea", "psaltirea"),
                Source(2, "Rele", "psalmi-noi"),
                Source(4, " ", "goala"),
            ),
        )
        assertEquals(listOf("psaltirea", "acatiste"), ContentTable.entries.map { it.tableName })
        assertEquals("Caută în Acatiste", ContentTable.entries[1].searchHint)
        assertEquals("acatiste", ContentTable.entries[1].emptyListName)
        assertEquals(true, ContentTable.entries[1].isGrouped)

        // A list with no valid source, here only 2psalmi, falls back to Psaltirea alone rather
        // than an empty list.
        ContentTable.populateFromSources(listOf(Source(1, "Rele", "2psalmi")))
        assertEquals(listOf(ContentTable.Psaltirea), ContentTable.entries)
    }

    @Test
    fun fromStorageNameMatchesAnyNameAndFallsBackToTheFirstTable() {
        ContentTable.populateFromSources(listOf(Source(1, "Psaltirea", "psaltirea"), Source(2, "Rugăciuni", "rugaciuni")))
        // Lookup trims the name and ignores its case. An unknown or null name gives the first
        // entry.
        assertEquals("rugaciuni", ContentTable.fromStorageName(" RUGĂCIUNI ").tableName)
        assertEquals("psaltirea", ContentTable.fromStorageName("necunoscut").tableName)
        assertEquals("psaltirea", ContentTable.fromStorageName(null).tableName)
        // fromRemoteTableName matches the table name regardless of case, but returns null for an
        // unknown name instead of falling back.
        assertEquals("rugaciuni", ContentTable.fromRemoteTableName("Rugaciuni")?.tableName)
        assertEquals(null, ContentTable.fromRemoteTableName("altceva"))
    }
}
