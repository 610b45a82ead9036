/*
 * Hosts the app's Compose screen and runs the content-update flow around it. Remembered state
 * inside setContent holds a reload key, the pending update and two busy flags. Bumping the reload
 * key rebuilds the repository and the keyed view model, so the screen reads the newly installed
 * database. The first update check runs silently once the first-run tutorial is hidden, and the
 * screen can start later checks by hand. A found update opens a dialog that downloads and installs
 * it, and a side effect keeps the system bars in line with the reader settings after each
 * composition.
 */
package ro.priretro.pravila

import android.graphics.Color
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import ro.priretro.pravila.data.AvailableContentUpdate
import ro.priretro.pravila.data.DatabaseUpdateManager
import ro.priretro.pravila.ui.PravilaScreen
import ro.priretro.pravila.ui.PravilaViewModel
import ro.priretro.pravila.ui.PravilaViewModelFactory
import ro.priretro.pravila.ui.ReaderThemeMode
import ro.priretro.pravila.ui.theme.PravilaTheme

/**
 * This preferences file name is paired with FirstRunTutorialSeenKey below for the first-run
 * tutorial state.
 */
internal const val FirstRunTutorialPrefsName = "pravila_first_run_tutorial"

internal const val FirstRunTutorialSeenKey = "seen"

