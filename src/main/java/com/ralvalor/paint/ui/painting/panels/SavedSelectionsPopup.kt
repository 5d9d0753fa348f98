package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.renameStoredSelectionAction
import com.ralvalor.paint.core.saveStoredSelectionAction
import com.ralvalor.paint.model.UiPanelSlot
import com.ralvalor.paint.ui.components.ReDropdownMenu
import com.ralvalor.paint.ui.components.ReTextButton
import com.ralvalor.paint.ui.components.noRippleClickable
import com.ralvalor.paint.ui.components.reportUiSlot
import com.ralvalor.paint.ui.theme.morandi

/**
 * The stored selections (the selection panel's save button opens it): save the selection, tap a
 * row to load it back in place of the selection, or open its menu (SavedSelectionsMenuContent).
 */
@Composable
fun SavedSelectionsPopup(vm: PaintViewModel, modifier: Modifier = Modifier) {
    val renameIndex = remember { mutableIntStateOf(-1) }
    val renameInitialName = remember { mutableStateOf("") }
    val items = vm.savedSelections
    Column(
        modifier
            .reportUiSlot(vm, UiPanelSlot.SAVED_SELECTIONS_POPUP)
            .width(260.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(morandi.panel.copy(alpha = vm.popupPanelOpacity))
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ReTextButton(stringResource(R.string.selection_bottom_action_save), { vm.saveStoredSelectionAction() },
            Modifier.fillMaxWidth(), primary = true, enabled = vm.hasSelection, iconRes = R.drawable.ic_bookmark_plus)
        LazyColumn(Modifier.heightIn(max = 280.dp)) {
            items(items.size, SavedSelectionsItemKeyFunction({ _, it -> it.id }, items), SavedSelectionsItemTypeFunction(items)) { index ->
                val item = items[index]
                val menuOpen = remember { mutableStateOf(false) }
                Row(
                    Modifier.fillMaxWidth().noRippleClickable(onClick = LoadSelectionReplace(vm, index)).padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Box(Modifier.size(36.dp).clip(RoundedCornerShape(6.dp)).background(morandi.panelHi)) {
                        item.thumbnail?.let { Image(it.asImageBitmap(), null, Modifier.size(36.dp)) }
                    }
                    Text(item.name, Modifier.weight(1f), color = morandi.text, fontSize = 13.sp, maxLines = 1)
                    Box {
                        Icon(painterResource(R.drawable.ic_dots_vertical), stringResource(R.string.selection_props), Modifier.size(20.dp).noRippleClickable { menuOpen.value = true }, tint = morandi.subText)
                        ReDropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                            SavedSelectionsMenuContent(vm, index, item, menuOpen, renameIndex, renameInitialName)
                        }
                    }
                }
            }
        }
    }
    if (renameIndex.intValue >= 0) {
        val name = remember(renameIndex.intValue) { mutableStateOf(renameInitialName.value) }
        val close = { renameIndex.intValue = -1 }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(stringResource(R.string.selection_op_rename)) },
            text = { OutlinedTextField(name.value, { name.value = it }, singleLine = true) },
            confirmButton = { TextButton(onClick = { renameStoredSelectionAction(vm, renameIndex.intValue, name.value); close() }) { Text(stringResource(R.string.common_confirm), color = morandi.accent) } },
            dismissButton = { TextButton(onClick = close) { Text(stringResource(R.string.common_cancel), color = morandi.text) } },
            containerColor = morandi.panel, titleContentColor = morandi.text, textContentColor = morandi.subText,
        )
    }
}
