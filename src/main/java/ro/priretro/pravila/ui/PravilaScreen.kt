/*
 * The reader's single screen: it collects the view model's settings and item flows and builds the
 * drawer, the search header, the tab row and pager of items, the bottom bar, at most one panel and
 * the first-run guide. The choice of open panel is local state, while search text, full screen,
 * theme and the link back stack all come from the view model's settings. A NarratorController is
 * created once for the screen and released when the screen leaves composition. The tab row and
 * pager keep the selected item in step with the view model in both directions. Whether the guide
 * is shown is read from shared preferences and reported upward.
 */
package ro.priretro.pravila.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.core.content.edit
import java.io.File
import kotlinx.coroutines.launch
import ro.priretro.pravila.FirstRunTutorialPrefsName
import ro.priretro.pravila.FirstRunTutorialSeenKey
import ro.priretro.pravila.R
import ro.priretro.pravila.data.ContentTable
import ro.priretro.pravila.data.Psalm

/**
 * A single nullable Panel holds which panel is open, so opening one always replaces any other.
 */
private enum class Panel { Settings, Favorites, Log, Narrator }

/**
 * The reader: drawer of content tables, search, item selector, pager of items, bottom bar and the
 * panels (settings, favourites, narrator, app log) and the first-run guide.
 */
