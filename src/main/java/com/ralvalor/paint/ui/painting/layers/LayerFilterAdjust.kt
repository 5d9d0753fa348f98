/*
 * Runs the filter-adjustment panel, which previews, resets, cancels or applies a filter on a set
 * of layers, or edits the stored config of a single adjustment layer. FilterAdjustPage picks the
 * mode from the indices and seeds FilterAdjustState from the layer's snapshot JSON. It sends every
 * parameter change through sendPreview, which chooses a curves, gradient-map or numeric-parameter
 * path. For adjustment layers, pushes are throttled to one per 35 ms, and at most one trailing
 * push waits in a file-level slot posted on the main looper. Cancel and apply clear that slot
 * before they restore or commit, so a late push cannot land on top of the result; ordinary filters
 * open a preview session first and end with commitFilter or cancelFilter.
 */
package com.ralvalor.paint.ui.painting.layers

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.applyCurvesLUTPreview
import com.ralvalor.paint.core.applyGradientMapPreview
import com.ralvalor.paint.core.beginFilterPreview
import com.ralvalor.paint.core.cancelFilter
import com.ralvalor.paint.core.commitAdjustmentConfig
import com.ralvalor.paint.core.commitFilter
import com.ralvalor.paint.core.previewAdjustmentConfig
import com.ralvalor.paint.core.restoreAdjustmentConfig
import com.ralvalor.paint.core.snapshotAdjustmentConfig
import com.ralvalor.paint.core.toggleLayerVisible
import com.ralvalor.paint.model.AdjustmentConfigCodec
import com.ralvalor.paint.model.LayerNodeType
import com.ralvalor.paint.ui.components.noRippleClickable
import com.ralvalor.paint.ui.painting.panels.NumericValueInputDialog
import com.ralvalor.paint.ui.theme.morandi

// ===== 滤镜调整页 =====

