package com.ralvalor.paint.ui.painting.animation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.components.ReChip
import com.ralvalor.paint.ui.components.reportUiSlot
import com.ralvalor.paint.ui.theme.morandi

/**
 * The timeline at the bottom of the painting page (the top bar's clock button opens it): the
 * settings card while the gear is on, the storyboard line, the controls (the batch bar in
 * multi-select), the ruler and the tracks.
 */
@Composable
fun AnimationTimelinePanel(vm: PaintViewModel, modifier: Modifier = Modifier) {
    val rowPx = with(LocalDensity.current) { 44.dp.toPx() }
    var scrollY by remember { mutableFloatStateOf(0f) }
    val visibleRows = minOf(vm.layers.size, 4).coerceAtLeast(1)
    Column(modifier.fillMaxWidth().reportUiSlot(vm, UiPanelSlot.ANIMATION_TIMELINE).background(morandi.panel)) {
        if (vm.anim.toolbarExpanded) {
            Column(Modifier.fillMaxWidth().reportUiSlot(vm, UiPanelSlot.ANIMATION_SETTINGS_CARD).padding(vertical = 6.dp)) {
                TimelineWorkflowSettings(vm)
                StoryboardImportButton(vm)
                // Export asks the settings panel to open on its Export tab, which lists the animation's formats.
                ReChip(stringResource(R.string.anim_export_chip), Modifier.padding(horizontal = 12.dp, vertical = 4.dp)) {
                    vm.targetSettingsTab = "EXPORT"
                }
            }
        }
        StoryboardReferenceBar(vm)
        if (vm.anim.isMultiSelectMode) {
            TimelineBatchBar(vm, Modifier.padding(vertical = 4.dp))
        } else {
            TimelineControls(vm, Modifier.padding(vertical = 4.dp))
        }
        // The ruler lines up with the frame lanes, right of the tracks' header column.
        TimelineRuler(vm, Modifier.padding(start = 104.dp).fillMaxWidth().height(20.dp))
        TimelineTrackArea(
            vm, rowPx, scrollY, { scrollY = it },
            maxScrollY = ((vm.layers.size - visibleRows) * rowPx).coerceAtLeast(0f),
            modifier = Modifier.fillMaxWidth().height((44 * visibleRows).dp),
        )
    }
}