@Composable
fun PravilaScreen(
    viewModel: PravilaViewModel,
    isCheckingForUpdates: Boolean,
    onCheckUpdates: () -> Unit,
    onFirstRunTutorialVisibilityChange: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val settings by viewModel.readerSettings.collectAsState()
    val psalms by viewModel.psalms.collectAsState()
    val allPsalms by viewModel.allPsalms.collectAsState()
    val selectedPsalm by viewModel.selectedPsalm.collectAsState()
    val favoritePsalms by viewModel.favoritePsalms.collectAsState()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    var panel by remember { mutableStateOf<Panel?>(null) }
    // The controller is built with the application context and kept across recompositions, and the
    // DisposableEffect releases it when the screen goes away.
    val narrator = remember { NarratorController(context.applicationContext) }
    DisposableEffect(narrator) { onDispose { narrator.release() } }
    val narratorStatus by narrator.status.collectAsState()

    val tutorialPrefs = remember { context.getSharedPreferences(FirstRunTutorialPrefsName, Context.MODE_PRIVATE) }
    // Read once when first composed: the guide shows until the seen flag has been stored.
    var tutorialVisible by remember { mutableStateOf(!tutorialPrefs.getBoolean(FirstRunTutorialSeenKey, false)) }
    // Runs at start and on every change, so the caller learns both the first value and each later
    // one.
    LaunchedEffect(tutorialVisible) { onFirstRunTutorialVisibilityChange(tutorialVisible) }

    // When the context is not an Activity the window is null and the keep-screen-on flag is left
    // untouched.
    val window = (context as? Activity)?.window
    // Re-run whenever the setting or the window changes; the empty onDispose leaves the flag as it
    // is when the screen leaves.
    DisposableEffect(settings.keepScreenOn, window) {
        if (settings.keepScreenOn) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        onDispose { }
    }
    // Back is taken over only while there is a link to return from; with an empty stack the
    // system's normal back behaviour applies.
    BackHandler(enabled = settings.linkNavigationBackStack.isNotEmpty()) { viewModel.navigateBackFromLink() }

    // Gestures are enabled only while the drawer is open, so a swipe can close it but never open
    // it; opening needs the ☰ button.
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = drawerState.isOpen,
        drawerContent = {
            ModalDrawerSheet(modifier = Modifier.width(DrawerWidth.dp)) {
                // The drawer gets allPsalms, not the search results, so it lists the whole table
                // during a search too. Choosing a table leaves the drawer open, while choosing an
                // item also closes it.
                ContentTableDrawer(
                    selected = settings.selectedContentTable,
                    items = allPsalms,
                    onSelectTable = viewModel::selectContentTable,
                    onSelectItem = {
                        viewModel.selectPsalm(it)
                        scope.launch { drawerState.close() }
                    },
                    onClose = { scope.launch { drawerState.close() } },
                )
            }
        },
    ) {
        Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            Column(modifier = Modifier.fillMaxSize()) {
                // Full screen hides the header here and the bottom bar below; the tab row is
                // hidden inside ItemPager.
                if (!settings.fullScreen) {
                    SearchHeader(
                        settings = settings,
                        results = psalms,
                        selectedPsalm = selectedPsalm,
                        viewModel = viewModel,
                        onOpenDrawer = { scope.launch { drawerState.open() } },
                    )
                }
                // An empty list with a blank query shows nothing at all; the message appears only
                // for a search with no hits.
                if (psalms.isEmpty()) {
                    if (settings.query.isNotBlank()) {
                        Text(
                            text = "Niciun rezultat în ${settings.selectedContentTable.emptyListName} pentru „${settings.query.trim()}”.",
                            modifier = Modifier.fillMaxWidth().padding(24.dp),
                            color = MaterialTheme.colorScheme.onBackground,
                        )
                    }
                } else {
                    // Keying on the id list discards the pager, tab row state and measured tab
                    // widths whenever the set or order of items changes, so page indexes never
                    // point into an older list.
                    key(psalms.map(Psalm::id)) {
                        ItemPager(settings, psalms, selectedPsalm, viewModel)
                    }
                }
            }
            if (!settings.fullScreen) {
                // Pressing the bar button of the panel already open closes it.
                BottomBar(
                    settings = settings,
                    selectedPsalm = selectedPsalm,
                    narratorStatus = narratorStatus,
                    onToggleFavorite = { selectedPsalm?.let(viewModel::toggleFavorite) },
                    onNarrator = {
                        when (narratorStatus) {
                            // The button pauses while speaking and resumes while paused; in any
                            // other state it starts reading the selected item's text.
                            NarratorStatus.Speaking -> narrator.pause()
                            NarratorStatus.Paused -> narrator.resume()
                            else -> selectedPsalm?.let {
                                // When speak reports false, the narrator panel opens instead.
                                if (!narrator.speak(htmlToNarrationText(it.html))) panel = Panel.Narrator
                            }
                        }
                    },
                    onPanel = { panel = if (panel == it) null else it },
                    onFullScreen = viewModel::toggleFullScreen,
                )
            }
            // Panels are placed after the bar in the Box, so they are drawn above the reader and
            // the bar.
            when (panel) {
                // Showing the guide from settings closes the settings panel first. Opening the
                // narrator or log from here goes through onPanel and replaces settings.
                Panel.Settings -> SettingsPanel(
                    settings = settings,
                    viewModel = viewModel,
                    isCheckingForUpdates = isCheckingForUpdates,
                    onCheckUpdates = onCheckUpdates,
                    onShowTutorial = {
                        panel = null
                        tutorialVisible = true
                    },
                    onPanel = { panel = it },
                    onClose = { panel = null },
                )
                // Choosing a favourite selects it and closes the list.
                Panel.Favorites -> PanelCard(settings.themeMode, "Favorite", onClose = { panel = null }) {
                    if (favoritePsalms.isEmpty()) Text("Nicio filă favorită.")
                    favoritePsalms.forEach { psalm ->
                        TextButton(onClick = {
                            viewModel.selectPsalm(psalm.id)
                            panel = null
                        }) { Text(psalm.title) }
                    }
                }
                Panel.Log -> LogPanel(settings.themeMode, onClose = { panel = null })
                Panel.Narrator -> NarratorPanel(settings.themeMode, narrator, onClose = { panel = null })
                null -> Unit
            }
            // Drawn last, the guide sits above any panel. With a null onClose it has no close
            // button, so only its own button dismisses it.
            if (tutorialVisible) {
                PanelCard(settings.themeMode, "Bine ați venit", onClose = null) {
                    Text(
                        "☰ deschide lista cărților. Atingeți un titlu de sus sau glisați pentru a trece la altă filă. " +
                            "Caută găsește cuvinte în cartea deschisă. Jos: ★ adaugă la favorite, lista favoritelor, " +
                            "naratorul citește cu voce tare, ecran complet (sau atingeți de două ori textul) și setările.",
                    )
                    // The seen flag is stored before hiding, so the next launch starts with the
                    // guide hidden.
                    TextButton(onClick = {
                        tutorialPrefs.edit { putBoolean(FirstRunTutorialSeenKey, true) }
                        tutorialVisible = false
                    }) { Text("Am înțeles") }
                }
            }
        }
    }
}