@Composable
fun FilterAdjustPage(
    vm: PaintViewModel,
    indices: List<Int>,
    filterId: Int,
    filterName: String,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    // With an empty list the page targets the view model's current layer; with several indices,
    // only the first is examined below.
    val selIdx = indices.firstOrNull() ?: vm.currentLayerIndex
    // Adjustment mode needs exactly one index that is in range and points at an ADJUSTMENT node,
    // so a multi-layer selection always takes the ordinary filter path.
    val isEditAdjust = indices.size == 1 && selIdx in vm.layers.indices && vm.layers[selIdx].nodeType == LayerNodeType.ADJUSTMENT
    // Holds the config as it stood on entry: cancel restores it, and apply passes it alongside the
    // new config; ordinary filters keep an empty string here.
    val committedAdjustJson = remember(isEditAdjust) { if (isEditAdjust) vm.snapshotAdjustmentConfig(selIdx) else "" }
    
    // Created once per page; the FilterAdjustState defaults are overwritten only when the snapshot
    // decodes to a non-null config.
    val state = remember {
        FilterAdjustState().apply {
            if (isEditAdjust && committedAdjustJson.isNotEmpty()) {
                val cfg = AdjustmentConfigCodec.decodeJson(committedAdjustJson)
                if (cfg != null) {
                    applyConfigToState(cfg, this)
                }
            }
        }
    }
    // Handed to FilterAdjustControls together with its setter; this page only relays it.
    var paramTick by remember { mutableIntStateOf(0) }
    // Index into filterParamDefinitions(filterId) of the parameter whose numeric dialog is open;
    // null means no dialog.
    var editHex by remember { mutableStateOf<Int?>(null) } 
    // Time of the last throttled adjustment push, read by sendPreview and updated through its
    // callback; while it is still 0, the first unforced push passes the 35 ms check.
    var lastPreviewMs by remember { mutableStateOf(0L) }
    
    // This runs once on entry. An adjustment layer gets a forced push so the throttle cannot delay
    // it. Ordinary filters must open a preview session on the indices before the first push.
    LaunchedEffect(Unit) {
        if (isEditAdjust) {
            sendPreview(state, isEditAdjust, filterId, vm, selIdx, indices, lastPreviewMs, true) { lastPreviewMs = it }
        } else {
            vm.beginFilterPreview(indices)
            sendPreview(state, isEditAdjust, filterId, vm, selIdx, indices, lastPreviewMs) { lastPreviewMs = it }
        }
    }
    
    Column(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            val title = if (indices.size > 1) stringResource(R.string.filter_multi_layers_format, filterName, indices.size) else filterName
            Text(title, color = morandi.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.weight(1f))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // 预览开关：调整层切换图层可见性；普通滤镜开启预览或取消滤镜。
                val vis = if (isEditAdjust && !vm.layers.getOrNull(selIdx)?.visible.let { it == null } ) vm.layers[selIdx].visible else state.isPreview
                // The eye reflects the real visibility of an adjustment layer that still exists,
                // and otherwise reflects the local preview flag.
                Box(Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).background(if (vis) morandi.accent.copy(0.2f) else Color.Transparent).noRippleClickable {
                    // The flag flips in both modes, and for adjustment layers it still gates the
                    // curves and gradient-map pushes, which check it themselves.
                    state.isPreview = !state.isPreview
                        if (isEditAdjust) {
                            if (selIdx in vm.layers.indices) vm.toggleLayerVisible(selIdx)
                        } else {
                            // Turning preview back on re-pushes the current parameters, while
                            // turning it off drops the preview on the same indices.
                            if (state.isPreview) sendPreview(state, isEditAdjust, filterId, vm, selIdx, indices, lastPreviewMs) { lastPreviewMs = it }
                            else vm.cancelFilter(indices)
                        }
                }, Alignment.Center) {
                    Icon(painterResource(if (vis) R.drawable.ic_eye else R.drawable.ic_eye_off), stringResource(R.string.preview), Modifier.size(16.dp), tint = if (vis) morandi.accent else morandi.subText)
                }
                Box(Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).noRippleClickable {
                    // 重置所有参数为默认值
                    state.adjustmentLutSnapshot = null
                    // Each curve channel goes back to the identity line from (0,0) to (255,255).
                    state.curveChannels.forEach { (_, v) -> 
                        v.clear(); v.addAll(listOf(Offset(0f, 0f), Offset(255f, 255f)))
                    }
                    state.customGradStops.clear()
                    // The default gradient is rebuilt with fixed stop ids 1 to 4 at positions 0,
                    // 0.35, 0.70 and 1.
                    state.customGradStops.addAll(listOf(
                        CustomGradStop(1L, 0.00f, Color(0xFF2C0B38)),
                        CustomGradStop(2L, 0.35f, Color(0xFFB82E55)),
                        CustomGradStop(3L, 0.70f, Color(0xFFE88A35)),
                        CustomGradStop(4L, 1.00f, Color(0xFFFFF6A5))
                    ))
                    state.reverseGradient = false
                    
                    state.hue = 0f; state.sat = 1f; state.bright = 1f; state.contrast = 1f; state.cr = 0f; state.mg = 0f; state.yb = 0f
                    state.blurRadius = 8f; state.motionAngle = 0f; state.motionDist = 12f; state.sharpenAmt = 1f; state.mosaicSize = 10f
                    state.noiseAmt = 20f; state.glitchOffset = 8f
                    state.levelBlack = 0f; state.levelWhite = 255f; state.levelGamma = 1f; 
                    state.tempVal = 0f; state.tintVal = 0f; state.thresholdVal = 128f; state.posterizeLevels = 4f;
                    state.bloomThresh = 180f; state.bloomRadius = 15f; state.bloomIntensity = 1.2f
                    state.shadowAngle = 45f; state.shadowDist = 12f; state.shadowRadius = 10f; state.shadowOpacity = 0.6f
                    
                    state.oilRadius = 3f; state.radialBlurAmt = 15f
                    state.halftoneDotSize = 10f
                    state.exposureVal = 0f; state.exposureGamma = 1f
                    state.edgeGlowStrength = 2f; state.defocusRadius = 8f
                    state.lumOpacityInvert = false
                    state.shadowBoost = 30f; state.highlightReduce = 30f
                    state.vibranceAmt = 40f
                    state.colorToAlphaTarget = 0xFFFFFF; state.colorToAlphaTol = 20f; state.colorToAlphaSmooth = 15f
                    
                    state.rippleAmp = 10f; state.rippleFreq = 12f
                    state.twirlAngle = 90f; state.twirlRadius = 150f
                    state.surfaceBlurRadius = 6f; state.surfaceBlurThresh = 25f
                    state.scanlineSpacing = 4f; state.scanlineIntensity = 40f
                    // This push is not forced, so for an adjustment layer it is deferred to a trailing
                    // push if another went out less than 35 ms earlier.
                    sendPreview(state, isEditAdjust, filterId, vm, selIdx, indices, lastPreviewMs) { lastPreviewMs = it }
                }, Alignment.Center) {
                    Icon(painterResource(R.drawable.ic_refresh), stringResource(R.string.reset), Modifier.size(16.dp), tint = morandi.icon)
                }
                // Cancel drops any pending trailing push first, or it could fire after the restore
                // and re-apply the edited config.
                Box(Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).noRippleClickable {
                    // 取消：调整层恢复进入时的配置，普通滤镜取消预览
                    cancelAdjustFlush()
                    // Restores the JSON captured on entry, so the edits made on this page are
                    // undone.
                    if (isEditAdjust) vm.restoreAdjustmentConfig(selIdx, committedAdjustJson)
                    else vm.cancelFilter(indices)
                    onBack()
                }, Alignment.Center) {
                    Icon(painterResource(R.drawable.ic_x), stringResource(R.string.common_cancel), Modifier.size(16.dp), tint = morandi.icon)
                }
                Box(Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).background(morandi.accent).noRippleClickable {
                    // A trailing push landing after the commit would put a preview on top of the
                    // committed config, so it is dropped here too.
                    cancelAdjustFlush()
                    // Re-checked at click time because the layer list may have changed while the
                    // page was open; if the layer is no longer an adjustment node, commitFilter
                    // runs instead.
                    if (isEditAdjust && selIdx in vm.layers.indices && vm.layers[selIdx].nodeType == LayerNodeType.ADJUSTMENT) {
                        when (filterId) {
                            // Curves and gradient map carry their result as a LUT, so the four
                            // numeric params go out as zeros.
                            FILTER_CURVES -> vm.commitAdjustmentConfig(
                                selIdx, FILTER_CURVES, 0.0, 0.0, 0.0, 0.0,
                                buildAdjustmentCurvesLut(state), committedAdjustJson,
                            )
                            FILTER_GRADIENT_MAP -> vm.commitAdjustmentConfig(
                                selIdx, FILTER_GRADIENT_MAP, 0.0, 0.0, 0.0, 0.0,
                                buildAdjustmentGradientLut(state), committedAdjustJson,
                            )
                            else -> {
                                // When adjustParamsOf returns null, every slot falls back to 0.0.
                                val p = adjustParamsOf(state, filterId)
                                vm.commitAdjustmentConfig(
                                    selIdx, filterId,
                                    p?.p1 ?: 0.0, p?.p2 ?: 0.0, p?.p3 ?: 0.0, p?.p4 ?: 0.0,
                                    null, committedAdjustJson,
                                )
                            }
                        }
                    } else vm.commitFilter(indices, filterName)
                    // Both commit paths end here, while cancel leaves through onBack instead.
                    onDone()
                }, Alignment.Center) {
                    Icon(painterResource(R.drawable.ic_check), stringResource(R.string.common_apply), Modifier.size(16.dp), tint = Color.White)
                }
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(morandi.border))
        // The parameter area starts scrolling once its content grows past 420 dp.
        Column(Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The callbacks in order are the tick setter, the opener of the numeric dialog by
            // parameter index, the generic preview, the curves preview and the gradient-map
            // preview.
            FilterAdjustControls(
                state, filterId, paramTick,
                { paramTick = it },
                { editHex = it },
                { sendPreview(state, isEditAdjust, filterId, vm, selIdx, indices, lastPreviewMs) { lastPreviewMs = it } },
                { sendCurvesPreview(state, isEditAdjust, vm, selIdx, indices) },
                { sendGradientMapPreview(state, isEditAdjust, vm, selIdx, indices) },
            )
        }
    }

    // 数值输入对话框：直接编辑单个参数
    if (editHex != null) {
        val defs = filterParamDefinitions(filterId)
        // An index with no definition yields null, and then no dialog is drawn.
        val def = editHex?.let { defs.getOrNull(it) }
        if (def != null) {
            NumericValueInputDialog(
                def.name, def.getter(state), def.range.start, def.range.endInclusive, def.unit,
                { v ->
                    def.setter(state, v)
                    // The new value is previewed through the same throttled path as the generic
                    // preview callback before the dialog closes.
                    sendPreview(state, isEditAdjust, filterId, vm, selIdx, indices, lastPreviewMs) { lastPreviewMs = it }
                    editHex = null
                },
                { editHex = null },
            )
        }
    }
}

