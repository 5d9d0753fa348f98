/*
 * Renders the scrollable stylus settings page. Each control reads its current value from a
 * `PaintViewModel` property and writes changes back through the matching `update*` extension, so
 * the view model holds every persisted setting. The page keeps only three pieces of local state,
 * the two pressure-curve dialog flags and `selectedBrand`, which say which overlay to draw. The
 * curve card and the brand device rows only set these values. The dialogs themselves are emitted
 * after the scrolling layout, and each dialog's `onDismiss` clears the value that opened it.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeDown
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.AutoFixHigh
import androidx.compose.material.icons.rounded.Brush
import androidx.compose.material.icons.rounded.ControlCamera
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.Timeline
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.getOrCreateStylusDriver
import com.ralvalor.paint.core.updateBrushCursorMode
import com.ralvalor.paint.core.updateCursorOutlineReflectsActualSize
import com.ralvalor.paint.core.updateCursorStyleMode
import com.ralvalor.paint.core.updateCustomPressureCurve
import com.ralvalor.paint.core.updateEraserCursorMode
import com.ralvalor.paint.core.updatePenModeSingleFingerPan
import com.ralvalor.paint.core.updatePenOnlyMode
import com.ralvalor.paint.core.updatePressureCurvePreset
import com.ralvalor.paint.core.updateStylusAudioEnabled
import com.ralvalor.paint.core.updateStylusAudioType
import com.ralvalor.paint.core.updateStylusAudioVolume
import com.ralvalor.paint.core.updateStylusPredictionMaster
import com.ralvalor.paint.core.stylus.StylusAudioType
import com.ralvalor.paint.core.stylus.StylusBrand
import com.ralvalor.paint.ui.home.stylus.CompactPressureCurveCard
import com.ralvalor.paint.ui.home.stylus.GenericStylusConfigDialog
import com.ralvalor.paint.ui.home.stylus.HonorStylusConfigDialog
import com.ralvalor.paint.ui.home.stylus.HuaweiStylusConfigDialog
import com.ralvalor.paint.ui.home.stylus.OppoStylusConfigDialog
import com.ralvalor.paint.ui.home.stylus.PressureCurveDetailDialog
import com.ralvalor.paint.ui.home.stylus.PressureCurveHelpDialog
import com.ralvalor.paint.ui.home.stylus.SamsungStylusConfigDialog
import com.ralvalor.paint.ui.home.stylus.VivoStylusConfigDialog
import com.ralvalor.paint.ui.home.stylus.XiaomiStylusConfigDialog
import com.ralvalor.paint.ui.theme.Theme

/**
 * 触控笔设置子页面。
 * 包含：触控预测、笔刷光标、笔声、压感曲线与品牌设备入口。
 */
