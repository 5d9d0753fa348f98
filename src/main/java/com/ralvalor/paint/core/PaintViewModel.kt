/*
 * Holds the app's UI and editing state in one AndroidViewModel, with a few small helpers beside
 * it. The bulk of its fields are Compose snapshot delegates, so composables that read them
 * recompose when a new value is assigned. A smaller set are plain or @Volatile fields that the UI
 * does not observe, such as the render size, stroke flags and running jobs, and some of these can
 * be read or written off the main thread. Toasts are posted through a main-looper Handler, so any
 * thread can ask for one. Brush panel scroll, favourite presets and quick brush window geometry
 * are saved to SharedPreferences as JSON strings. The init block runs after every property
 * initializer and calls syncSettingsFromPrefs, loadBrushPresets and restoreQuickWindowStates in
 * that order.
 */
package com.ralvalor.paint.core

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.lifecycle.AndroidViewModel
import com.ralvalor.paint.core.stylus.StylusAudioType
import com.ralvalor.paint.core.stylus.StylusDriver
import com.ralvalor.paint.model.CanvasAdjustState
import com.ralvalor.paint.model.CanvasEditAction
import com.ralvalor.paint.model.DrawingGuideConfig
import com.ralvalor.paint.model.EncloseFillRegionMode
import com.ralvalor.paint.model.FloatingUiConfig
import com.ralvalor.paint.model.GestureConfig
import com.ralvalor.paint.model.Interaction3DMode
import com.ralvalor.paint.model.LassoSubMode
import com.ralvalor.paint.model.Model3DState
import com.ralvalor.paint.model.Project
import com.ralvalor.paint.model.QuickAction
import com.ralvalor.paint.model.QuickShapeResult
import com.ralvalor.paint.model.RenderScheduleMode
import com.ralvalor.paint.model.ShadingAssistConfig
import com.ralvalor.paint.model.Tool
import com.ralvalor.paint.model.UiPanelOcclusionTracker
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

private const val STROKE_BATCH_CAPACITY = 256
private const val STROKE_MERGE_TRIGGER_MS = 16L
private const val STROKE_START_KICK_MS = 24L
private const val STROKE_MERGE_MAX_SAMPLES = 32

/**
 * Being internal, this cap can be read from any file of the module, not only this one.
 */
internal const val MAX_REFERENCE_IMAGES = 50

// Atomically decrements the value, but never below zero.
fun AtomicInteger.decrementPositive() {
    // A compare-and-set loop: each pass reads the current value and tries to swap in the value one
    // lower. The swap fails if another thread changed the value in between, and the loop then
    // retries with a fresh read.
    while (true) {
        val current = get()
        // At 0 or below it returns without writing. Example: the value is 1 and two threads both
        // read 1. One compareAndSet moves it to 0. The other's compareAndSet fails, so it rereads
        // 0 and returns, and the count ends at 0 rather than -1.
        if (current <= 0 || compareAndSet(current, current - 1)) return
    }
}

/** The app's shared preferences file. */
fun PaintViewModel.prefs(): SharedPreferences =
    appContext.getSharedPreferences("paint_prefs", Context.MODE_PRIVATE)

/**
 * The one view model of the app: the state every page reads and writes, held as Compose snapshot
 * state. Its operations live in the extension files beside it (PaintViewModel*.kt).
 */
class PaintViewModel(application: Application) : AndroidViewModel(application) {

    /** One row of the layer list, as the native engine reports it. */
    data class LayerUiState(
        val index: Int,
        val id: Long,
        val name: String,
        val visible: Boolean = true,
        val locked: Boolean = false,
        val alphaLocked: Boolean = false,
        val isGroup: Boolean = false,
        val nodeType: Int = 0,
        val depth: Int = 0,
        val colorLabel: Int = 0,
        val clipped: Boolean = false,
        val alphaInherited: Boolean = false,
        val isBackground: Boolean = false,
        val soloed: Boolean = false,
        val opacity: Double = 1.0,
        val blendMode: String = "normal",
        val isStrokeLayer: Boolean = false,
        val strokeSize: Int = 0,
        val strokeColor: Int = 0,
        val strokePosition: Int = 0,
        val strokeOpacity: Int = 0,
        val fillColor: Int = 0,
        val passThrough: Boolean = false,
    )

    /** A layer row being dragged in the layer panel. */
    data class LayerDragState(
        val layer: LayerUiState,
        val groupIds: Set<Long>,
        val isGroup: Boolean,
        val groupCount: Int,
        val fingerX: Float,
        val fingerY: Float,
        val dxRow: Float,
        val dyRow: Float,
        val w: Float,
        val rowPx: Float,
    ) {
        /**
         * These getters are aliases for constructor properties under other names and store nothing
         * themselves. Because of that, the data class's equals, hashCode, copy and toString see
         * only the ten constructor values.
         */
        val startX get() = fingerX
        val startY get() = fingerY
        val grabOffsetX get() = dxRow
        val grabOffsetY get() = dyRow
        val isMulti get() = isGroup
        val multiCount get() = groupCount
        val cardWidthPx get() = w
        val cardHeightPx get() = rowPx
        val draggedIds get() = groupIds
    }

