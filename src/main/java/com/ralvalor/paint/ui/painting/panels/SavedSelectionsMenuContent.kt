/*
 * Builds seven dropdown entries for one saved selection inside a column. Four of them call
 * loadStoredSelectionAction with modes 0 to 3, in the order replace, add, subtract, intersect.
 * Overwrite and delete each pass only the index to their own action. Rename does no work here: it
 * only writes the slot index and the item's current name into state owned by the caller.
 */
package com.ralvalor.paint.ui.painting.panels

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.SavedSelectionUiItem
import com.ralvalor.paint.core.deleteStoredSelectionAction
import com.ralvalor.paint.core.loadStoredSelectionAction
import com.ralvalor.paint.core.updateStoredSelectionAction
import com.ralvalor.paint.ui.components.ReDropdownMenuItem

// Dropdown entries for one saved selection; each entry closes the menu before acting.
@Composable
internal fun ColumnScope.SavedSelectionsMenuContent(
    vm: PaintViewModel,
    index: Int,
    item: SavedSelectionUiItem,
    menuOpen: MutableState<Boolean>,
    renameIndex: MutableState<Int>,
    renameInitialName: MutableState<String>,
) {
    ReDropdownMenuItem(
        text = stringResource(R.string.selection_op_replace),
        fontSize = 12.sp,
        onClick = remember(vm, index) {
            {
                menuOpen.value = false
                // Mode 0 is the same value LoadSelectionReplace passes for this index.
                loadStoredSelectionAction(vm, index, 0)
            }
        },
    )
    ReDropdownMenuItem(
        text = stringResource(R.string.selection_op_add),
        fontSize = 12.sp,
        onClick = remember(vm, index) {
            {
                menuOpen.value = false
                loadStoredSelectionAction(vm, index, 1)
            }
        },
    )
    ReDropdownMenuItem(
        text = stringResource(R.string.selection_op_subtract),
        fontSize = 12.sp,
        onClick = remember(vm, index) {
            {
                menuOpen.value = false
                loadStoredSelectionAction(vm, index, 2)
            }
        },
    )
    ReDropdownMenuItem(
        text = stringResource(R.string.selection_op_intersect),
        fontSize = 12.sp,
        onClick = remember(vm, index) {
            {
                menuOpen.value = false
                loadStoredSelectionAction(vm, index, 3)
            }
        },
    )
    ReDropdownMenuItem(
        text = stringResource(R.string.selection_op_overwrite),
        fontSize = 12.sp,
        onClick = remember(vm, index) {
            {
                menuOpen.value = false
                updateStoredSelectionAction(vm, index)
            }
        },
    )
    ReDropdownMenuItem(
        text = stringResource(R.string.selection_op_rename),
        fontSize = 12.sp,
        onClick = remember(index, item) {
            {
                menuOpen.value = false
                // The index is written before the name, so both hold values for the same slot once
                // the click returns.
                renameIndex.value = index
                renameInitialName.value = item.name
            }
        },
    )
    ReDropdownMenuItem(
        text = stringResource(R.string.common_delete),
        fontSize = 12.sp,
        onClick = remember(vm, index) {
            {
                menuOpen.value = false
                deleteStoredSelectionAction(vm, index)
            }
        },
        isError = true,
    )
}