@Composable
fun StylusSettingsSubPage(
    vm: PaintViewModel,
    showBackButton: Boolean = true,
    compact: Boolean = false,
    onBack: () -> Unit
) {
    // Theme colours for the page background, the curve card's icon tint and its title and
    // description text.
    val current = Theme.current
    val context = LocalContext.current
    // Set to true by the curve card's help and detail callbacks and reset by the dialogs'
    // `onDismiss`. Because they are held in `remember`, they survive recomposition but start as
    // false again each time the page enters composition.
    var showPressureHelp by remember { mutableStateOf(false) }
    var showPressureDetail by remember { mutableStateOf(false) }
    // `null` means no brand dialog is open. A device row sets it, and the `when` at the end of the
    // function draws the matching dialog. One variable means at most one brand dialog at a time.
    var selectedBrand: StylusBrand? by remember { mutableStateOf<StylusBrand?>(null) }
    // `remember` has no keys, so this runs only on the first composition of the page. Later
    // recompositions reuse the same driver even if `vm` or `context` change.
    val driver = remember { vm.getOrCreateStylusDriver(context) }
    // Detection also runs once per composition of the page and is not repeated on recomposition.
    // The list that builds the brand rows is therefore fixed while the page stays on screen.
    val detectedDevices = remember { driver.detectDevices() }
    // The position in this list is the stored mode value. `vm.brushCursorMode` and
    // `vm.eraserCursorMode` index into it, and the dropdown hands back the chosen position.
    // Reordering these strings would change what every saved mode means: 0 none, 1 drawing, 2
    // hover, 3 both.
    val cursorModeOptions = listOf(
        stringResource(R.string.stylus_cursor_mode_none),
        stringResource(R.string.stylus_cursor_mode_drawing),
        stringResource(R.string.stylus_cursor_mode_hover),
        stringResource(R.string.stylus_cursor_mode_both)
    )
    // Seven shapes indexed by `vm.cursorStyleMode` in the same way. Picking the fifth entry stores
    // 4, so the order here fixes the meaning of each stored number.
    val cursorShapeOptions = listOf(
        stringResource(R.string.stylus_cursor_shape_circle),
        stringResource(R.string.stylus_cursor_shape_crosshair),
        stringResource(R.string.stylus_cursor_shape_dot),
        stringResource(R.string.stylus_cursor_shape_none),
        stringResource(R.string.stylus_cursor_shape_system),
        stringResource(R.string.stylus_cursor_shape_circle_crosshair),
        stringResource(R.string.stylus_cursor_shape_brush_outline)
    )

    // The outer column fills the screen, paints the theme background and scrolls vertically. It
    // centres the inner column when the screen is wider than that column.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(current.bg)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Content is capped at 680 dp wide, so wide screens get a centred strip. `compact` cuts
        // the padding on every side from 20 dp to 12 dp.
        Column(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxWidth()
                .padding(horizontal = if (compact) 12.dp else 20.dp, vertical = if (compact) 12.dp else 20.dp),
        ) {
            // The back button appears only when `showBackButton` is true, and `onBack` is passed
            // straight through.
            SettingSubPageHeader(
                title = stringResource(R.string.settings_stylus),
                subtitle = stringResource(R.string.stylus_settings_desc),
                showBackButton = showBackButton,
                compact = compact,
                onBack = onBack
            )

            // ── 触控预测 ──
            SettingCategoryTitle(stringResource(R.string.stylus_category_touch_prediction))
            // Each item passes its index and the group's item count to `settingGroupShape`. The
            // count, 3 here, must match the number of items actually placed in the group.
            SettingGroup {
                // Bound to `vm.penOnlyMode`. The change is written straight to the view model, and
                // the switch redraws from the new value.
                SettingSwitchGroupItem(
                    icon = Icons.Rounded.Edit,
                    title = stringResource(R.string.settings_pen_mode),
                    subtitle = stringResource(R.string.stylus_pen_mode_desc),
                    checked = vm.penOnlyMode,
                    shape = settingGroupShape(0, 3),
                    onCheckedChange = { vm.updatePenOnlyMode(it) }
                )

                // The icon here is a drawable resource id rather than a vector icon, unlike its
                // neighbours.
                SettingSwitchGroupItem(
                    icon = R.drawable.ic_hand,
                    title = stringResource(R.string.settings_pen_mode_single_finger_pan_title),
                    subtitle = stringResource(R.string.settings_pen_mode_single_finger_pan_desc),
                    checked = vm.penModeSingleFingerPanEnabled,
                    shape = settingGroupShape(1, 3),
                    onCheckedChange = { vm.updatePenModeSingleFingerPan(it) }
                )

                SettingSwitchGroupItem(
                    icon = Icons.Rounded.Speed,
                    title = stringResource(R.string.stylus_prediction_title),
                    subtitle = stringResource(R.string.stylus_prediction_desc),
                    checked = vm.stylusPredictionMasterEnabled,
                    shape = settingGroupShape(2, 3),
                    onCheckedChange = { vm.updateStylusPredictionMaster(it) }
                )
            }

            // ── 笔刷光标 ──
            SettingCategoryTitle(stringResource(R.string.stylus_category_cursor))
            // Out-of-range stored values do not crash; `getOrElse` substitutes a default. The
            // defaults differ per item: a bad brush mode such as 9 shows the first option (none),
            // a bad eraser mode shows the last option (both), and a bad shape shows the first
            // shape. Only the label shown changes; the stored value stays as it is until the user
            // picks an option.
            SettingGroup {
                // 笔刷出现条件
                SettingDropdownGroupItem(
                    icon = Icons.Rounded.Brush,
                    title = stringResource(R.string.stylus_brush_cursor),
                    subtitle = stringResource(R.string.stylus_brush_cursor_desc),
                    value = cursorModeOptions.getOrElse(vm.brushCursorMode) { cursorModeOptions[0] },
                    options = cursorModeOptions,
                    shape = settingGroupShape(0, 4),
                    onChange = { vm.updateBrushCursorMode(it) }
                )

                // 橡皮出现条件
                SettingDropdownGroupItem(
                    icon = Icons.Rounded.AutoFixHigh,
                    title = stringResource(R.string.stylus_eraser_cursor),
                    subtitle = stringResource(R.string.stylus_eraser_cursor_desc),
                    value = cursorModeOptions.getOrElse(vm.eraserCursorMode) { cursorModeOptions.last() },
                    options = cursorModeOptions,
                    shape = settingGroupShape(1, 4),
                    onChange = { vm.updateEraserCursorMode(it) }
                )

                // 光标形状
                SettingDropdownGroupItem(
                    icon = Icons.Rounded.ControlCamera,
                    title = stringResource(R.string.stylus_cursor_style),
                    subtitle = stringResource(R.string.stylus_cursor_style_desc),
                    value = cursorShapeOptions.getOrElse(vm.cursorStyleMode) { cursorShapeOptions[0] },
                    options = cursorShapeOptions,
                    shape = settingGroupShape(2, 4),
                    onChange = { vm.updateCursorStyleMode(it) }
                )

                // 轮廓反馈
                SettingSwitchGroupItem(
                    icon = Icons.Rounded.RadioButtonUnchecked,
                    title = stringResource(R.string.stylus_cursor_outline_actual_size),
                    subtitle = stringResource(R.string.stylus_cursor_outline_actual_size_desc),
                    checked = vm.cursorOutlineReflectsActualSize,
                    shape = settingGroupShape(3, 4),
                    onCheckedChange = { vm.updateCursorOutlineReflectsActualSize(it) }
                )
            }

            // ── 笔声 ──
            run {
                // The order must match `StylusAudioType` ordinals. The shown value uses
                // `vm.stylusAudioType.ordinal`, and a pick is turned back with `fromOrdinal(idx)`,
                // so choosing the second entry passes 1.
                val typeOptions = listOf(
                    stringResource(R.string.stylus_audio_type_pencil),
                    stringResource(R.string.stylus_audio_type_ink),
                    stringResource(R.string.stylus_audio_type_tick)
                )
                SettingCategoryTitle(stringResource(R.string.stylus_sound_title))
                // The group's size depends on whether sound is on. This keeps the shape indices
                // consistent with the items actually drawn.
                SettingGroup {
                    // With sound off, only the switch is drawn, and it is shaped as a group of one
                    // (0 of 1). With sound on, it becomes 0 of 3, followed by type at 1 and volume
                    // at 2.
                    val subCount = if (vm.stylusAudioEnabled) 3 else 1
                    SettingSwitchGroupItem(
                        icon = Icons.AutoMirrored.Rounded.VolumeUp,
                        title = stringResource(R.string.stylus_sound_paper),
                        subtitle = stringResource(R.string.stylus_sound_paper_desc),
                        checked = vm.stylusAudioEnabled,
                        shape = settingGroupShape(0, subCount),
                        onCheckedChange = { vm.updateStylusAudioEnabled(it) }
                    )
                    // The type and volume rows exist only while sound is enabled. Turning the
                    // switch off removes them on the next recomposition.
                    if (vm.stylusAudioEnabled) {
                        // If the stored type's ordinal has no label in `typeOptions`, the first
                        // label (pencil) is shown instead.
                        SettingDropdownGroupItem(
                            icon = Icons.Rounded.Edit,
                            title = stringResource(R.string.stylus_sound_type),
                            subtitle = stringResource(R.string.stylus_sound_type_desc),
                            value = typeOptions.getOrElse(vm.stylusAudioType.ordinal) { typeOptions[0] },
                            options = typeOptions,
                            shape = settingGroupShape(1, subCount),
                            onChange = { idx -> vm.updateStylusAudioType(StylusAudioType.fromOrdinal(idx)) }
                        )
                        // Volume is a fraction where 1.0 means 100 %. The label multiplies by 100
                        // and truncates, so 0.455 shows "45%", while the slider receives the raw
                        // fraction.
                        SettingSliderGroupItem(
                            icon = Icons.AutoMirrored.Rounded.VolumeDown,
                            title = stringResource(R.string.stylus_sound_volume),
                            subtitle = stringResource(R.string.stylus_sound_volume_desc),
                            value = "${(vm.stylusAudioVolume * 100).toInt()}%",
                            progress = vm.stylusAudioVolume,
                            shape = settingGroupShape(2, subCount),
                            onProgressChange = { vm.updateStylusAudioVolume(it) }
                        )
                    }
                }
            }

            // ── 压感曲线 ──
            SettingCategoryTitle(stringResource(R.string.stylus_curve_title))
            // The curve section is a single card, so it is shaped as item 0 of a group of 1.
            SettingGroup {
                SettingCardBox(shape = settingGroupShape(0, 1)) {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // The icon and the two text lines form the header row above the curve
                        // preview.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            SettingIcon(
                                icon = Icons.Rounded.Timeline,
                                tint = current.icon
                            )
                            Spacer(Modifier.width(14.dp))
                            Column {
                                Text(
                                    text = stringResource(R.string.stylus_curve_mapping),
                                    color = current.text,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    text = stringResource(R.string.stylus_curve_mapping_desc),
                                    color = current.subText,
                                    fontSize = 12.sp,
                                    lineHeight = 16.sp
                                )
                            }
                        }
                        Spacer(Modifier.height(14.dp))
                        // The preview reads the control points and preset from the view model. A
                        // preset change is written straight back to the view model. The detail and
                        // help buttons only flip local flags, and the dialogs those flags open are
                        // drawn after the page layout.
                        CompactPressureCurveCard(
                            controlPoints = vm.pressureControlPoints,
                            preset = vm.pressureCurvePreset,
                            onPresetChange = { vm.updatePressureCurvePreset(it) },
                            onDetailClick = { showPressureDetail = true },
                            onHelpClick = { showPressureHelp = true }
                        )
                    }
                }
            }

            // ── 品牌专用触控笔 ──
            SettingCategoryTitle(stringResource(R.string.stylus_brand_devices))
            // One row per detected device. Each row's index and the list size give its position in
            // the group, so the first and last rows are shaped as the group's ends. An empty list
            // leaves the group with no items.
            SettingGroup {
                // 为每个检测到的设备生成一张卡片
                detectedDevices.forEachIndexed { index, device ->
                    val shape = settingGroupShape(index, detectedDevices.size)
                    // The branches differ only in the subtitle string and the brand written to
                    // `selectedBrand`. Title, support flag and connection flag all come from the
                    // detected device itself.
                    when (device.brand) {
                        // Tapping the row stores `OPPO_ONEPLUS`, which opens
                        // `OppoStylusConfigDialog` below.
                        StylusBrand.OPPO_ONEPLUS -> {
                            SettingStylusDeviceRow(
                                title = device.deviceName,
                                subtitle = stringResource(R.string.stylus_oppo_features),
                                isSupported = device.isCurrentDeviceSupported,
                                isConnected = device.isConnected,
                                shape = shape,
                                onClick = { selectedBrand = StylusBrand.OPPO_ONEPLUS }
                            )
                        }
                        StylusBrand.HUAWEI_MPENCIL -> {
                            SettingStylusDeviceRow(
                                title = device.deviceName,
                                subtitle = stringResource(R.string.stylus_huawei_features),
                                isSupported = device.isCurrentDeviceSupported,
                                isConnected = device.isConnected,
                                shape = shape,
                                onClick = { selectedBrand = StylusBrand.HUAWEI_MPENCIL }
                            )
                        }
                        StylusBrand.HONOR_MAGIC_PENCIL -> {
                            SettingStylusDeviceRow(
                                title = device.deviceName,
                                subtitle = stringResource(R.string.stylus_honor_features),
                                isSupported = device.isCurrentDeviceSupported,
                                isConnected = device.isConnected,
                                shape = shape,
                                onClick = { selectedBrand = StylusBrand.HONOR_MAGIC_PENCIL }
                            )
                        }
                        // Tapping the row stores `SAMSUNG_SPEN`, which opens
                        // `SamsungStylusConfigDialog` below.
                        StylusBrand.SAMSUNG_SPEN -> {
                            SettingStylusDeviceRow(
                                title = device.deviceName,
                                subtitle = stringResource(R.string.stylus_samsung_features),
                                isSupported = device.isCurrentDeviceSupported,
                                isConnected = device.isConnected,
                                shape = shape,
                                onClick = { selectedBrand = StylusBrand.SAMSUNG_SPEN }
                            )
                        }
                        StylusBrand.XIAOMI_STYLUS -> {
                            SettingStylusDeviceRow(
                                title = device.deviceName,
                                subtitle = stringResource(R.string.stylus_xiaomi_features),
                                isSupported = device.isCurrentDeviceSupported,
                                isConnected = device.isConnected,
                                shape = shape,
                                onClick = { selectedBrand = StylusBrand.XIAOMI_STYLUS }
                            )
                        }
                        StylusBrand.VIVO_PENCIL -> {
                            SettingStylusDeviceRow(
                                title = device.deviceName,
                                subtitle = stringResource(R.string.stylus_vivo_features),
                                isSupported = device.isCurrentDeviceSupported,
                                isConnected = device.isConnected,
                                shape = shape,
                                onClick = { selectedBrand = StylusBrand.VIVO_PENCIL }
                            )
                        }
                        // Devices not matched to a listed brand arrive as `GENERIC` and open the
                        // generic config dialog.
                        StylusBrand.GENERIC -> {
                            SettingStylusDeviceRow(
                                title = device.deviceName,
                                subtitle = stringResource(R.string.stylus_generic_features),
                                isSupported = device.isCurrentDeviceSupported,
                                isConnected = device.isConnected,
                                shape = shape,
                                onClick = { selectedBrand = StylusBrand.GENERIC }
                            )
                        }
                    }
                }
            }

            // Leaves 80 dp of empty space after the last group, at the end of the scroll range.
            Spacer(Modifier.height(80.dp))
        }
    }

    // Pressure curve dialogs
    if (showPressureHelp) {
        // Closing the help dialog resets its flag, which removes it on the next recomposition.
        PressureCurveHelpDialog(onDismiss = { showPressureHelp = false })
    }
    if (showPressureDetail) {
        // Point edits go to `updateCustomPressureCurve`, and preset picks go to
        // `updatePressureCurvePreset`. Because the card behind the dialog reads the same
        // `vm.pressureControlPoints` and `vm.pressureCurvePreset`, it shows the same curve as the
        // dialog.
        PressureCurveDetailDialog(
            controlPoints = vm.pressureControlPoints,
            activePreset = vm.pressureCurvePreset,
            onPointsChange = { vm.updateCustomPressureCurve(it) },
            onPresetChange = { vm.updatePressureCurvePreset(it) },
            onDismiss = { showPressureDetail = false }
        )
    }

    // Brand-specific config dialogs
    when (selectedBrand) {
        // Each branch passes the whole view model to the brand dialog, and dismissing it sets
        // `selectedBrand` back to `null`. A `null` value falls to the `else` branch, so nothing is
        // drawn when no row has been tapped.
        StylusBrand.OPPO_ONEPLUS -> OppoStylusConfigDialog(vm, onDismiss = { selectedBrand = null })
        StylusBrand.HUAWEI_MPENCIL -> HuaweiStylusConfigDialog(vm, onDismiss = { selectedBrand = null })
        StylusBrand.HONOR_MAGIC_PENCIL -> HonorStylusConfigDialog(vm, onDismiss = { selectedBrand = null })
        StylusBrand.SAMSUNG_SPEN -> SamsungStylusConfigDialog(vm, onDismiss = { selectedBrand = null })
        StylusBrand.XIAOMI_STYLUS -> XiaomiStylusConfigDialog(vm, onDismiss = { selectedBrand = null })
        StylusBrand.VIVO_PENCIL -> VivoStylusConfigDialog(vm, onDismiss = { selectedBrand = null })
        // `GENERIC` has its own dialog. The `else` branch therefore only handles the `null` case.
        StylusBrand.GENERIC -> GenericStylusConfigDialog(vm, onDismiss = { selectedBrand = null })
        else -> {}
    }
}