    /** A colour palette: colours as hex strings. */
    data class ColorPaletteItem(val id: String, val name: String, val colors: List<String>)

    // The value -2 is kept apart from -1, which is the starting value of selectedLayerIndex
    // further down. Code that compares against this constant must not treat the two as the same.
    companion object {
        /** selectedLayerIndex value that stands for the background. */
        const val SELECTED_BACKGROUND_INDEX = -2
    }

    // This is the application context, not an activity's, so the view model can hold it for its
    // whole life without keeping an activity alive.
    val appContext: Context = application.applicationContext
    // Runnables posted here run on the main thread, whichever thread posts them.
    val mainHandler = Handler(Looper.getMainLooper())

    // Always true: appContext is a non-null val that is set once during construction.
    fun hasAppContext(): Boolean = true

    // The spread operator passes the varargs on as separate format arguments, not as one array
    // argument.
    fun getString(@StringRes resId: Int, vararg args: Any?): String = appContext.getString(resId, *args)

    // Formats the string resource with formatArgs first, then hands the resulting text and iconRes
    // to the String overload below.
    fun showActionToast(@StringRes messageRes: Int, iconRes: Int? = null, vararg formatArgs: Any?) =
        showActionToast(appContext.getString(messageRes, *formatArgs), iconRes)

    // The toast is built and shown inside a post to the main handler, so this can be called from a
    // background thread. Even when called on the main thread, the toast appears only after the
    // current main-thread work has finished.
    fun showActionToast(message: String, iconRes: Int? = null) {
        mainHandler.post { Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show() }
    }

    // ── Pages and home ──
    var currentPage by mutableStateOf(Page.HOME)
    // The private backing field plus a read-only getter and a setter function mean every change
    // goes through setHomeSelectedTab. Reads still subscribe a composable to the value, because
    // the field is snapshot state.
    private var homeTab by mutableIntStateOf(0)
    val homeSelectedTab: Int get() = homeTab
    fun setHomeSelectedTab(tab: Int) { homeTab = tab }
    var projects by mutableStateOf<List<Project>>(emptyList())
    // Like homeTab, this is written only through setCurrentFolder. A null value is a valid state,
    // not a missing one.
    private var folder by mutableStateOf<Project?>(null)
    /** The gallery folder being shown; null is the projects folder itself. */
    val currentFolder: Project? get() = folder
    fun setCurrentFolder(project: Project?) { folder = project }
    var settingsInitialSubPage by mutableStateOf("MAIN")
    // blockingLoading and blockingLoadingMessage are two separate states, so setting the flag does
    // not clear or change the message.
    var blockingLoading by mutableStateOf(false)
    var blockingLoadingMessage by mutableStateOf("")
    var pendingExternalImageUri by mutableStateOf<Uri?>(null)
    var pendingExternalBrushUris by mutableStateOf<List<Uri>>(emptyList())
    var showLowStorageDialog by mutableStateOf(false)
    var lowStorageMessage by mutableStateOf("")
    val localBackupState = LocalBackupState()
    var authorProfile by mutableStateOf(AuthorProfile())

