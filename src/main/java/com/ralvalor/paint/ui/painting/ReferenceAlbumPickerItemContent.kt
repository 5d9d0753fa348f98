/*
 * Draws one square cell of the reference-photo picker grid for the photo at a given index. It
 * checks the shared SnapshotStateList of selected URIs to decide the border, tint and corner
 * badge. The click handler is built from the current selection state, so a tap that changes that
 * list makes each affected cell recompose with new styling and badge numbers.
 */
package com.ralvalor.paint.ui.painting

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.core.AlbumPhoto
import com.ralvalor.paint.ui.theme.morandi

/**
 * Grid cell for the reference-image album picker, taken from `ReferenceAlbumPickerSheet`'s
 * `items` body. Selected photos show their 1-based selection order in the corner badge.
 */
class ReferenceAlbumPickerItemContent(
    private val items: List<AlbumPhoto>,
    private val selectedUris: SnapshotStateList<Uri>,
    private val context: Context,
) {

    /**
     * Operator invoke lets an instance be called like a composable function; idx must be a valid
     * index into items, or items[idx] throws.
     */
    @Composable
    operator fun invoke(lazyItemScope: LazyGridItemScope, idx: Int) {
        val photo = items[idx]; val isSelected = photo.uri in selectedUris
        // The badge number is the URI's position in selection order, plus one. A URI at list index
        // 2 shows "3". Unselected cells get 0, which is never displayed.
        val selectedIdx = if (isSelected) selectedUris.indexOf(photo.uri) + 1 else 0
        // The handler is rebuilt only when isSelected, photo or context change, so after a
        // selection flip it is built from the new state.
        val onClick = remember(isSelected, photo, context) { ToggleAlbumPhotoSelection(isSelected, selectedUris, photo, context) }
        Box(
            Modifier.aspectRatio(1f).clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF141518))
                .border(if (isSelected) 2.5f.dp else 0.5f.dp, if (isSelected) morandi.accent else morandi.border.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
                .clickable(onClick = onClick)
        ) {
            // Box stacks children in declaration order: thumbnail first, then the selection tint,
            // then the badge on top.
            AlbumThumbnailItem(photo.uri, Modifier.fillMaxSize())
            if (isSelected) Box(Modifier.fillMaxSize().background(morandi.accent.copy(alpha = 0.12f)))
            // A selected badge is a filled accent circle with the number and no visible ring. An
            // unselected badge is an empty translucent dark circle with a white ring.
            Box(
                Modifier.align(Alignment.TopEnd).padding(4.dp).size(22.dp).clip(CircleShape)
                    .background(if (isSelected) morandi.accent else Color(0x73000000))
                    .border(if (isSelected) 0.dp else 1.5.dp, if (isSelected) Color.Transparent else Color.White.copy(alpha = 0.85f), CircleShape),
                contentAlignment = Alignment.Center
            ) { if (isSelected) Text("$selectedIdx", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
        }
    }
}