/**
 * Lists every content table with the selected one in bold. For grouped tables it then shows the
 * items under group headings; groupBy keeps groups in order of first appearance and items in their
 * given order.
 */
@Composable
private fun ContentTableDrawer(
    selected: ContentTable,
    items: List<Psalm>,
    onSelectTable: (ContentTable) -> Unit,
    onSelectItem: (Int) -> Unit,
    onClose: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxHeight().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Cărți", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            IconButton(onClick = onClose) {
                Icon(painterResource(R.drawable.ic_cross_outline), contentDescription = "Închide", modifier = Modifier.size(20.dp))
            }
        }
        ContentTable.entries.forEach { table ->
            TextButton(onClick = { onSelectTable(table) }) {
                Text(
                    text = table.displayName,
                    fontWeight = if (table == selected) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
        if (selected.isGrouped) {
            HorizontalDivider()
            items.groupBy(Psalm::group).forEach { (group, groupItems) ->
                Text(group, style = MaterialTheme.typography.titleSmall, modifier = Modifier.padding(top = 12.dp))
                groupItems.forEach { item ->
                    TextButton(onClick = { onSelectItem(item.id) }) { Text(item.title) }
                }
            }
        }
    }
}

/**
 * Every keystroke goes to viewModel.search. While a query is present, a second row shows the
 * selected result's position among the hits, with buttons to step through them or clear the
 * search.
 */
@Composable
private fun SearchHeader(
    settings: ReaderSettings,
    results: List<Psalm>,
    selectedPsalm: Psalm?,
    viewModel: PravilaViewModel,
    onOpenDrawer: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().statusBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onOpenDrawer) { Text("☰") }
            TextField(
                value = settings.query,
                onValueChange = viewModel::search,
                placeholder = { Text(settings.selectedContentTable.searchHint) },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            // This button mirrors the BackHandler and shows only while there is a link to return
            // from.
            if (settings.linkNavigationBackStack.isNotEmpty()) {
                TextButton(onClick = viewModel::navigateBackFromLink) { Text("Înapoi") }
            }
        }
        if (settings.query.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // indexOfFirst gives -1 when the selection is not among the hits, so the counter
                // then reads "0 / n"; the third of five hits reads "3 / 5".
                val position = results.indexOfFirst { it.id == selectedPsalm?.id } + 1
                Text(
                    text = "$position / ${results.size}",
                    color = MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
                TextButton(onClick = viewModel::previousSearchResult) { Text("Anterior") }
                TextButton(onClick = viewModel::nextSearchResult) { Text("Următor") }
                TextButton(onClick = viewModel::clearSearch) { Text("Șterge") }
            }
        }
    }
}

/**
 * Shows the tab row of titles and the horizontal pager of items for the current list, and keeps
 * both in step with the view model's selection.
 */
