/*
 * Builds the floating controls for the selection and color-picker tools with Compose. Every
 * control reads its current value from PaintViewModel and writes changes back through the view
 * model's extension functions. The panel keeps no selection data of its own, apart from three
 * post-processing slider values. The caller owns whether the property area is open, through
 * propsOpen and onToggleProps. It also owns the polygon vertices and their handlers, while lasso
 * points are read straight from the view model.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.cancelLassoMulti
import com.ralvalor.paint.core.clearSelectionAction
import com.ralvalor.paint.core.contractSelection
import com.ralvalor.paint.core.copyOrCutSelection
import com.ralvalor.paint.core.discardTransientTransformSelection
import com.ralvalor.paint.core.expandSelection
import com.ralvalor.paint.core.featherSelection
import com.ralvalor.paint.core.finishLassoMulti
import com.ralvalor.paint.core.invertSelectionAction
import com.ralvalor.paint.core.smoothSelection
import com.ralvalor.paint.core.undoLassoPoint
import com.ralvalor.paint.core.updateLassoSubMode
import com.ralvalor.paint.core.updatePickerSampleLayers
import com.ralvalor.paint.core.updateSelectionCloseGap
import com.ralvalor.paint.core.updateSelectionMode
import com.ralvalor.paint.core.updateSelectionSampleLayers
import com.ralvalor.paint.core.updateSelectionTolerance
import com.ralvalor.paint.model.LassoSubMode
import com.ralvalor.paint.model.Tool
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.components.noRippleClickable
import com.ralvalor.paint.ui.theme.morandi
import dev.chrisbanes.haze.HazeState

// ===== 选区面板 =====
// PickerLayerSourceBar 取色工具层来源选项条
@Composable
fun PickerLayerSourceBar(tool: Tool, vm: PaintViewModel, hazeState: HazeState, modifier: Modifier = Modifier) {
    // 仅在取色工具下显示
    AnimatedVisibility(
        visible = tool == Tool.PICKER,
        modifier = modifier,
        enter = fadeIn(tween(200)) + slideInVertically(tween(200)) { it / 2 },
        exit = fadeOut(tween(200)) + slideOutVertically(tween(200)) { it / 2 },
    ) {
        // Ids 0 and 1 are the values stored in pickerSampleLayers and stand for current layer and
        // all layers. The magic-wand sample dropdown below uses the same id pair for its own
        // setting.
        ToolFloatPanel(vm = vm, hazeState = hazeState, slot = UiPanelSlot.PICKER_SOURCE_BAR) {
            ToolBubbleDropdown(
                items = listOf(
                    ToolDropdownItemData(0, R.drawable.ic_layers, stringResource(R.string.selection_current_layer)),
                    ToolDropdownItemData(1, R.drawable.ic_layerstack, stringResource(R.string.selection_all_layers)),
                ),
                selected = vm.pickerSampleLayers,
                onSelect = { vm.updatePickerSampleLayers(it) },
            )
        }
    }
}

// 菜单项行,danger 时使用警示色
@Composable
fun SelectionMenuItem(label: String, danger: Boolean = false, onClick: () -> Unit) {
    // Padding comes after noRippleClickable, so the padded area is part of the tap target and the
    // whole full-width row reacts to taps.
    Row(
        modifier = Modifier.fillMaxWidth().noRippleClickable { onClick() }.padding(horizontal = 18.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A danger item gets one fixed color. Every other item uses the theme text color.
        Text(label, color = if (danger) Color(0xFFB05552) else morandi.text, fontSize = 13.sp)
    }
}

// 统一选区浮动工具条:操作行为 模式选择 / 反选 / 复制剪切 / 收藏 / 删除 / 属性,魔棒与相似选择可展开属性面板
@Composable
fun SelectionFloatPanel(
    modifier: Modifier = Modifier,
    vm: PaintViewModel,
    tool: Tool,
    propsOpen: Boolean,
    onToggleProps: () -> Unit,
    onDrag: (dx: Float, dy: Float) -> Unit,
    hazeState: HazeState? = null,
    // 多边形工具独有:当前已落顶点 / 完成选区 / 撤销一点 / 取消
    polyPoints: List<Offset> = emptyList(),
    onPolyFinish: () -> Unit = {},
    onPolyUndo: () -> Unit = {},
    onPolyCancel: () -> Unit = {},
) {
    // hazeState may be null here, unlike the picker bar. It is passed on unchanged and no slot is
    // given.
    ToolFloatPanel(modifier = modifier, vm = vm, hazeState = hazeState) {
        // Children stack top to bottom: lasso action row, polygon action row, the animated
        // property area, then the operation row. Only the last row is always shown, so the
        // conditional rows push it down as they appear.
        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 折线套索激活时额外显示:完成/撤销/放弃 + 当前点数
            if (tool == Tool.LASSO && vm.lassoMultiPoints.isNotEmpty()) {
                // The row depends only on vm.lassoMultiPoints being non-empty. It appears with the
                // first placed point and stays as long as the view model keeps any points,
                // whatever the sub-mode.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Finish, undo and discard act directly on the view model's lasso state. The
                    // caller takes no part, which differs from the polygon row below.
                    ToolFloatChip(stringResource(R.string.selection_complete_close), selected = true, onClick = { vm.finishLassoMulti() })
                    ToolFloatChip(stringResource(R.string.selection_undo_point), onClick = { vm.undoLassoPoint() })
                    ToolFloatChip(stringResource(R.string.selection_discard), danger = true, onClick = { vm.cancelLassoMulti() })
                    // Polyline mode counts placed points. Freehand and hybrid count the entries of
                    // lassoSegmentCounts instead. For example, three hybrid segments built from 40
                    // points show a segment count of 3.
                    val countTxt = if (vm.lassoSubMode == LassoSubMode.POLYLINE) stringResource(R.string.selection_count_points, vm.lassoMultiPoints.size) else stringResource(R.string.selection_count_segments, vm.lassoSegmentCounts.size)
                    // The count uses the smaller secondary text style so the chips remain the main
                    // targets.
                    Text(countTxt, color = morandi.subText, fontSize = 11.sp)
                }
            }
            // 多边形工具独有:完成(闭合并建选区)/ 撤销一点 / 取消,点数提示
            if (tool == Tool.SELECT_POLYGON && polyPoints.isNotEmpty()) {
                // Polygon vertices come from the caller's polyPoints, not the view model. An empty
                // list (the default) hides this row.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The three polygon chips only forward taps to the caller's callbacks. Their
                    // defaults do nothing, so a caller that passes points but no handlers gets
                    // inert buttons.
                    ToolFloatChip(stringResource(R.string.selection_complete_sel), selected = true, onClick = onPolyFinish)
                    ToolFloatChip(stringResource(R.string.selection_undo_point), onClick = onPolyUndo)
                    ToolFloatChip(stringResource(R.string.common_cancel), danger = true, onClick = onPolyCancel)
                    // The vertex count is polyPoints.size, so it follows whatever list the caller
                    // passes on each recomposition.
                    Text(stringResource(R.string.selection_count_vertices, polyPoints.size), color = morandi.subText, fontSize = 11.sp)
                }
            }
            // 属性面板(展开区),仅魔棒/相似选择
            AnimatedVisibility(visible = propsOpen && (tool == Tool.MAGICWAND || tool == Tool.SELECT_SIMILAR)) {
                // The property area has a fixed width of 420dp. Its content leaves composition
                // when hidden, so the remembered slider values below reset to their defaults on
                // the next opening.
                Column(
                    modifier = Modifier.width(420.dp).padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The tolerance slider takes the width left over after the sample-layer
                    // dropdown, through weight(1f).
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // 容差滑块占满剩余宽度
                        Box(modifier = Modifier.weight(1f), propagateMinConstraints = false) {
                            // The thumb position is clamped to 1..100, but the label prints the
                            // raw view-model value. A moved value is truncated before saving, so
                            // 37.8 is stored as 37.
                            ToolFloatSlider(stringResource(R.string.selection_tolerance), "${vm.selectionTolerance}", 1f..100f, vm.selectionTolerance.coerceIn(1f, 100f), { vm.updateSelectionTolerance(it.toInt()) }, labelWidth = 56.dp)
                        }
                        // 采样图层下拉
                        ToolBubbleDropdown(
                            items = listOf(
                                ToolDropdownItemData(0, R.drawable.ic_layers, stringResource(R.string.selection_current_layer)),
                                ToolDropdownItemData(1, R.drawable.ic_layerstack, stringResource(R.string.selection_all_layers)),
                            ),
                            selected = vm.selectionSampleLayers,
                            onSelect = { vm.updateSelectionSampleLayers(it) },
                                )
                    }
                    // 魔棒独有:间隙封口
                    if (tool == Tool.MAGICWAND) {
                        // Close-gap runs from 0 to 16 px and is shown only for the magic wand. The
                        // value is truncated to Int on change, the same as tolerance.
                        ToolFloatSlider(stringResource(R.string.selection_close_gap), "${vm.selectionCloseGap}px", 0f..16f, vm.selectionCloseGap.coerceIn(0f, 16f), { vm.updateSelectionCloseGap(it.toInt()) }, labelWidth = 56.dp)
                    }
                    // 后处理三联(羽化/扩选·收缩/平滑):滑块只改本地值,松手时才执行
                    var feather by remember { mutableFloatStateOf(8f) }   // 羽化半径 px
                    // One signed slider covers both directions. The sign decides which view-model
                    // call runs on release, and 0 means no call.
                    var expand by remember { mutableFloatStateOf(0f) }     // 0=不变;>0 扩选 px;<0 收缩 px
                    // The smooth slider starts at 4, and its range begins at 1, so a release
                    // always sends a strength of at least 1.
                    var smooth by remember { mutableFloatStateOf(4f) }     // 平滑强度
                    // The slider only changes the local radius, and the selection is feathered
                    // only when the slider is let go. A radius of 0 can be sent.
                    ToolFloatSlider(stringResource(R.string.selection_feather), "${feather.toInt()}px", 0f..32f, feather, { feather = it }, labelWidth = 56.dp, onRelease = { vm.featherSelection(feather.toInt()) })
                    // toInt truncates toward zero, so a release between -1 and 1 gives r = 0 and
                    // runs neither operation. A release at -12.7 gives r = -12 and calls
                    // contractSelection(12). A release at 5.3 calls expandSelection(5). The label
                    // adds "+" only for positive values; negatives carry their own minus sign.
                    ToolFloatSlider(stringResource(R.string.selection_expand_contract), if (expand.toInt() > 0) "+${expand.toInt()}px" else "${expand.toInt()}px", -64f..64f, expand, { expand = it }, labelWidth = 56.dp, onRelease = {
                        val r = expand.toInt()
                        if (r > 0) vm.expandSelection(r) else if (r < 0) vm.contractSelection(-r)
                    })
                    // Smoothing, like feather and expand, runs once per release with the truncated
                    // value. Dragging only redraws the label.
                    ToolFloatSlider(stringResource(R.string.selection_smooth), "${smooth.toInt()}px", 1f..16f, smooth, { smooth = it }, labelWidth = 56.dp, onRelease = { vm.smoothSelection(smooth.toInt()) })
                }
            }
            // 操作行:套索工具多一个子模式下拉
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 套索子模式下拉(自由/折线/混合)
                if (tool == Tool.LASSO) {
                    // These dropdown ids are LassoSubMode values. The mode, sample-layer and copy
                    // dropdowns use plain Int ids instead. Changing the sub-mode also changes
                    // which count the lasso row above shows.
                    ToolBubbleDropdown(
                        items = listOf(
                            ToolDropdownItemData(LassoSubMode.FREEHAND, R.drawable.ic_lasso, stringResource(R.string.selection_submode_freehand)),
                            ToolDropdownItemData(LassoSubMode.POLYLINE, R.drawable.ic_polyline, stringResource(R.string.selection_submode_polyline)),
                            ToolDropdownItemData(LassoSubMode.HYBRID, R.drawable.ic_lasso_multi, stringResource(R.string.selection_submode_hybrid)),
                        ),
                        selected = vm.lassoSubMode,
                        onSelect = { vm.updateLassoSubMode(it) },
                        )
                }
                // 选区模式下拉(新建/添加/相减/交集)
                ToolBubbleDropdown(
                    items = listOf(
                        ToolDropdownItemData(0, R.drawable.ic_sel_mode_new, stringResource(R.string.selection_mode_new)),
                        ToolDropdownItemData(1, R.drawable.ic_sel_mode_add, stringResource(R.string.selection_mode_add)),
                        ToolDropdownItemData(2, R.drawable.ic_sel_mode_sub, stringResource(R.string.selection_mode_sub)),
                        ToolDropdownItemData(3, R.drawable.ic_sel_mode_intersect, stringResource(R.string.selection_mode_intersect)),
                    ),
                    selected = vm.selectionMode,
                    onSelect = { vm.updateSelectionMode(it) },
                )
                // 反选
                SelectionActionItem(R.drawable.ic_refresh, stringResource(R.string.selection_invert), onClick = { vm.invertSelectionAction() })
                // 复制/剪切下拉
                ToolBubbleDropdown(
                    items = listOf(
                        ToolDropdownItemData(0, R.drawable.ic_copy, stringResource(R.string.selection_copy_new)),
                        ToolDropdownItemData(1, R.drawable.ic_copy, stringResource(R.string.selection_copy_cur)),
                        ToolDropdownItemData(2, R.drawable.ic_cut, stringResource(R.string.selection_cut_new)),
                        ToolDropdownItemData(3, R.drawable.ic_cut, stringResource(R.string.selection_cut_cur)),
                    ),
                    selected = null,
                    onSelect = {
                        when (it) {
                            // selected = null keeps this dropdown as a one-shot menu, with its
                            // fixed label and icon. The first argument is true only for the two
                            // cut items, and the second only for the two items labelled as new.
                            // Any other id does nothing.
                            0 -> vm.copyOrCutSelection(false, true)
                            // Copy into the current layer: neither cut nor new.
                            1 -> vm.copyOrCutSelection(false, false)
                            // Cut into a new layer: both flags true.
                            2 -> vm.copyOrCutSelection(true, true)
                            // Cut into the current layer: cut true, new false.
                            3 -> vm.copyOrCutSelection(true, false)
                        }
                    },
                    labelOverride = stringResource(R.string.selection_copy_cut), iconOverride = R.drawable.ic_copy,
                )
                // 收藏:切换已存选区弹窗
                SelectionActionItem(R.drawable.ic_bookmark_plus, stringResource(R.string.selection_bottom_action_save), active = vm.savedSelectionsPopupOpen, onClick = {
                    vm.discardTransientTransformSelection()
                    vm.savedSelectionsPopupOpen = !vm.savedSelectionsPopupOpen
                })
                // 清除选区
                SelectionActionItem(R.drawable.ic_trash, stringResource(R.string.common_cancel), danger = true, onClick = { vm.clearSelectionAction() })
                // 属性(折叠/展开,仅魔棒/相似选择有属性面板,其余工具隐藏按钮)
                if (tool == Tool.MAGICWAND || tool == Tool.SELECT_SIMILAR) {
                    // This button appears only for the two tools that have a property area,
                    // matching the AnimatedVisibility condition above. The label switches between
                    // "props" and "collapse" according to propsOpen. The actual toggle is left to
                    // the caller through onToggleProps.
                    SelectionActionItem(R.drawable.ic_sliders, if (propsOpen) stringResource(R.string.selection_collapse) else stringResource(R.string.selection_props), active = propsOpen, onClick = { onToggleProps() })
                }
            }
        }
    }
}

// 选区浮动条单项
@Composable
fun SelectionActionItem(
    iconRes: Int,
    label: String,
    primary: Boolean = false,
    danger: Boolean = false,
    active: Boolean = false,
    onClick: () -> Unit,
) {
    // 共享 ToolActionButton
    ToolActionButton(iconRes, label, primary = primary, danger = danger, active = active, onClick = onClick)
}