    // ── Settings ──
    var accentColorHex by mutableStateOf("")
    var monetEnabled by mutableStateOf(false)
    var canvasBgColorHex by mutableStateOf("DEFAULT")
    var blurBackground by mutableStateOf(true)
    // The Float and Int state factories used here and below store unboxed primitives. Plain
    // mutableStateOf, used for the Boolean and Double fields, boxes its value.
    var popupPanelOpacity by mutableFloatStateOf(0.94f)
    var leftHandMode by mutableStateOf(false)
    var panelPinningEnabled by mutableStateOf(true)
    var floatingUiConfig by mutableStateOf(FloatingUiConfig())
    var promptSaveOnExit by mutableStateOf(true)
    var autoSaveEnabled by mutableStateOf(true)
    // This value, like every literal default in this class, is only what the field holds until the
    // init block at the end calls syncSettingsFromPrefs.
    var autoSaveIntervalMinutes by mutableIntStateOf(5)
    var autoSaveMaxSnapshots by mutableIntStateOf(8)
    var autoSaveToastEnabled by mutableStateOf(true)
    var undoToastEnabled by mutableStateOf(true)
    var renderScheduleMode by mutableStateOf(RenderScheduleMode.BALANCED)
    var maxUndoSteps by mutableIntStateOf(50)
    // Long state holds a byte count; it starts at 0 before anything has been measured into it.
    var referenceCacheBytes by mutableLongStateOf(0L)
    var referenceCacheClearing by mutableStateOf(false)
    var penOnlyMode by mutableStateOf(false)
    var penModeSingleFingerPanEnabled by mutableStateOf(false)
    var penModeStylusEyedropperEnabled by mutableStateOf(false)
    var stylusPredictionMasterEnabled by mutableStateOf(true)
    var frontBufferPredictionEnabled by mutableStateOf(false)
    var brushCursorMode by mutableIntStateOf(0)
    var eraserCursorMode by mutableIntStateOf(3)
    var cursorStyleMode by mutableIntStateOf(0)
    var cursorOutlineReflectsActualSize by mutableStateOf(false)
    var stylusAudioEnabled by mutableStateOf(false)
    var stylusAudioType by mutableStateOf(StylusAudioType.PENCIL)
    var stylusAudioVolume by mutableFloatStateOf(0.5f)
    // This is a plain field, not snapshot state, so assigning a driver does not make any
    // composable recompose.
    var stylusDriver: StylusDriver? = null
    // The curve starts as just its two end points (0,0) and (1,1), a straight diagonal, next to
    // the preset name LINEAR.
    var pressureControlPoints by mutableStateOf(listOf(Offset(0f, 0f), Offset(1f, 1f)))
    var pressureCurvePreset by mutableStateOf("LINEAR")
    var longPressEyedropperEnabled by mutableStateOf(true)
    var eyedropperSensitivity by mutableIntStateOf(3)
    var eyedropperOffsetEnabled by mutableStateOf(false)
    var strokeSmoothingType by mutableIntStateOf(1)
    var allowEdgeBackGesture by mutableStateOf(false)
    var backKeyAction by mutableIntStateOf(0)
    // Both lists start empty. Changes take effect only by assigning a new list, because snapshot
    // state notices assignment, not changes made inside a list.
    var canvasEditMenuActions by mutableStateOf<List<CanvasEditAction>>(emptyList())
    var pinnedTools by mutableStateOf<List<Tool>>(emptyList())
    var toolbarSqueezedWarningDismissed by mutableStateOf(false)
    var showToolbarSqueezedDialog by mutableStateOf(false)
    var shortcutRecordingActive by mutableStateOf(false)
    /** Runs the painting page's shortcut for a key no control took (MainActivity's onKeyDown/onKeyUp); set while the page shows. */
    var shortcutKeyHandler: ((android.view.KeyEvent) -> Boolean)? = null
    /** Shortcut bindings that differ from the defaults (PaintViewModelShortcuts.kt). */
    var shortcutBindings by mutableStateOf<Map<String, String>>(emptyMap())
    var gestureConfig by mutableStateOf(GestureConfig())
    /** Full screen (a gesture's action): the painting page shows the canvas alone. */
    var isFullscreen by mutableStateOf(false)
    /** Fit canvas (a gesture's action) asks the painting page to reset its view; the page clears it. */
    var fitCanvasRequested by mutableStateOf(false)
    var strokeStabilizer by mutableFloatStateOf(0.3f)
    // Holds a boxed Double in plain mutableStateOf, unlike strokeStabilizer above, which is a
    // Float state.
    var strokeSmoothnessDistanceMin by mutableStateOf(10.0)
    var canvasEditMenuOpen by mutableStateOf(false)
    var targetSettingsTab by mutableStateOf<String?>(null)
    var isLandscapeMode by mutableStateOf(false)

    // ── Document ──
    var docName by mutableStateOf("")
    /** The open project's file, where saveProject writes. */
    var currentProjectPath = ""
    var docWidth by mutableIntStateOf(0)
    var docHeight by mutableIntStateOf(0)
    // Defaults to 300 until a document or the settings sync supplies another value.
    var docDpi by mutableIntStateOf(300)
    var colorMode by mutableStateOf("RGB")
    var canvasCreatedTime by mutableLongStateOf(0L)
    var elapsedSeconds by mutableLongStateOf(0L)
    var totalStrokes by mutableIntStateOf(0)
    var modified by mutableStateOf(false)
    // Kept apart from modified, so one can be set or cleared without touching the other.
    var hasPendingMajorOp by mutableStateOf(false)
    var isImportingMedia by mutableStateOf(false)

    // ── Layers ──
    var layers by mutableStateOf<List<LayerUiState>>(emptyList())
    // Derived from layers on every read, so it cannot drift from the list's size.
    val layerCount: Int get() = layers.size
    var currentLayerIndex by mutableIntStateOf(0)
    // Starts at -1 rather than 0, and -1 is also different from SELECTED_BACKGROUND_INDEX (-2).
    var selectedLayerIndex by mutableIntStateOf(-1)
    // The set is read-only, so a change means assigning a new set. This is also how Compose gets
    // notified.
    var selectedLayerIndices by mutableStateOf<Set<Int>>(emptySet())
    var collapsedGroupNames by mutableStateOf<Set<String>>(emptySet())
    var isBackgroundVisible by mutableStateOf(true)
    var layerRevision by mutableIntStateOf(0)
    // A null value means no drag record is held. The finger position lives in the two float states
    // below, so a finger move writes a single float instead of building a new LayerDragState.
    var activeLayerDrag by mutableStateOf<LayerDragState?>(null)
    var layerDragFingerX by mutableFloatStateOf(0f)
    var layerDragFingerY by mutableFloatStateOf(0f)
    var isLayerDragSettling by mutableStateOf(false)
    var isLayerDragGroupSettle by mutableStateOf(false)
    // The settle start and end offsets are nullable and independent of isLayerDragSettling. Code
    // reading them has to handle null even while settling is true.
    var layerDragSettleFrom by mutableStateOf<Offset?>(null)
    var layerDragSettleTo by mutableStateOf<Offset?>(null)
    var layerPanelOpen by mutableStateOf(false)
    var isLayerPanelPinned by mutableStateOf(false)
    /** The layer whose settings the layer panel shows; null shows the list. */
    var layerPanelDetailId by mutableStateOf<Long?>(null)
    /** The layers the filter card works on; null while the card is closed. */
    var filterTargetIndices by mutableStateOf<List<Int>?>(null)
    /** The filter whose page the filter card opens on (a filter shortcut), or null for the card's list. */
    var filterCardFilterId by mutableStateOf<Int?>(null)

