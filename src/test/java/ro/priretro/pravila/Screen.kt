/*
 * Test driver for MainActivity under Robolectric. It builds the activity, runs the main looper and
 * forces Compose layout in settle, collects on-screen text from Compose semantics and from visible
 * TextViews, and acts through semantics click and set-text actions or synthetic touch events.
 * Every action ends with settle, so the next read sees the updated screen. startProcess resets the
 * singletons the app keeps in memory, so each new Screen behaves like a cold start unless recreate
 * asks to keep the process.
 */
package ro.priretro.pravila

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import ro.priretro.pravila.data.AppDatabase
import ro.priretro.pravila.ui.AppLogger

/**
 * Drives MainActivity as a user would: lets the looper and the database threads run, reads the
 * texts on screen (Compose semantics and the verse views) and clicks nodes by their text.
 */
class Screen(newProcess: Boolean = true) {
    /**
     * The process reset must come before setup, which creates, starts and resumes the activity, so
     * the activity opens a fresh database and logger.
     */
    val controller: ActivityController<MainActivity> = run {
        if (newProcess) startProcess()
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
    val activity: MainActivity get() = controller.get()

    /**
     * One pixel is enough: drawing only triggers layout, and nobody reads the pixels.
     */
    private val frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    init {
        // Settling in the constructor means a new Screen is ready for reads as soon as it exists.
        settle()
    }

    /**
     * Each round draws the roots that need layout, moves the main looper clock on by 20 ms, and
     * sleeps 3 ms of real time so background threads such as database work can run. The default 40
     * rounds advance the looper by 800 ms.
     */
    fun settle(rounds: Int = 40) {
        repeat(rounds) {
            // A device draws every frame and Compose lays out while drawing; the host draws none.
            roots().filter { it.hasPendingMeasureOrLayout }.forEach { it.view.draw(Canvas(frame)) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(3)
        }
    }

    /** Lets the app work (its threads, the network) until the condition holds, for 20 s at most. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline uses wall-clock time, because each settle(5) moves the looper by 100 ms but
        // sleeps only 15 ms.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Still waiting for $what; on screen: ${texts()}" }
            settle(rounds = 5)
        }
    }

    fun recreate(): Screen {
        // The old activity is fully destroyed and its pending work drained before a new one is
        // built in the same process, so only persisted state and process singletons carry over.
        controller.pause().stop().destroy()
        settle()
        return Screen(newProcess = false)
    }

    /**
     * Returns the Compose roots of the activity window first, then those of any showing dialogs.
     */
    private fun roots(): List<ViewRootForTest> = buildList {
        fun walk(view: View) {
            if (view is ViewRootForTest) add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        // Dialogs have their own windows outside the decor view. Without this step their texts and
        // buttons would never be found.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { walk(it.window!!.decorView) }
    }

    fun nodes(): List<SemanticsNode> = buildList {
        fun walk(node: SemanticsNode) {
            add(node)
            node.children.forEach(::walk)
        }
        // The unmerged tree is used so that texts inside merged buttons are still seen as separate
        // nodes.
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * Joins a node's text, editable text and content description with spaces. An icon-only button
     * therefore gets its description as its label.
     */
    private fun SemanticsNode.label(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(""),
        config.getOrNull(SemanticsProperties.EditableText)?.text,
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(""),
    ).joinToString(" ")

    fun verseViews(): List<TextView> = buildList {
        fun walk(view: View) {
            // Any shown TextView with a visible part counts, which is how the verse text drawn in
            // classic views is read.
            if (view is TextView && view.isShown && view.getGlobalVisibleRect(Rect())) add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
    }

    fun showsVerse(text: String): Boolean = verseViews().any { text in it.text }

    /** Every text on screen: Compose texts, descriptions and verse views; none off the screen. */
    fun texts(): List<String> = nodes().filter(::onScreen).map { it.label() }.filter(String::isNotBlank) +
        verseViews().map { it.text.toString() }

    /**
     * A node counts only if it and every layout ancestor are placed and its window bounds overlap
     * the decor view. For example, a tab whose left edge is at 1200 on a decor 1080 wide is off
     * screen.
     */
    private fun onScreen(node: SemanticsNode): Boolean {
        var layout: LayoutInfo? = node.layoutInfo
        while (layout != null) {
            if (!layout.isPlaced) return false
            layout = layout.parentInfo
        }
        val bounds = node.boundsInWindow
        val decor = activity.window.decorView
        return bounds.right > 0 && bounds.left < decor.width && bounds.bottom > 0 && bounds.top < decor.height
    }

    /**
     * shows matches a substring of any text on screen, while count matches whole texts only.
     */
    fun shows(text: String): Boolean = texts().any { text in it }

    fun count(text: String): Int = texts().count { it == text }

    /**
     * A node matches if it is clickable and its own label, or any label in its subtree, equals the
     * text exactly, so a button whose text sits in a child Text is found. index selects among the
     * matches in tree order.
     */
    fun click(text: String, index: Int = 0) {
        val targets = nodes().filter { node ->
            SemanticsActions.OnClick in node.config && (node.label() == text || allTexts(node).contains(text))
        }
        check(targets.size > index) { "No clickable \"$text\" among ${texts()}" }
        // If the node has no action lambda, nothing is invoked, but settle still runs.
        targets[index].config[SemanticsActions.OnClick].action?.invoke()
        settle()
    }

    private fun allTexts(node: SemanticsNode): List<String> = listOf(node.label()) + node.children.flatMap(::allTexts)

    /** A finger moving through the points (fractions of the screen), 10 ms a step. */
    private fun touch(vararg points: Pair<Float, Float>) {
        // Events go to the first root found, which belongs to the activity window because roots
        // lists it before any dialogs.
        val view = roots().first().view
        val down = SystemClock.uptimeMillis()
        // The first point is DOWN, the last is UP and the points between are MOVE. All of them
        // share one down time, so they form a single gesture.
        points.forEachIndexed { index, (x, y) ->
            val action = when (index) {
                0 -> MotionEvent.ACTION_DOWN
                points.lastIndex -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            // The points are fractions, scaled here to the root view's size in pixels.
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x * view.width, y * view.height, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /** A drag across the screen at half its height, from fromX to toX. */
    fun swipe(fromX: Float, toX: Float) {
        // The 12 points are evenly spaced because step / 11 runs from 0 to 1. A swipe from 0.1 to
        // 0.9 moves about 0.073 of the width each step, over 110 ms of looper time.
        touch(*Array(12) { step -> fromX + (toX - fromX) * step / 11 to 0.5f })
        settle()
    }

    fun tap(x: Float, y: Float) {
        // Two identical points give one DOWN and one UP, since index 1 is also the last index.
        touch(x to y, x to y)
        // Only 40 ms and a single settle round follow, so two calls in a row stay about 80 ms of
        // looper time apart, close enough for a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        settle(rounds = 1)
    }

    /**
     * Dismisses the guide that opens on the first start, and fails if it is not there.
     */
    fun closeGuide() = click("Am înțeles")

    fun type(text: String) {
        // The first node in tree order that accepts SetText receives the query, and its content is
        // replaced, not appended to.
        val field = nodes().first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action?.invoke(androidx.compose.ui.text.AnnotatedString(text))
        settle()
    }

    companion object {
        /** Stands for the host's end of a crashed process: a device ends the app, the host goes on. */
        private val hostHandler = Thread.UncaughtExceptionHandler { _, _ -> }

        /**
         * The host runs every test in one process: a new start of the app drops what a process
         * keeps in memory (the open database, the log buffer and its crash handler).
         */
        fun startProcess() {
            // Closes and clears the database singleton by reflection, so the app opens the
            // database again as it would in a new process.
            AppDatabase::class.java.getDeclaredField("instance").run {
                isAccessible = true
                (get(null) as AppDatabase?)?.close()
                set(null, null)
            }
            // Clearing these flags makes AppLogger read its entries from storage again and install
            // its crash handler once more.
            listOf("crashHandlerInstalled", "loadedFromStorage").forEach { name ->
                AppLogger::class.java.getDeclaredField(name).run {
                    isAccessible = true
                    (get(AppLogger) as AtomicBoolean).set(false)
                }
            }
            // Set before onCreate, so whatever the app installs during onCreate starts from the
            // host handler and not from one left by an earlier start.
            Thread.setDefaultUncaughtExceptionHandler(hostHandler)
            // Runs the application's onCreate again, as a new process start would.
            RuntimeEnvironment.getApplication().onCreate()
        }
    }
}