private fun sendCurvesPreview(
    state: FilterAdjustState,
    isEditAdjust: Boolean,
    model: PaintViewModel,
    selIdx: Int,
    indices: List<Int>,
) {
    // Unlike sendPreview, this returns early for adjustment layers as well when the preview flag
    // is off.
    if (!state.isPreview) return
    if (isEditAdjust) {
        // The adjustment layer receives the whole curve set as one LUT, with zero numeric params.
        model.previewAdjustmentConfig(selIdx, FILTER_CURVES, 0.0, 0.0, 0.0, 0.0, buildAdjustmentCurvesLut(state))
    } else {
        // A channel with no point list falls back to these identity endpoints.
        val defPts = listOf(Offset(0f, 0f), Offset(255f, 255f))
        // 通道 0 为主曲线，先于 R/G/B 各通道曲线应用
        val lutM = calculateMonotoneCubicSplineLUT(state.curveChannels[0] ?: defPts)
        val lutR = calculateMonotoneCubicSplineLUT(state.curveChannels[1] ?: defPts)
        val lutG = calculateMonotoneCubicSplineLUT(state.curveChannels[2] ?: defPts)
        val lutB = calculateMonotoneCubicSplineLUT(state.curveChannels[3] ?: defPts)
        val r = ByteArray(256); val g = ByteArray(256); val b = ByteArray(256)
        for (i in 0 until 256) {
            // The master curve is applied before each channel curve, and and 0xFF turns the signed
            // byte back into an index from 0 to 255: if master stores 150 as -106 and red maps 150
            // to 200, then r[i] holds 200.
            val m = lutM[i].toInt() and 0xFF
            r[i] = lutR[m]
            g[i] = lutG[m]
            b[i] = lutB[m]
        }
        // Three 256-entry tables, one per colour channel, are applied to every index in the list.
        model.applyCurvesLUTPreview(indices, r, g, b)
    }
}

