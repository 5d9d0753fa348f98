/*
 * Builds the floating settings panel for the liquify tool: a dropdown of warp modes beside three
 * sliders for size, strength and hardness. It keeps no state of its own. Each value arrives as a
 * parameter and each change leaves through its callback, so the caller must store the new value
 * and pass it back for a control to move.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import dev.chrisbanes.haze.HazeState
import kotlin.math.roundToInt

@Composable
fun LiquifyPanel(
    vm: PaintViewModel,
    strength: Float, onStrength: (Float) -> Unit,
    mode: Int, onMode: (Int) -> Unit,
    brushSize: Float, onBrushSize: (Float) -> Unit,
    hardness: Float = 0.5f, onHardness: (Float) -> Unit = {},
    hazeState: HazeState? = null,
) {
    // The numbers are the mode ids that onMode receives and that mode is matched against, not list
    // positions; push left (5) and push right (6) are listed ahead of plain push (0).
    val modes = listOf(
        ToolDropdownItemData(5, R.drawable.ic_lq_push, stringResource(R.string.liquify_push_left)),
        ToolDropdownItemData(6, R.drawable.ic_lq_push, stringResource(R.string.liquify_push_right)),
        ToolDropdownItemData(0, R.drawable.ic_lq_push, stringResource(R.string.liquify_push)),
        ToolDropdownItemData(1, R.drawable.ic_lq_bloat, stringResource(R.string.liquify_bloat)),
        ToolDropdownItemData(2, R.drawable.ic_lq_pucker, stringResource(R.string.liquify_pucker)),
        ToolDropdownItemData(3, R.drawable.ic_rotate_cw, stringResource(R.string.liquify_cw)),
        ToolDropdownItemData(4, R.drawable.ic_rotate_ccw, stringResource(R.string.liquify_ccw)),
    )
    ToolFloatPanel(modifier = Modifier, vm = vm, hazeState = hazeState) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ToolBubbleDropdown(
                items = modes, selected = mode, onSelect = onMode,
            )
            Column(
                Modifier.width(240.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The label rounds to whole pixels, so 37.6 reads "38px".
                ToolFloatSlider(
                    stringResource(R.string.liquify_size), "${brushSize.roundToInt()}px",
                    8f..300f, brushSize, onBrushSize,
                )
                // Strength is a fraction shown as a percent, so 0.05 reads "5%".
                ToolFloatSlider(
                    stringResource(R.string.liquify_strength),
                    "${(strength * 100f).roundToInt()}%", 0.05f..1f, strength, onStrength,
                )
                // Without explicit hardness arguments, this slider shows "50%" and ignores drags,
                // because the default callback does nothing.
                ToolFloatSlider(
                    stringResource(R.string.liquify_hardness),
                    "${(hardness * 100f).roundToInt()}%", 0f..1f, hardness, onHardness,
                )
            }
        }
    }
}
