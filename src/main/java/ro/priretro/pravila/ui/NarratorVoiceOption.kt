/*
 * One voice entry for display, with its selection, installation and deletion flags.
 */
package ro.priretro.pravila.ui

data class NarratorVoiceOption(
    val name: String,
    val label: String,
    val details: String,
    val isSelected: Boolean,
    val isInstalled: Boolean,
    val canDelete: Boolean,
    val requiresDeleteConfirmation: Boolean,
)
