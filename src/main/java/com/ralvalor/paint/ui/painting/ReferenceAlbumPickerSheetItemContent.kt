/*
 * Shows the reference images already chosen in the album sheet as a horizontal strip of 56dp
 * framed thumbnails, each with a small red round delete badge in its top-right corner. The row
 * reads the shared selectedUris state list and only ever removes entries from it, so any other
 * holder of that list sees the change.
 */
package com.ralvalor.paint.ui.painting

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.projectReferenceBitmap
import com.ralvalor.paint.ui.theme.morandi

// 参考图相册 Sheet 顶部「已选图」横向条：缩略图 + 右上角删除按钮。
@Composable
internal fun ReferenceAlbumPickerSheetRow(
    selectedUris: SnapshotStateList<Uri>,
    vm: PaintViewModel,
) {
    LazyRow(
        contentPadding = PaddingValues(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Reading the state list here subscribes the row to it, so a removal recomposes it. Keys
        // come from the URI string, so the list must not hold the same URI twice, as LazyRow
        // rejects duplicate keys.
        items(selectedUris.toList(), key = { it.toString() }) { uri ->
            Box(Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF141518)).border(1.5.dp, morandi.accent, RoundedCornerShape(8.dp))) {
                // The thumbnail is declared before the badge so the badge draws on top of it.
                AlbumThumbnailItem(uri, Modifier.fillMaxSize(), vm.projectReferenceBitmap(uri))
                // A tap removes this URI from the shared selection list, and the row then
                // recomposes without that item.
                Box(
                    Modifier.align(Alignment.TopEnd).padding(2.dp).size(18.dp).clip(CircleShape)
                        .background(Color(0xD9E04E4E))
                        .clickable { selectedUris.remove(uri) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The delete string is the icon's content description, which screen readers
                    // announce for this badge.
                    Icon(painterResource(R.drawable.ic_x), stringResource(R.string.common_delete), modifier = Modifier.size(11.dp), tint = Color.White)
                }
            }
        }
    }
}