private fun sendGradientMapPreview(
    state: FilterAdjustState,
    isEditAdjust: Boolean,
    model: PaintViewModel,
    selIdx: Int,
    indices: List<Int>,
) {
    if (!state.isPreview) return
    if (isEditAdjust) {
        model.previewAdjustmentConfig(selIdx, FILTER_GRADIENT_MAP, 0.0, 0.0, 0.0, 0.0, buildAdjustmentGradientLut(state))
    } else {
        // The stops and the reverse flag together produce one LUT that is pushed to all the
        // indices.
        val lut = generateGradientLUTFromStops(state.customGradStops, state.reverseGradient)
        model.applyGradientMapPreview(indices, lut)
    }
}

private fun sendPreview(
    state: FilterAdjustState,
    isEditAdjust: Boolean,
    filterId: Int,
    model: PaintViewModel,
    selIdx: Int,
    indices: List<Int>,
    lastPreviewMs: Long,
    force: Boolean = false,
    onLastPreviewMsChange: (Long) -> Unit,
) {
    // Ordinary filters with preview off push nothing, while adjustment layers pass this gate
    // whatever the flag says.
    if (!state.isPreview && !isEditAdjust) return
    // 调整层预览节流：两次推送间隔至少 35ms，force 时跳过
    if (isEditAdjust && !force) {
        // For example, with the last push at 1000 ms and a call at 1020 ms the gap is 20, so the
        // call is dropped and a trailing push is posted 15 ms later, at 1035.
        val now = System.currentTimeMillis()
        // Dropped calls leave the timestamp unchanged, and forced calls neither check nor update
        // it.
        // A dropped call schedules one trailing forced push that reads the latest state.
        if (now - lastPreviewMs < 35) {
            // Only one trailing push is kept, so a newer dropped call replaces the older one.
            cancelAdjustFlush()
            val r = Runnable {
                // The slot is emptied before pushing, so that it never points at a runnable that
                // has already run.
                adjustFlushRunnable = null
                // Forced, so it skips the gap check and reads the state at run time rather than
                // when it was scheduled.
                sendPreview(state, isEditAdjust, filterId, model, selIdx, indices, lastPreviewMs, true, onLastPreviewMsChange)
            }
            adjustFlushRunnable = r
            adjustFlushHandler.postDelayed(r, 35 - (now - lastPreviewMs))
            return
        }
        // Only unforced pushes that pass the gap check record their time.
        onLastPreviewMsChange(now)
    }
    // Curves and gradient map build LUTs, and all other ids send numeric params or go through
    // dispatchFilterPreview.
    when (filterId) {
        FILTER_CURVES -> sendCurvesPreview(state, isEditAdjust, model, selIdx, indices)
        FILTER_GRADIENT_MAP -> sendGradientMapPreview(state, isEditAdjust, model, selIdx, indices)
        else -> {
            if (isEditAdjust) {
                val p = adjustParamsOf(state, filterId)
                model.previewAdjustmentConfig(selIdx, filterId, p?.p1 ?: 0.0, p?.p2 ?: 0.0, p?.p3 ?: 0.0, p?.p4 ?: 0.0)
            } else {
                dispatchFilterPreview(model, indices, filterId, state)
            }
        }
    }
}

/**
 * Bound to the main looper, so trailing pushes run on the UI thread; it and the slot below are
 * file-level, shared by every page instance.
 */
private val adjustFlushHandler = Handler(Looper.getMainLooper())
/**
 * Holds the pending trailing push, or null; only sendPreview sets it, and it is cleared when the
 * push runs or is cancelled.
 */
private var adjustFlushRunnable: Runnable? = null

/**
 * Called before cancel and apply and before each new trailing push is scheduled; with nothing
 * pending it only resets the slot to null.
 */
private fun cancelAdjustFlush() {
    adjustFlushRunnable?.let { adjustFlushHandler.removeCallbacks(it) }
    adjustFlushRunnable = null
}