    // ── Rendering and view ──
    @Volatile var coreW = 0
    @Volatile var coreH = 0
    var renderW by mutableIntStateOf(0)
    var renderH by mutableIntStateOf(0)
    // A nullable plain field. Callers must check for null before posting to it.
    var renderHandler: Handler? = null
    // Each of these flags is read and written without a lock. Volatile gives visibility only, so a
    // read followed by a write is not atomic.
    @Volatile var displayBufferInvalid = false
    @Volatile var renderFollowUpPending = false
    @Volatile var isStrokeRenderActive = false
    /** A stroke's first sample, until the engine starts the stroke (beginStroke). */
    internal var pendingStrokeStart: FloatArray? = null
    // A plain Long, neither volatile nor snapshot state.
    var tileRevision = 0L
    internal val displayTiles = DisplayTileState()
    var realInkSink: RealInkSink? = null
    val liquifyPresentation = LiquifyPresentation()
    // Volatile, so an update written on one thread is seen by readers on other threads.
    @Volatile var liquifyPresentationGesture = 0
    /** The space key is held: one-finger drags pan the view. */
    var spacePanHeld by mutableStateOf(false)
    val mirrorGate = MirrorLiveGate()
    // The default mutableStateOf policy compares values with equals, and Bitmap does not override
    // equals. Drawing into the same Bitmap and assigning it again is therefore not seen as a
    // change, while a plain counter like displayRevision does register one.
    var displayBitmap by mutableStateOf<Bitmap?>(null)
    var displayRevision by mutableIntStateOf(0)
    var transformPreviewBitmap by mutableStateOf<ImageBitmap?>(null)
    var importTransformPending by mutableStateOf(false)
    var viewFlipX by mutableStateOf(false)
    var viewFlipY by mutableStateOf(false)
    var isViewTransformLocked by mutableStateOf(false)
    var pixelGridEnabled by mutableStateOf(false)
    // This is snapshot state for the UI. It is separate from the volatile isStrokeRenderActive
    // above, and setting one does not set the other.
    var isStrokeSessionActive by mutableStateOf(false)
    val panelOcclusion = UiPanelOcclusionTracker()
    var canvasAdjustState by mutableStateOf(CanvasAdjustState())
    var canvasAdjustPanelOffset by mutableStateOf(Offset.Zero)
    var canvasEditBusy by mutableStateOf(false)
    var canvasEditCapabilities by mutableIntStateOf(0)
    var canvasClipboardAvailable by mutableStateOf(false)
    var quickMenuAnchor by mutableStateOf<Offset?>(null)
    // Starts at -1, which is outside every list index.
    var quickMenuHoverIndex by mutableIntStateOf(-1)

