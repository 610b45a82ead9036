/*
 * Describes a named source with its table name and a grouping flag.
 */
package ro.priretro.pravila.data

data class Source(
    val id: Int, 
    val name: String, 
    val tableName: String, 
    val isGrouped: Boolean = false
)
