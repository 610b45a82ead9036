/*
 * Holds the reader's state in one MutableStateFlow of ReaderSettings, which is first restored from
 * SharedPreferences. Every change goes through update, which swaps in a new value and writes the
 * persisted fields back. The psalm lists, the selected psalm and the favorites are all derived
 * from that state. They re-query the repository through flatMapLatest on each new settings value
 * and stay active for five seconds after their last subscriber leaves. The navigation methods
 * coordinate the selected id, the search query and a back stack of linked-psalm jumps.
 */
package ro.priretro.pravila.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ro.priretro.pravila.data.ContentTable
import ro.priretro.pravila.data.Psalm
import ro.priretro.pravila.data.PsalmRepository

class PravilaViewModel(
    private val repository: PsalmRepository,
    context: Context,
) : ViewModel() {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("reader_settings", Context.MODE_PRIVATE)
    private val initialContentTable = ContentTable.fromStorageName(
        prefs.getString("selected_content_table", ContentTable.Psaltirea.name),
    )

    /**
     * The font scale is clamped to 0.8–1.6, the same bounds that increaseFont and decreaseFont
     * enforce. Only this startup read may fall back to the older global selected-psalm key.
     */
    private val settings = MutableStateFlow(
        ReaderSettings(
            selectedContentTable = initialContentTable,
            selectedPsalmId = savedPsalmIdFor(initialContentTable, useLegacyFallback = true),
            fontScale = prefs.getFloat("font_scale", 1f).coerceIn(0.8f, 1.6f),
            themeMode = ReaderThemeMode.fromStorageName(
                prefs.getString("theme_mode", ReaderThemeMode.Zi.storageName),
            ),
            keepScreenOn = prefs.getBoolean("keep_screen_on", false),
            renderImages = prefs.getBoolean("render_images", true),
            bottomBarStyle = BottomBarStyle.fromStorageName(
                prefs.getString("bottom_bar_style", BottomBarStyle.Fixed.storageName),
            ),
        ),
    )

    val readerSettings: StateFlow<ReaderSettings> = settings

    /**
     * Ignores the query, so it is always the whole list for the current table. Any settings
     * change, even a font tweak, cancels the current observeAll and calls it again.
     */
    val allPsalms: StateFlow<List<Psalm>> = settings
        .flatMapLatest { repository.observeAll(it.selectedContentTable) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptyList())

    /**
     * A blank query, whether empty or only whitespace, shows the full table; anything else
     * switches to repository search results.
     */
    val psalms: StateFlow<List<Psalm>> = settings
        .flatMapLatest { state ->
            if (state.query.isBlank()) {
                repository.observeAll(state.selectedContentTable)
            } else {
                repository.search(state.selectedContentTable, state.query)
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptyList())

    /**
     * If the selected id is not in the current list, for example when a search excludes it, this
     * falls back to the first item. It is null only when the list is empty.
     */
    val selectedPsalm: StateFlow<Psalm?> = settings
        .combine(psalms) { state, items -> items.firstOrNull { it.id == state.selectedPsalmId } ?: items.firstOrNull() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), null)

    val favoritePsalms: StateFlow<List<Psalm>> = settings
        .flatMapLatest { repository.observeFavorites(it.selectedContentTable) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000L), emptyList())

    /**
     * Picking the current table again leaves the state unchanged. A different table restores that
     * table's saved psalm id and clears the query and the link back stack.
     */
    fun selectContentTable(contentTable: ContentTable) {
        update {
            if (it.selectedContentTable == contentTable) {
                it
            } else {
                it.copy(
                    selectedContentTable = contentTable,
                    selectedPsalmId = savedPsalmIdFor(contentTable),
                    query = "",
                    linkNavigationBackStack = emptyList(),
                )
            }
        }
    }

    fun selectPsalm(id: Int) {
        update { it.copy(selectedPsalmId = id, query = "", linkNavigationBackStack = emptyList()) }
    }

    /**
     * Unlike selectPsalm, this keeps the query, so the search results stay visible.
     */
    fun showPsalmInSearchResults(id: Int) {
        update { it.copy(selectedPsalmId = id) }
    }

    /**
     * A link to the same psalm only clears the query and pushes nothing. Otherwise the source id
     * is pushed so navigateBackFromLink can return to it.
     */
    fun navigateToLinkedPsalm(sourcePsalmId: Int, targetPsalmId: Int) {
        update {
            if (targetPsalmId == sourcePsalmId) {
                it.copy(query = "")
            } else {
                it.copy(
                    selectedPsalmId = targetPsalmId,
                    query = "",
                    linkNavigationBackStack = it.linkNavigationBackStack + sourcePsalmId,
                )
            }
        }
    }

    /**
     * With an empty back stack the state is returned unchanged.
     */
    fun navigateBackFromLink() {
        update { state ->
            val backTarget = state.linkNavigationBackStack.lastOrNull() ?: return@update state
            state.copy(
                selectedPsalmId = backTarget,
                query = "",
                linkNavigationBackStack = state.linkNavigationBackStack.dropLast(1),
            )
        }
    }

    fun previousSearchResult() = moveSearchResultBy(-1)

    fun nextSearchResult() = moveSearchResultBy(1)

    /**
     * Results wrap around in both directions. With 3 results and the current one at index 0, delta
     * -1 gives index 2. If the current id is not among the results, next goes to the first result
     * and previous to the last. Nothing happens without an active query.
     */
    private fun moveSearchResultBy(delta: Int) {
        val results = psalms.value
        val currentQuery = settings.value.query
        if (currentQuery.isBlank() || results.isEmpty()) return
        val currentId = selectedPsalm.value?.id ?: settings.value.selectedPsalmId
        val currentIndex = results.indexOfFirst { it.id == currentId }
        val nextIndex = if (currentIndex == -1) {
            if (delta > 0) 0 else results.lastIndex
        } else {
            (currentIndex + delta).floorMod(results.size)
        }
        update { it.copy(selectedPsalmId = results[nextIndex].id) }
    }

    /**
     * Kotlin's % keeps the sign of the dividend, so -1 % 3 is -1. Adding 3 and taking % 3 again
     * yields 2.
     */
    private fun Int.floorMod(modulus: Int): Int = ((this % modulus) + modulus) % modulus

    /**
     * The selection is kept, and the link history is dropped.
     */
    fun search(query: String) = update { it.copy(query = query, linkNavigationBackStack = emptyList()) }
    fun clearSearch() = update { it.copy(query = "") }
    fun increaseFont() = update { it.copy(fontScale = (it.fontScale + 0.1f).coerceAtMost(1.6f)) }
    fun decreaseFont() = update { it.copy(fontScale = (it.fontScale - 0.1f).coerceAtLeast(0.8f)) }
    fun setThemeMode(themeMode: ReaderThemeMode) = update { it.copy(themeMode = themeMode) }
    fun toggleFullScreen() = update { it.copy(fullScreen = !it.fullScreen) }
    fun toggleKeepScreenOn() = update { it.copy(keepScreenOn = !it.keepScreenOn) }
    fun toggleRenderImages() = update { it.copy(renderImages = !it.renderImages) }
    fun toggleBottomBarStyle() = update {
        it.copy(
            bottomBarStyle = if (it.bottomBarStyle == BottomBarStyle.Floating) BottomBarStyle.Fixed else BottomBarStyle.Floating,
        )
    }

    /**
     * Stores the opposite of the isFavorite value on the psalm passed in, under the table selected
     * at call time.
     */
    fun toggleFavorite(psalm: Psalm) {
        viewModelScope.launch {
            repository.setFavorite(settings.value.selectedContentTable, psalm.id, !psalm.isFavorite)
        }
    }

    /**
     * The selected id is written both to the global key and to the per-table key. Query,
     * fullScreen and the link back stack are never written, so they are not restored from
     * preferences.
     */
    private fun update(block: (ReaderSettings) -> ReaderSettings) {
        settings.value = block(settings.value)
        val value = settings.value
        prefs.edit {
            putFloat("font_scale", value.fontScale)
            putString("theme_mode", value.themeMode.storageName)
            putInt("selected_psalm_id", value.selectedPsalmId)
            putInt(selectedPsalmIdPref(value.selectedContentTable), value.selectedPsalmId)
            putString("selected_content_table", value.selectedContentTable.name)
            putBoolean("keep_screen_on", value.keepScreenOn)
            putBoolean("render_images", value.renderImages)
            putString("bottom_bar_style", value.bottomBarStyle.storageName)
        }
    }

    /**
     * Looks up the per-table key and defaults to 0. When useLegacyFallback is true, the default is
     * the older global key instead.
     */
    private fun savedPsalmIdFor(
        contentTable: ContentTable,
        useLegacyFallback: Boolean = false,
    ): Int {
        val fallback = if (useLegacyFallback) prefs.getInt("selected_psalm_id", 0) else 0
        return prefs.getInt(selectedPsalmIdPref(contentTable), fallback)
    }

    private fun selectedPsalmIdPref(contentTable: ContentTable): String =
        "selected_psalm_id_${contentTable.name}"
}