@Composable
private fun ItemPager(
    settings: ReaderSettings,
    psalms: List<Psalm>,
    selectedPsalm: Psalm?,
    viewModel: PravilaViewModel,
) {
    // With no selection, or one missing from this list, the pager falls back to page 0.
    val selectedIndex = psalms.indexOfFirst { it.id == selectedPsalm?.id }.coerceAtLeast(0)
    // initialPage matters only when the state is first created; later selection changes arrive
    // through the effect below.
    val pagerState = rememberPagerState(initialPage = selectedIndex) { psalms.size }
    val listState = rememberLazyListState()
    // Measured tab widths are shared by the tab items and the scroll effect; the whole map is
    // discarded with ItemPager when the list changes.
    val tabWidthsPx = remember { mutableStateMapOf<Int, Int>() }
    val minTabWidthPx = with(LocalDensity.current) { PsalmTabWidth.dp.roundToPx() }
    // derivedStateOf lets the tabs recompose only when the page number changes, not on every frame
    // of a swipe.
    val visualPage = remember { derivedStateOf { pagerState.currentPage } }
    val focusManager = LocalFocusManager.current
    val searching = settings.query.isNotBlank()
    // The long-running collector below reads the latest selection and search mode through these,
    // without being restarted.
    val currentSelection by rememberUpdatedState(selectedPsalm?.id)
    val currentSearching by rememberUpdatedState(searching)

    // View model to pager: when the selection changes elsewhere (drawer, favourites, search
    // steps), jump to it without animation.
    LaunchedEffect(selectedIndex) {
        // The check skips a scroll when the pager already shows that page.
        if (pagerState.currentPage != selectedIndex) pagerState.scrollToPage(selectedIndex)
    }
    // Pager to view model: only the settled page counts, so pages passed during a fling select
    // nothing. The captured list stays valid because the key above recreates this composable
    // whenever the ids change.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.settledPage }.collect { page ->
            val psalm = psalms.getOrNull(page) ?: return@collect
            // When the settled page is already selected nothing is sent, which stops the two
            // effects from calling each other in a loop.
            if (psalm.id != currentSelection) {
                // During a search, moving to a page keeps the search open; otherwise it is an
                // ordinary selection.
                if (currentSearching) viewModel.showPsalmInSearchResults(psalm.id) else viewModel.selectPsalm(psalm.id)
            }
        }
    }
    // The effect object is rebuilt whenever any of its inputs changes, and the LaunchedEffect
    // keyed on it restarts it.
    val scrollEffect = remember(pagerState, psalms, selectedPsalm?.id, listState, minTabWidthPx, tabWidthsPx) {
        // With no selection, -1 is passed as the id.
        PsalmScrollEffect(pagerState, psalms, selectedPsalm?.id ?: -1, listState, minTabWidthPx, tabWidthsPx)
    }
    LaunchedEffect(scrollEffect) { scrollEffect(this) }

    // Full screen drops the tab row and leaves only the pager.
    if (!settings.fullScreen) {
        val tabItem = PsalmTabItem(
            items = psalms,
            minTabWidthPx = minTabWidthPx,
            tabWidthsPx = tabWidthsPx,
            onDismissSearch = { focusManager.clearFocus() },
            onNavigateToPsalm = if (searching) viewModel::showPsalmInSearchResults else viewModel::selectPsalm,
            visualPage = visualPage,
            contentColor = MaterialTheme.colorScheme.onBackground,
        )
        LazyRow(state = listState, modifier = Modifier.fillMaxWidth().height(PsalmSelectorHeight.dp)) {
            // Tabs are keyed by item id, so they keep their identity when neighbouring items
            // change.
            items(
                count = psalms.size,
                key = IndexedItemKey({ _, psalm -> psalm.id }, psalms),
                contentType = IndexedItemContentType(psalms),
            ) { index -> tabItem(this, index) }
        }
    }
    val density = LocalDensity.current
    // Images are sized to the screen width minus both side paddings, and never below 1px; for
    // example, a 360dp screen with 16dp padding gives 328dp.
    val imageWidthPx = with(density) { (LocalContext.current.resources.configuration.screenWidthDp.dp - PsalmStyles.contentHorizontalPadding * 2).roundToPx().coerceAtLeast(1) }
    val imageHeightPx = with(density) { PsalmStyles.itemImageMaxHeight.roundToPx().coerceAtLeast(1) }
    // Warms the image cache for the pages on either side of the current one, again on every page
    // change. getOrNull skips a neighbour beyond either end of the list.
    LaunchedEffect(pagerState.currentPage, psalms, settings.renderImages) {
        if (!settings.renderImages) return@LaunchedEffect
        listOf(pagerState.currentPage - 1, pagerState.currentPage + 1).forEach { page ->
            psalms.getOrNull(page)?.let { warmPsalmImageCache(it.img, imageWidthPx, imageHeightPx) }
        }
    }
    // Pages are keyed by item id, so each page's own state stays with its item.
    HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize(), key = { psalms[it].id }) { page ->
        val psalm = psalms[page]
        // 72dp at the bottom keeps the text clear of the bar, which is absent in full screen. Only
        // the page on screen scrolls to its search match.
        HtmlPsalmView(
            html = psalm.html,
            imageBlob = psalm.img,
            themeMode = settings.themeMode,
            fontScale = settings.fontScale,
            renderImages = settings.renderImages,
            bottomContentInset = if (settings.fullScreen) 0.dp else 72.dp,
            searchQuery = settings.query,
            autoScrollToSearchMatch = searching && page == pagerState.currentPage,
            onDoubleTap = viewModel::toggleFullScreen,
            onPsalmLinkClick = { link ->
                val target = link.psalmNumber
                if (target != null) {
                    // A numbered link opens that item and records the current one, so back can
                    // return to it.
                    viewModel.navigateToLinkedPsalm(psalm.id, target)
                } else {
                    // A link without a number starts a search for its label; a link with neither
                    // does nothing.
                    link.queryLabel?.let(viewModel::search)
                }
            },
        )
    }
}

