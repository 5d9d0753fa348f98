package com.ralvalor.paint.core

import kotlinx.coroutines.Job
import org.json.JSONArray

/** Preferences key of the per-preset [BrushParams] records ([PaintViewModel.brushParams]). */
const val BRUSH_PARAMS_PREF_KEY = "brush_params"

/** The delayed engine reload of an edited `.kpp` preset; a reset or a studio revert cancels it. */
internal var pendingKppReloadJob: Job? = null

/** Saves [PaintViewModel.brushParams] as one JSON array of [LegacyBrushParamsCodec] records. */
fun PaintViewModel.persistBrushParams() {
    val records = JSONArray()
    for ((name, p) in brushParams) records.put(LegacyBrushParamsCodec.encode(name, p))
    prefs().edit().putString(BRUSH_PARAMS_PREF_KEY, records.toString()).apply()
}

/**
 * The brush settings the UI shows now, as the [BrushParams] of preset [name]. The customized
 * flags are the caller's; [stored] (the preset's saved record) gives the dynamic options and the
 * customized mark. Only an eraser preset keeps the "erase" composite op the eraser tool forces.
 */
internal fun currentBrushParamsFromVm(
    vm: PaintViewModel, name: String,
    dynamicsCustomized: Boolean, smudgeCustomized: Boolean, spacingCustomized: Boolean,
    stored: BrushParams?, isEraser: Boolean,
): BrushParams = BrushParams(
    size = vm.brushSize, opacity = vm.brushOpacity, flow = vm.brushFlow, spacing = vm.brushSpacing,
    angle = vm.brushAngle, scatter = vm.brushScatter, fade = vm.brushFade, softness = vm.brushSoftness,
    ratio = vm.brushRatio, sharpness = vm.brushSharpness, rotation = vm.brushRotation,
    compositeOp = if (isEraser || vm.brushCompositeOp != "erase") vm.brushCompositeOp
        else stored?.compositeOp ?: "normal",
    antiAliasing = vm.brushAntiAliasing, tipShape = vm.brushTipShape,
    randomFlipX = vm.brushRandomFlipX, randomFlipY = vm.brushRandomFlipY,
    followDirection = vm.brushFollowDirection, streamline = vm.brushStreamline, taper = vm.brushTaper,
    textureEnabled = vm.brushTextureEnabled, textureScale = vm.brushTextureScale,
    textureStrength = vm.brushTextureStrength, textureMode = vm.brushTextureMode,
    texturePattern = vm.brushTexturePattern,
    hueJitter = vm.brushHueJitter, satJitter = vm.brushSatJitter, valJitter = vm.brushValJitter,
    secondaryMix = vm.brushSecondaryMix, pressureColorMix = vm.brushPressureColorMix,
    pressureEnabled = vm.brushPressureEnabled, pressureSize = vm.brushPressureSize,
    pressureOpacity = vm.brushPressureOpacity, pressureFlow = vm.brushPressureFlow,
    speedSize = vm.brushSpeedSize, pressureCurve = vm.brushPressureCurve,
    minSizeLimit = vm.brushMinSizeLimit, maxSizeLimit = vm.brushMaxSizeLimit,
    tipAsset = vm.brushTipAsset, paintOpId = vm.brushPaintOpId,
    airbrush = vm.brushAirbrush, airbrushRate = vm.brushAirbrushRate,
    smudgeRate = vm.brushSmudgeRate, smudgeLength = vm.brushSmudgeLength, spikes = vm.brushSpikes,
    jitterAngle = vm.brushJitterAngle, jitterSize = vm.brushJitterSize,
    author = vm.brushAuthor, isAuthorLocked = vm.brushIsAuthorLocked,
    description = vm.brushDescription, version = vm.brushVersion,
    isCustomized = stored?.isCustomized ?: false,
    dynamicsCustomized = dynamicsCustomized, smudgeCustomized = smudgeCustomized,
    spacingCustomized = spacingCustomized,
    maskingEnabled = vm.brushMaskingEnabled, maskingCompositeOp = vm.brushMaskingCompositeOp,
    maskingSizeRatio = vm.brushMaskingSizeRatio, maskingSpacing = vm.brushMaskingSpacing,
    maskingTipAsset = vm.brushMaskingTipAsset, maskingTipShape = vm.brushMaskingTipShape,
    maskingFade = vm.brushMaskingFade, maskingSoftness = vm.brushMaskingSoftness,
    rotationSensor = vm.brushRotationSensor, scatterSensor = vm.brushScatterSensor,
    sizeSensor = vm.brushSizeSensor, opacitySensor = vm.brushOpacitySensor,
    flowSensor = vm.brushFlowSensor,
    colorRate = vm.brushColorRate, smudgeMode = vm.brushSmudgeMode,
    dynamicOptions = stored?.dynamicOptions ?: emptyMap(),
)