    // ── Brush ──
    private var toolId by mutableStateOf("brush")
    /** The tool in use before the current one, for the quick action "Switch to last tool". */
    var previousToolId: String? = null
    // The setter records the old tool only when the id actually changes. Example: brush, then
    // eraser gives previous = brush and current = eraser. Setting eraser again keeps previous as
    // brush. Reads go through the snapshot-backed toolId, but previousToolId is a plain field the
    // UI does not observe.
    var currentToolId: String
        get() = toolId
        set(id) { if (id != toolId) previousToolId = toolId; toolId = id }
    var brushPresets by mutableStateOf<List<BrushPresetInfo>>(emptyList())
    var brushPresetIndex by mutableIntStateOf(0)
    /** Each tool's brush (PaintViewModelBrushes.kt), keyed by tool id. */
    var toolBrushStates by mutableStateOf<Map<String, ToolBrushState>>(emptyMap())
    // A plain nullable field. Null is its resting value.
    var activeStrokeOriginalPresetIndex: Int? = null
    // A plain HashMap with no synchronisation, and not snapshot state. Putting entries into it
    // neither recomposes anything nor is safe across threads.
    val brushParams = HashMap<String, BrushParams>()
    var customBrushGroups by mutableStateOf<List<String>>(emptyList())
    private var quickBrushNames by mutableStateOf<List<String>>(emptyList())
    /** Preset names of the quick brush window, in display order. */
    val quickBrushOrder: List<String> get() = quickBrushNames
    // This only replaces the in-memory list. The order reaches disk only when
    // persistQuickBrushState runs later.
    fun setQuickBrushOrder(names: List<String>) { quickBrushNames = names }
    /** Names of the favourite presets (PaintViewModelBrushes.kt: toggleFavoriteBrush). */
    internal var favoriteBrushNames by mutableStateOf<Set<String>>(emptySet())
    /** Per brush panel category, the preset list's first visible item and its offset. */
    internal var categoryPresetScroll by mutableStateOf<Map<String, Pair<Int, Int>>>(emptyMap())
    var brushPanelGridView by mutableStateOf(false)
    /** The brush panel is shown (the all-tools panel, the tool rail's brush tool). */
    var brushPanelOpen by mutableStateOf(false)
    var isBrushPanelPinned by mutableStateOf(false)
    /** Recently selected presets, newest first (the panel's "最近" category). */
    internal var recentBrushNames by mutableStateOf<List<String>>(emptyList())
    /** A running brush import: files done of all (PaintViewModelBrushImport.kt). */
    var brushImportProgress by mutableStateOf<BrushImportProgress?>(null)
    // The selected category, detail index and category scroll are the fields
    // persistBrushPanelState writes to JSON, along with the grid flag and the per-category scroll
    // map.
    var brushPanelSelectedCategory by mutableStateOf<String?>(null)
    var brushPanelDetailIndex by mutableStateOf<Int?>(null)
    var brushCategoryScrollIndex by mutableIntStateOf(0)
    var brushCategoryScrollOffset by mutableIntStateOf(0)
    var brushOutlinePolygons by mutableStateOf<List<FloatArray>?>(null)
    var brushColor by mutableStateOf("#000000")
    var brushSecondaryColor by mutableStateOf("#FFFFFF")
    // Each brush setting is its own snapshot state, so a slider writes one field and only the
    // readers of that field recompose.
    var brushSize by mutableStateOf(20.0)
    var brushOpacity by mutableStateOf(1.0)
    var brushFlow by mutableStateOf(1.0)
    var brushSpacing by mutableStateOf(0.1)
    var brushAngle by mutableStateOf(0.0)
    var brushScatter by mutableStateOf(0.0)
    var brushFade by mutableStateOf(1.0)
    var brushSoftness by mutableStateOf(1.0)
    var brushRatio by mutableStateOf(1.0)
    var brushSharpness by mutableStateOf(0.0)
    var brushRotation by mutableStateOf(0.0)
    var brushCompositeOp by mutableStateOf("normal")
    var brushAntiAliasing by mutableIntStateOf(1)
    var brushTipShape by mutableIntStateOf(0)
    var brushRandomFlipX by mutableStateOf(false)
    var brushRandomFlipY by mutableStateOf(false)
    var brushFollowDirection by mutableStateOf(false)
    var brushStreamline by mutableStateOf(0.0)
    var brushTaper by mutableStateOf(0.0)
    var brushTextureEnabled by mutableStateOf(false)
    var brushTextureScale by mutableStateOf(1.0)
    var brushTextureStrength by mutableStateOf(0.5)
    var brushTextureMode by mutableStateOf("multiply")
    var brushTexturePattern by mutableStateOf("")
    var brushHueJitter by mutableStateOf(0.0)
    var brushSatJitter by mutableStateOf(0.0)
    var brushValJitter by mutableStateOf(0.0)
    var brushSecondaryMix by mutableStateOf(0.0)
    var brushPressureColorMix by mutableStateOf(false)
    var brushPressureEnabled by mutableStateOf(true)
    var brushPressureSize by mutableStateOf(1.0)
    var brushPressureOpacity by mutableStateOf(1.0)
    var brushPressureFlow by mutableStateOf(1.0)
    var brushSpeedSize by mutableStateOf(0.0)
    var brushPressureCurve by mutableIntStateOf(0)
    // The size limits start at 1.0 and 500.0, and the starting brushSize of 20.0 lies between
    // them.
    var brushMinSizeLimit by mutableStateOf(1.0)
    var brushMaxSizeLimit by mutableStateOf(500.0)
    var brushTipAsset by mutableStateOf("")
    var brushPaintOpId by mutableStateOf("defaultpaintop")
    var brushAirbrush by mutableStateOf(false)
    var brushAirbrushRate by mutableStateOf(30.0)
    var brushSmudgeRate by mutableStateOf(0.5)
    var brushSmudgeLength by mutableStateOf(0.5)
    var brushSpikes by mutableIntStateOf(2)
    var brushJitterAngle by mutableStateOf(0.0)
    var brushJitterSize by mutableStateOf(0.0)
    var brushMaskingEnabled by mutableStateOf(false)
    var brushMaskingCompositeOp by mutableStateOf("multiply")
    var brushMaskingSizeRatio by mutableStateOf(1.0)
    var brushMaskingSpacing by mutableStateOf(0.1)
    var brushMaskingTipAsset by mutableStateOf("")
    var brushMaskingTipShape by mutableIntStateOf(0)
    var brushMaskingFade by mutableStateOf(0.0)
    var brushMaskingSoftness by mutableStateOf(1.0)
    var brushRotationSensor by mutableStateOf("drawingangle")
    var brushScatterSensor by mutableStateOf("fuzzy")
    var brushSizeSensor by mutableStateOf("pressure")
    var brushOpacitySensor by mutableStateOf("pressure")
    var brushFlowSensor by mutableStateOf("pressure")
    var brushAuthor by mutableStateOf("RalvalorPaint")
    var brushIsAuthorLocked by mutableStateOf(false)
    var brushDescription by mutableStateOf("")
    var brushVersion by mutableStateOf("1.0")
    var brushColorRate by mutableStateOf(0.5)
    var brushSmudgeMode by mutableIntStateOf(0)