/**
 * The same row of actions is shown in both bar styles. Fixed draws a full-width strip in the
 * system-bar colour down through the navigation bar area. Floating insets a rounded, bordered card
 * and stacks a blurred background, a 1dp top highlight and then the actions, in the Box's drawing
 * order.
 */
@Composable
private fun BoxScope.BottomBar(
    settings: ReaderSettings,
    selectedPsalm: Psalm?,
    narratorStatus: NarratorStatus,
    onToggleFavorite: () -> Unit,
    onNarrator: () -> Unit,
    onPanel: (Panel) -> Unit,
    onFullScreen: () -> Unit,
) {
    val themeMode = settings.themeMode
    val contentColor = glassBarContentColor(themeMode)
    val actions: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // With no selection the star shows as empty, and the caller's toggle does nothing.
            val favorite = selectedPsalm?.isFavorite == true
            BarButton(if (favorite) StarIcon else StarBorderIcon, if (favorite) "Elimină din favorite" else "Adaugă la favorite", contentColor, onToggleFavorite)
            BarButton(DocumentFavoriteIcon, "Favorite", contentColor) { onPanel(Panel.Favorites) }
            // The pause icon shows only while speaking; when paused the talk icon returns, and
            // pressing it resumes.
            BarButton(
                if (narratorStatus == NarratorStatus.Speaking) NarratorPauseIcon else NarratorTalkIcon,
                if (narratorStatus == NarratorStatus.Speaking) "Pauză narator" else "Citește cu voce tare",
                contentColor,
                onNarrator,
            )
            BarButton(FullscreenIcon, "Ecran complet", contentColor, onFullScreen)
            BarButton(SettingsIcon, "Setări", contentColor) { onPanel(Panel.Settings) }
        }
    }
    when (settings.bottomBarStyle) {
        BottomBarStyle.Fixed -> Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(glassSystemBarColor(themeMode))
                .navigationBarsPadding(),
        ) { actions() }
        BottomBarStyle.Floating -> Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .fillMaxWidth()
                .border(1.dp, glassBarBorderColor(themeMode), RoundedCornerShape(28.dp)),
        ) {
            // matchParentSize sizes this background layer to the card without changing the card's
            // own size, which the actions row sets.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .glassBlur()
                    .background(glassBarColor(themeMode), RoundedCornerShape(28.dp)),
            )
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 24.dp)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(glassBarTopHighlightColor(themeMode)),
            )
            actions()
        }
    }
}