/**
 * No activity fields are kept. All update and UI state lives in remembered Compose state created
 * in onCreate.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This first call applies default bar styles. The SideEffect below calls enableEdgeToEdge
        // again with theme-specific styles once settings are known.
        enableEdgeToEdge()

        // The cast requires PravilaApp to be the registered application class; otherwise it throws
        // ClassCastException.
        val app = application as PravilaApp
        // One manager serves both the check coroutine and the install coroutine started from the
        // dialog.
        val updateManager = DatabaseUpdateManager(applicationContext)

        setContent {
            // Bumping this key recreates the repository and the view model after an update.
            var databaseReloadKey by remember { mutableStateOf(0) }
            // Non-null while an update is pending. The dialog below shows only when this is set
            // and the tutorial is hidden.
            var availableUpdate by remember { mutableStateOf<AvailableContentUpdate?>(null) }
            // While either busy flag is set, checkForUpdates returns early. installingUpdate also
            // disables both dialog buttons and blocks dismissal.
            var checkingForUpdates by remember { mutableStateOf(false) }
            var installingUpdate by remember { mutableStateOf(false) }
            // Starts true, so no automatic check runs until PravilaScreen reports the tutorial
            // hidden through onFirstRunTutorialVisibilityChange.
            var firstRunTutorialVisible by remember { mutableStateOf(true) }
            // Keyed on databaseReloadKey. Key 0 builds the first repository, and after a
            // successful install the key becomes 1, so a fresh repository is created over the
            // replaced database.
            val repository = remember(databaseReloadKey) { app.createRepository() }
            // The key string follows the reload key (pravila-0, pravila-1, ...), so the view model
            // store creates a new view model bound to the new repository instead of returning the
            // cached one.
            val viewModel: PravilaViewModel = viewModel(
                key = "pravila-$databaseReloadKey",
                factory = PravilaViewModelFactory(repository, applicationContext)
            )
            // Reader settings drive both the theme and the system-bar side effect below.
            val readerSettings by viewModel.readerSettings.collectAsState()

            // A manual check (showNoUpdateMessage true) reports each outcome by toast, while the
            // automatic check reports nothing.
            fun checkForUpdates(showNoUpdateMessage: Boolean) {
                // Drops overlapping requests, e.g. a manual tap while the automatic check is still
                // running, or any check during an install.
                if (checkingForUpdates || installingUpdate) return

                // The flag is set before launching, so a second call in the same frame already
                // sees the check as busy.
                checkingForUpdates = true
                // Runs in the activity's lifecycleScope rather than a composition scope, so a
                // check outlives recomposition and stops only when the activity is destroyed.
                lifecycleScope.launch {
                    // runCatching routes any exception from the check to onFailure. A null result
                    // is treated as "no update".
                    runCatching {
                        updateManager.checkForUpdate()
                    }
                        .onSuccess { update ->
                            availableUpdate = update
                            // Any result replaces the pending update, and null clears it. Only a
                            // manual check shows the already-up-to-date toast.
                            if (update == null && showNoUpdateMessage) {
                                Toast.makeText(
                                    this@MainActivity,
                                    "Conținutul este deja la zi.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                        .onFailure {
                            // A failed automatic check is silent and leaves any earlier pending
                            // update in place.
                            if (showNoUpdateMessage) {
                                Toast.makeText(
                                    this@MainActivity,
                                    "Verificarea actualizărilor a eșuat.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    // Cleared after either outcome, so the next check is allowed.
                    checkingForUpdates = false
                }
            }

            // Re-runs each time the tutorial flag changes. The initial true value does nothing,
            // and every switch to false starts a silent check.
            LaunchedEffect(firstRunTutorialVisible) {
                if (!firstRunTutorialVisible) {
                    checkForUpdates(showNoUpdateMessage = false)
                }
            }

            // SideEffect runs after every successful composition, so bar styling is re-applied
            // when themeMode or fullScreen changes and also on unrelated recompositions.
            SideEffect {
                val insetsController = WindowInsetsControllerCompat(window, window.decorView)
                val nightModeStatusBarColor = Color.rgb(6, 8, 13)
                val blueModeBarColor = Color.rgb(10, 20, 33)
                val lightModeStatusBarColor = Color.WHITE
                // Only the navigation bar gets a theme-specific scrim: dark styles for Noapte and
                // Implicit, and a light style with white in both scrim slots for Zi.
                val systemBarStyle = when (readerSettings.themeMode) {
                    ReaderThemeMode.Noapte -> {
                        SystemBarStyle.dark(
                            scrim = nightModeStatusBarColor
                        )
                    }

                    ReaderThemeMode.Implicit -> {
                        SystemBarStyle.dark(
                            scrim = blueModeBarColor
                        )
                    }

                    ReaderThemeMode.Zi -> {
                        SystemBarStyle.light(
                            scrim = lightModeStatusBarColor,
                            darkScrim = lightModeStatusBarColor
                        )
                    }
                }

                // The status bar stays transparent in every mode, and only the navigation bar
                // style varies with the theme.
                enableEdgeToEdge(
                    statusBarStyle = SystemBarStyle.auto(
                        lightScrim = Color.TRANSPARENT,
                        darkScrim = Color.TRANSPARENT
                    ),
                    navigationBarStyle = systemBarStyle
                )

                // Full screen hides only the status bar; the navigation bar stays visible.
                if (readerSettings.fullScreen) {
                    insetsController.hide(WindowInsetsCompat.Type.statusBars())
                } else {
                    insetsController.show(WindowInsetsCompat.Type.statusBars())
                }

                // A light appearance means dark icons, which the white Zi bars need. Both bars
                // share the same flag.
                val useDarkStatusBarIcons = readerSettings.themeMode == ReaderThemeMode.Zi
                insetsController.isAppearanceLightStatusBars = useDarkStatusBarIcons
                insetsController.isAppearanceLightNavigationBars = useDarkStatusBarIcons
            }

            PravilaTheme(readerSettings.themeMode) {
                PravilaScreen(
                    viewModel = viewModel,
                    isCheckingForUpdates = checkingForUpdates,
                    onCheckUpdates = {
                        if (!firstRunTutorialVisible) {
                            // Manual checks are ignored while the tutorial is visible, just as the
                            // automatic check waits for it.
                            checkForUpdates(showNoUpdateMessage = true)
                        }
                    },
                    onFirstRunTutorialVisibilityChange = { firstRunTutorialVisible = it }
                )

                // The dialog is held back during the tutorial. An update found earlier appears
                // once the tutorial closes, since availableUpdate keeps it.
                if (!firstRunTutorialVisible) {
                    // showUpdateDetails is remembered per update, so a different update starts
                    // with its details collapsed.
                    availableUpdate?.let { update ->
                        var showUpdateDetails by remember(update) { mutableStateOf(false) }

                        AlertDialog(
                            onDismissRequest = {
                                if (!installingUpdate) {
                                    // Back presses and outside taps are ignored during an install.
                                    // Otherwise they drop the pending update until a later check
                                    // finds it again.
                                    availableUpdate = null
                                }
                            },
                            confirmButton = {
                                Button(
                                    onClick = {
                                        installingUpdate = true

                                        lifecycleScope.launch {
                                            // installingUpdate was set synchronously before this
                                            // launch, which disables both buttons until the
                                            // coroutine finishes.
                                            runCatching {
                                                updateManager.downloadAndInstall(update)
                                            }
                                                .onSuccess {
                                                    installingUpdate = false
                                                    availableUpdate = null
                                                    // Incrementing the key, e.g. from 0 to 1, recomposes
                                                    // with a new repository and a view model keyed
                                                    // pravila-1 over the replaced content.
                                                    databaseReloadKey += 1

                                                    Toast.makeText(
                                                        this@MainActivity,
                                                        "Conținutul a fost actualizat.",
                                                        Toast.LENGTH_LONG
                                                    ).show()
                                                }
                                                .onFailure {
                                                    // On failure the pending update is also dropped, so
                                                    // the dialog closes and the offer returns only after
                                                    // another check.
                                                    installingUpdate = false
                                                    availableUpdate = null
                                                    Toast.makeText(
                                                        this@MainActivity,
                                                        "Actualizarea conținutului a eșuat.",
                                                        Toast.LENGTH_LONG
                                                    ).show()
                                                }
                                        }
                                    },
                                    enabled = !installingUpdate
                                ) {
                                    Text("Da")
                                }
                            },
                            dismissButton = {
                                TextButton(
                                    onClick = {
                                        availableUpdate = null
                                    },
                                    enabled = !installingUpdate
                                ) {
                                    Text("Nu")
                                }
                            },
                            title = {
                                Text("Actualizare disponibilă")
                            },
                            text = {
                                Column {
                                    // During an install the body shows a progress line instead of
                                    // the summary, and the details toggle is hidden.
                                    val updatedContentText = when {
                                        installingUpdate -> {
                                            "Se descarcă și se aplică actualizarea de conținut..."
                                        }

                                        else -> {
                                            // With both parts present the summary reads "baza de
                                            // date și file noi de conținut". A jsonCount of 1
                                            // switches to the singular phrase.
                                            val updateTypes = mutableListOf<String>()
                                            if (update.hasDatabaseUpdate) updateTypes += "baza de date"
                                            if (update.hasJsonUpdate) {
                                                updateTypes += if (update.jsonCount > 1) {
                                                    "file noi de conținut"
                                                } else {
                                                    "o nouă filă de conținut"
                                                }
                                            }

                                            val updateList = updateTypes.joinToString(" și ")
                                            buildString {
                                                append("A fost găsită o actualizare pentru $updateList.")
                                                // The size line is left out for zero sizes, so
                                                // formatBytes's unknown-size text is never shown
                                                // here.
                                                if (update.updateSizeBytes > 0) {
                                                    append("\n\nDimensiune actualizare: ")
                                                    append(update.formattedUpdateSize)
                                                }
                                                append("\n\nVrei să actualizezi conținutul aplicației?")
                                            }
                                        }
                                    }

                                    Text(updatedContentText)
                                    // The details toggle appears only when there are details and
                                    // no install is running.
                                    if (!installingUpdate && update.details.isNotEmpty()) {
                                        Spacer(modifier = Modifier.height(8.dp))
                                        TextButton(
                                            onClick = { showUpdateDetails = !showUpdateDetails }
                                        ) {
                                            Text(
                                                if (showUpdateDetails) {
                                                    "Mai puține detalii"
                                                } else {
                                                    "Mai multe detalii"
                                                }
                                            )
                                        }
                                        if (showUpdateDetails) {
                                            Spacer(modifier = Modifier.height(4.dp))
                                            // At most eight details are shown as bullets, and the
                                            // rest collapse into a count. For example, 11 details
                                            // show 8 bullets plus "și încă 3".
                                            Text(
                                                update.details
                                                    .take(8)
                                                    .joinToString(separator = "\n") { "• $it" }
                                            )
                                            if (update.details.size > 8) {
                                                Text("• și încă ${update.details.size - 8}")
                                            }
                                        }
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