    /** Remembers the preset list's scroll for [category]; [persist] saves the panel state too. */
    fun saveCategoryPresetScroll(category: String?, index: Int, offset: Int, persist: Boolean) {
        // A new map is built with plus, and that new map is what the state change carries. A null
        // category is stored under the key "", so it shares an entry with a category actually
        // named "". A repeated category replaces its earlier pair. Example: category "ink" with
        // index 3 and offset 40 maps "ink" to the pair (3, 40).
        categoryPresetScroll = categoryPresetScroll + ((category ?: "") to (index to offset))
        // With persist false, the position stays in memory until the next persistBrushPanelState
        // call writes the whole map.
        if (persist) persistBrushPanelState()
    }

    fun persistBrushPanelState() {
        val scroll = JSONObject()
        // Each category becomes a two-item JSON array of index then offset. Example: "ink" mapped
        // to (3, 40) becomes "ink":[3,40].
        for ((cat, pos) in categoryPresetScroll) scroll.put(cat, JSONArray().put(pos.first).put(pos.second))
        // A null category is written as "", and a null detail index as -1, so the JSON never holds
        // JSON null for them.
        val o = JSONObject().put("grid", brushPanelGridView).put("category", brushPanelSelectedCategory ?: "")
            .put("detail", brushPanelDetailIndex ?: -1)
            .put("catIndex", brushCategoryScrollIndex).put("catOffset", brushCategoryScrollOffset).put("scroll", scroll)
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // The whole JSON string replaces whatever was stored under the key before.
        prefs().edit().putString(BRUSH_PANEL_PREF_KEY, o.toString()).apply()
    }

    // A plain set lookup; the state read subscribes any composable that calls it.
    fun isFavoriteBrush(name: String): Boolean = name in favoriteBrushNames

    /** Adds preset [name] to the favourites, or takes it out. */
    fun toggleFavoriteBrush(name: String) {
        // Set minus and plus build a new set, which triggers recomposition. Example: with
        // favourites {A}, toggling A gives the empty set and toggling B gives {A, B}. The change
        // is saved at once, because favourites are written inside the quick brush JSON.
        favoriteBrushNames = if (name in favoriteBrushNames) favoriteBrushNames - name else favoriteBrushNames + name
        persistQuickBrushState()
    }

    /** Saves the quick brush window (open, place, size), its preset order and the favourites. */
    fun persistQuickBrushState() {
        // Window geometry is written as doubles, so the starting -1f position is stored as -1.0.
        // The preset order keeps its list order; favourites are written in the set's iteration
        // order.
        val o = JSONObject().put("open", quickBrushWindowOpen)
            .put("x", quickBrushWindowX.toDouble()).put("y", quickBrushWindowY.toDouble())
            .put("w", quickBrushWindowWidth.toDouble()).put("h", quickBrushWindowHeight.toDouble())
            .put("order", JSONArray(quickBrushOrder)).put("favorites", JSONArray(favoriteBrushNames.toList()))
        // The favourites and the window state share this one key, so saving either one rewrites
        // the other as well.
        prefs().edit().putString(QUICK_BRUSH_PREF_KEY, o.toString()).apply()
    }

    // ── Colour ──
    var colorModel by mutableStateOf("HSV")
    var colorPanelTab by mutableIntStateOf(0)
    var isColorPanelPinned by mutableStateOf(false)
    var colorPanelOffset by mutableStateOf(Offset.Zero)
    var colorHarmonyModeName by mutableStateOf("COMPLEMENTARY")
    var colorHarmonyBaseHue by mutableFloatStateOf(-1f)
    var colorHarmonySubTab by mutableIntStateOf(0)
    var colorSphereBaseHex by mutableStateOf("")
    var allPalettes by mutableStateOf<List<ColorPaletteItem>>(emptyList())
    var defaultPaletteId by mutableStateOf("")
    // Returns the first palette whose id equals defaultPaletteId. It returns null when none
    // matches, including when the list is empty. Duplicate ids resolve to the earliest entry.
    fun getDefaultPalette(): ColorPaletteItem? = allPalettes.firstOrNull { it.id == defaultPaletteId }

    // ── Tools ──
    var fillTolerance by mutableIntStateOf(32)
    var fillSampleLayers by mutableIntStateOf(0)
    var fillExpand by mutableIntStateOf(0)
    var fillFeather by mutableIntStateOf(0)
    var fillCloseGap by mutableIntStateOf(0)
    var fillPattern by mutableStateOf<FillPattern?>(null)
    var encloseFillCloseGap by mutableIntStateOf(0)
    var encloseFillTolerance by mutableIntStateOf(32)
    var encloseFillSampleLayers by mutableIntStateOf(0)
    var encloseFillExpand by mutableIntStateOf(0)
    var encloseFillFeather by mutableIntStateOf(0)
    var encloseFillRegionMode by mutableStateOf(EncloseFillRegionMode.ALL)
    // The literal 0xFF000000 is larger than Int.MAX_VALUE, so Kotlin types it as Long. toInt()
    // keeps the low 32 bits, which gives -16777216 with the same bit pattern.
    var encloseFillSpecificColor by mutableIntStateOf(0xFF000000.toInt())
    var encloseFillIncludeContour by mutableStateOf(false)
    val gradientState = GradientState()
    var gradientRepeat by mutableIntStateOf(0)
    var gradientReverse by mutableStateOf(false)
    var drawingGuide by mutableStateOf(DrawingGuideConfig())
    var drawingGuidePanelOpen by mutableStateOf(false)
    var drawingGuideLinesVisible by mutableStateOf(true)
    /** The shape tool's shape (PaintViewModelShapes.kt). */
    val shapeState = ShapeState()