@Composable
private fun BarButton(icon: ImageVector, description: String, tint: Color, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(icon, contentDescription = description, tint = tint)
    }
}

/**
 * Anchors a card above the bottom bar, 76dp up and at most 520dp tall, and scrolls its content
 * inside. A null onClose hides the close button.
 */
@Composable
private fun BoxScope.PanelCard(
    themeMode: ReaderThemeMode,
    title: String,
    onClose: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .navigationBarsPadding()
            .padding(start = 12.dp, end = 12.dp, bottom = 76.dp)
            .fillMaxWidth()
            .heightIn(max = 520.dp),
        shape = RoundedCornerShape(20.dp),
        color = floatingContainerColor(themeMode),
    ) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                if (onClose != null) TextButton(onClick = onClose) { Text("Închide") }
            }
            content()
        }
    }
}

@Composable
private fun BoxScope.SettingsPanel(
    settings: ReaderSettings,
    viewModel: PravilaViewModel,
    isCheckingForUpdates: Boolean,
    onCheckUpdates: () -> Unit,
    onShowTutorial: () -> Unit,
    onPanel: (Panel) -> Unit,
    onClose: () -> Unit,
) {
    // Each row calls the view model directly; changes come back through the settings flow, and the
    // panel redraws from there.
    PanelCard(settings.themeMode, "Setări", onClose) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Mărimea textului", modifier = Modifier.weight(1f))
            TextButton(onClick = viewModel::decreaseFont) { Text("A-") }
            TextButton(onClick = viewModel::increaseFont) { Text("A+") }
        }
        Text("Temă")
        Row {
            ReaderThemeMode.entries.forEach { mode ->
                TextButton(onClick = { viewModel.setThemeMode(mode) }) {
                    Text(mode.displayName, fontWeight = if (mode == settings.themeMode) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
        SettingSwitch("Ecran mereu pornit", settings.keepScreenOn, viewModel::toggleKeepScreenOn)
        SettingSwitch("Afișează imaginile", settings.renderImages, viewModel::toggleRenderImages)
        Row {
            // Styles change through a toggle, so a tap on the style already chosen is ignored.
            BottomBarStyle.entries.forEach { style ->
                TextButton(onClick = { if (style != settings.bottomBarStyle) viewModel.toggleBottomBarStyle() }) {
                    Text(style.displayName, fontWeight = if (style == settings.bottomBarStyle) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
        // The button is disabled while a check is running.
        TextButton(onClick = onCheckUpdates, enabled = !isCheckingForUpdates) {
            Text(if (isCheckingForUpdates) "Se verifică actualizările..." else "Verifică actualizările")
        }
        TextButton(onClick = { onPanel(Panel.Narrator) }) { Text("Narator") }
        TextButton(onClick = { onPanel(Panel.Log) }) { Text("Jurnalul aplicației") }
        TextButton(onClick = onShowTutorial) { Text("Ghidul de început") }
    }
}

/**
 * A tap on the row and a tap on the switch both call the same toggle; the switch's new value is
 * ignored, and the shown state comes from checked.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onToggle: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle)) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = { onToggle() })
    }
}

@Composable
private fun BoxScope.LogPanel(themeMode: ReaderThemeMode, onClose: () -> Unit) {
    val context = LocalContext.current
    // The snapshot is taken once when the panel opens, so lines logged while it stays open appear
    // only after clearing or reopening.
    var lines by remember { mutableStateOf(AppLogger.snapshot()) }
    PanelCard(themeMode, "Jurnalul aplicației", onClose) {
        Row {
            TextButton(onClick = {
                AppLogger.clear()
                lines = AppLogger.snapshot()
            }) { Text("Golește") }
            TextButton(onClick = { shareLog(context) }) { Text("Trimite") }
        }
        lines.forEach { line -> Text(line, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Writes the whole log to a cache file, replacing any earlier one, and offers it to other apps
 * through a chooser.
 */
private fun shareLog(context: Context) {
    val file = File(context.cacheDir, "logs/jurnal-pravila.txt")
    file.parentFile?.mkdirs()
    file.writeText(AppLogger.asText())
    // FileProvider throws unless a provider with this authority covers the cache path used here.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // NEW_TASK lets the chooser start even when the context is not an Activity, and the read grant
    // lets the receiver open the URI.
    context.startActivity(Intent.createChooser(send, "Trimite jurnalul").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Shows the voice's download state, a stop button while reading or paused, speed choices and the
 * voice list with per-voice actions; every action goes straight to the controller, whose flows
 * redraw the panel.
 */
@Composable
private fun BoxScope.NarratorPanel(themeMode: ReaderThemeMode, narrator: NarratorController, onClose: () -> Unit) {
    val status by narrator.status.collectAsState()
    val speeds by narrator.speedOptions.collectAsState()
    val voices by narrator.voiceOptions.collectAsState()
    val downloadState by narrator.downloadState.collectAsState()
    val progress by narrator.downloadProgress.collectAsState()
    var confirmDelete by remember { mutableStateOf<String?>(null) }
    PanelCard(themeMode, "Narator", onClose) {
        Text(
            when (downloadState) {
                NarratorModelDownloadState.Checking -> "Se verifică vocea..."
                // Once the voice is available, the text also tells whether reading is paused.
                NarratorModelDownloadState.Available -> if (status == NarratorStatus.Paused) "În pauză" else "Vocea este pregătită."
                NarratorModelDownloadState.Missing -> "Vocea aleasă nu este descărcată."
                NarratorModelDownloadState.Downloading -> "Se descarcă vocea: $progress%"
                NarratorModelDownloadState.DisabledByUser -> "Descărcarea vocii este oprită."
                NarratorModelDownloadState.Failed -> "Descărcarea vocii a eșuat."
            },
        )
        if (status == NarratorStatus.Speaking || status == NarratorStatus.Paused) {
            TextButton(onClick = narrator::stop) { Text("Oprește") }
        }
        Text("Viteză")
        Row {
            speeds.forEach { option ->
                TextButton(onClick = { narrator.setSpeed(option.rate) }) {
                    Text(option.label, fontWeight = if (option.isSelected) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
        Text("Voci")
        voices.forEach { voice ->
            Column(modifier = Modifier.padding(vertical = 4.dp)) {
                Text(voice.label + if (voice.isSelected) " (aleasă)" else "", fontWeight = FontWeight.Bold)
                Text(voice.details, style = MaterialTheme.typography.bodySmall)
                Row {
                    if (voice.isInstalled) {
                        if (!voice.isSelected) TextButton(onClick = { narrator.selectVoice(voice.name) }) { Text("Alege") }
                    } else if (downloadState != NarratorModelDownloadState.Downloading) {
                        TextButton(onClick = { narrator.downloadVoice(voice.name) }) { Text("Descarcă") }
                    }
                    if (voice.canDelete) {
                        // confirmDelete holds one voice name, so only one voice at a time can wait
                        // for confirmation.
                        if (confirmDelete == voice.name) {
                            Text("Ștergi vocea?", modifier = Modifier.align(Alignment.CenterVertically))
                            TextButton(onClick = {
                                narrator.deleteVoice(voice.name)
                                confirmDelete = null
                            }) { Text("Da, șterge") }
                            TextButton(onClick = { confirmDelete = null }) { Text("Nu") }
                        } else {
                            // Voices that need confirmation go through the two-step prompt; the
                            // rest are deleted at once.
                            TextButton(onClick = {
                                if (voice.requiresDeleteConfirmation) confirmDelete = voice.name else narrator.deleteVoice(voice.name)
                            }) { Text("Șterge") }
                        }
                    }
                }
            }
        }
    }
}
