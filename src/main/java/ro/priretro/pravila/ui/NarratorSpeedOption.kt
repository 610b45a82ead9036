/*
 * One speed choice for display: its rate, formatted label and whether it is saved.
 */
package ro.priretro.pravila.ui

data class NarratorSpeedOption(
    val rate: Float,
    val label: String,
    val isSelected: Boolean,
)