    // ── Selection ──
    var hasSelection by mutableStateOf(false)
    var selectionOutlinePath by mutableStateOf<Path?>(null)
    var selectionOverlayBitmap by mutableStateOf<Bitmap?>(null)
    var selectionMode by mutableIntStateOf(0)
    // Selection tolerance is a Float state, while the fill tolerances above are Int states, even
    // though all three start at 32.
    var selectionTolerance by mutableFloatStateOf(32f)
    var selectionCloseGap by mutableFloatStateOf(0f)
    var selectionSampleLayers by mutableIntStateOf(0)
    var pickerSampleLayers by mutableIntStateOf(0)
    // Holds an Int taken from LassoSubMode.FREEHAND, not an enum value.
    var lassoSubMode by mutableIntStateOf(LassoSubMode.FREEHAND)
    // Both lists are replaced as a whole on each change. Nothing in this class keeps them the same
    // length as each other.
    var lassoMultiPoints by mutableStateOf<List<Offset>>(emptyList())
    var lassoSegmentCounts by mutableStateOf<List<Int>>(emptyList())
    var savedSelectionsPopupOpen by mutableStateOf(false)
    var savedSelections by mutableStateOf<List<SavedSelectionUiItem>>(emptyList())

    // ── Quick shape ──
    var activeQuickShape by mutableStateOf<QuickShapeResult?>(null)
    var quickShapeCommitting by mutableStateOf(false)
    var quickShapeEnabled by mutableStateOf(true)
    var quickShapeQuadrilateralEnabled by mutableStateOf(true)
    var quickShapeCurveEnabled by mutableStateOf(true)
    var quickShapeArcEnabled by mutableStateOf(true)
    var quickShapeRelaxedEnabled by mutableStateOf(false)
    var quickShapeAngleSnapEnabled by mutableStateOf(true)
    var quickShapePerPointPressureEnabled by mutableStateOf(false)
    var quickShapeBoxHandlesEnabled by mutableStateOf(true)
    var quickShapeContourEnabled by mutableStateOf(true)
    var quickShapeCurvedContourEnabled by mutableStateOf(false)
    var quickShapeConversionsEnabled by mutableStateOf(true)
    /** The held stroke's samples and the shape first recognised from them (PaintViewModelQuickShape.kt). */
    internal var quickShapeSamples = FloatArray(0)
    // A plain field, not snapshot state, so setting it does not recompose anything.
    internal var quickShapeRecognized: QuickShapeResult? = null

    // ── Quick windows ──
    var quickActionWindowOpen by mutableStateOf(false)
    var quickActionWindowWasOpen by mutableStateOf(false)
    var quickActionWindowX by mutableFloatStateOf(-1f)
    var quickActionWindowY by mutableFloatStateOf(-1f)
    var quickActionWindowWidth by mutableFloatStateOf(0f)
    var quickActionWindowHeight by mutableFloatStateOf(0f)
    // Each quick window has the same six fields: open, wasOpen, x, y, width and height. For the
    // brush window, persistQuickBrushState saves open, x, y, width and height, but not wasOpen.
    var quickBrushWindowOpen by mutableStateOf(false)
    var quickBrushWindowWasOpen by mutableStateOf(false)
    var quickBrushWindowX by mutableFloatStateOf(-1f)
    var quickBrushWindowY by mutableFloatStateOf(-1f)
    var quickBrushWindowWidth by mutableFloatStateOf(0f)
    var quickBrushWindowHeight by mutableFloatStateOf(0f)
    var quickColorWindowOpen by mutableStateOf(false)
    var quickColorWindowWasOpen by mutableStateOf(false)
    var quickColorWindowX by mutableFloatStateOf(-1f)
    var quickColorWindowY by mutableFloatStateOf(-1f)
    var quickColorWindowWidth by mutableFloatStateOf(0f)
    var quickColorWindowHeight by mutableFloatStateOf(0f)
    var quickOklchWindowOpen by mutableStateOf(false)
    var quickOklchWindowWasOpen by mutableStateOf(false)
    var quickOklchWindowX by mutableFloatStateOf(-1f)
    var quickOklchWindowY by mutableFloatStateOf(-1f)
    var quickOklchWindowWidth by mutableFloatStateOf(0f)
    var quickOklchWindowHeight by mutableFloatStateOf(0f)
    var quickLayerWindowOpen by mutableStateOf(false)
    var quickLayerWindowWasOpen by mutableStateOf(false)
    var quickLayerWindowX by mutableFloatStateOf(-1f)
    var quickLayerWindowY by mutableFloatStateOf(-1f)
    var quickLayerWindowWidth by mutableFloatStateOf(0f)
    var quickLayerWindowHeight by mutableFloatStateOf(0f)
    // A collapse flag only the layer window has; the other quick windows have no such field.
    var quickLayerCollapsed by mutableStateOf(false)
    /** The quick action window's buttons, in order. */
    var quickActions by mutableStateOf(QuickAction.DEFAULT_ACTIONS)

    // ── References ──
    var referenceWindowOpen by mutableStateOf(false)
    var referenceWindowWasOpen by mutableStateOf(false)
    var referenceWindowX by mutableFloatStateOf(-1f)
    var referenceWindowY by mutableFloatStateOf(-1f)
    // Unlike the quick windows, which start at 0 by 0, the reference window starts with a size of
    // 280 by 320.
    var referenceWindowWidth by mutableFloatStateOf(280f)
    var referenceWindowHeight by mutableFloatStateOf(320f)
    var referenceActiveTab by mutableIntStateOf(0)
    // Holds File objects, not loaded images, and is replaced as a whole list on each change.
    var referenceImages by mutableStateOf<List<File>>(emptyList())
    // Zoom starts at 1, with rotation and pan at 0; flip and grayscale start off.
    var referenceZoom by mutableFloatStateOf(1f)
    var referenceRotation by mutableFloatStateOf(0f)
    var referencePanX by mutableFloatStateOf(0f)
    var referencePanY by mutableFloatStateOf(0f)
    var referenceIsFlipped by mutableStateOf(false)
    var referenceIsGrayscale by mutableStateOf(false)
    var referenceAllowRotation by mutableStateOf(true)
    var referenceBarsCollapsed by mutableStateOf(false)
    var referenceCanvasRevision by mutableIntStateOf(0)
    // A coroutine Mutex: waiting for it suspends rather than blocks a thread. It is not reentrant,
    // so a coroutine that already holds it and calls lock again suspends forever.
    val referenceIoMutex = Mutex()

    // ── Animation, recording, replay ──
    val anim = AnimationState()
    /** The running playback (PaintViewModelAnimation.kt: animationTogglePlay). */
    var animationPlayJob: Job? = null
    val recorder = PaintRecorder()
    // A plain nullable field. Null is its resting value and it is not observed by the UI.
    var replaySession: ReplaySession? = null

    // ── 3D models ──
    var active3DLayers by mutableStateOf<Map<Long, Model3DState>>(emptyMap())
    var active3DInteractionMode by mutableStateOf(Interaction3DMode.ROTATE)
    var active3DSelectedJointName by mutableStateOf<String?>(null)
    var active3DBoneAxis by mutableIntStateOf(-1)
    var jointPositionEditMode by mutableStateOf(false)
    var show3DPosePanel by mutableStateOf(false)
    var live3DPreviewBitmap by mutableStateOf<Bitmap?>(null)
    // The undo and redo stacks are immutable lists in state. A push or pop means assigning a new
    // list, and that assignment also updates canUndo3D and canRedo3D below.
    var undo3DStack by mutableStateOf<List<Model3DState>>(emptyList())
    var redo3DStack by mutableStateOf<List<Model3DState>>(emptyList())
    val canUndo3D: Boolean get() = undo3DStack.isNotEmpty()
    val canRedo3D: Boolean get() = redo3DStack.isNotEmpty()
    // getOrNull turns an out-of-range index, such as -1 or one past the end, into null instead of
    // an exception. The map is then looked up by layer id, not by index. Example: with layers [A
    // id 7, B id 9], index 1 and an entry for 9, this returns that entry; with index 2 it returns
    // null.
    val currentLayer3DState: Model3DState?
        get() = layers.getOrNull(currentLayerIndex)?.let { active3DLayers[it.id] }
    // True exactly when the lookup above finds a state, so a layer missing from active3DLayers
    // counts as not 3D.
    val isCurrentLayer3D: Boolean get() = currentLayer3DState != null

    // ── Shading assist ──
    var shadingAssistDialogOpen by mutableStateOf(false)
    var shadingAssistIsProcessing by mutableStateOf(false)
    var shadingAssistConfig by mutableStateOf(ShadingAssistConfig())
    var shadingAssistBaseBitmap by mutableStateOf<Bitmap?>(null)
    var shadingAssistLineBitmap by mutableStateOf<Bitmap?>(null)
    var shadingAssistPreviewBitmap by mutableStateOf<Bitmap?>(null)
    // Both job handles are plain fields. Assigning a new job does not cancel the one it replaces.
    var shadingAssistComputeJob: Job? = null
    var shadingAssistRenderJob: Job? = null
    // Kept between renders: the depth so a smoothness change rebuilds only the normals, the normals for re-lighting.
    @Volatile var shadingAssistRawDepth: ShadingAssistEngine.RawDepthData? = null
    // Each reference is volatile on its own, but the depth and normal fields are written
    // separately. A reader on another thread can see a new depth alongside the old normals.
    @Volatile var shadingAssistNormalField: ShadingAssistEngine.NormalField? = null

    // Kotlin runs property initializers and init blocks in the order they appear in the class.
    // With this block last, every field above is initialized before these three calls run. Moving
    // it higher would let them reach delegates that are not yet set.
    init {
        syncSettingsFromPrefs()
        loadBrushPresets()
        restoreQuickWindowStates()
    }
}
