/*
 * Shows a modal dialog that adds a 3D layer to the painting, either from a built-in model tile or
 * from a file chosen in the system document picker. Picking a tile calls create3DLayer on the view
 * model with that BuiltinModel3D, while a picked file calls create3DLayerFromFile with its URI and
 * a display name. Both paths then call onDismiss, so the sheet goes away only through whatever
 * onDismiss does. The card is centered or bottom-anchored according to the current configuration's
 * size in dp, and a tap outside it, the close button or a system dismiss request also calls
 * onDismiss.
 */
package com.ralvalor.paint.ui.painting.layers

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.create3DLayer
import com.ralvalor.paint.core.create3DLayerFromFile
import com.ralvalor.paint.model.BuiltinModel3D
import com.ralvalor.paint.ui.theme.morandi

/**
 * 3D 模型选择面板。
 *
 * 窄屏或竖屏时从底部弹出，宽横屏时居中显示：
 *  - 顶部小拖拽条，点遮罩关闭。
 *  - 内置 6 种模型网格（男 / 女 / 猫 / 头像 / 立方 / 球体）。
 *  - 底部一个淡色 "导入本机文件" 按钮。
 */
@Composable
fun Model3DPickerSheet(vm: PaintViewModel, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // The test uses `>=` on both checks, so a square window counts as landscape. For example,
    // 800×480 dp and 600×600 dp give a centered card, while 600×900 dp or 480×800 dp give a bottom
    // sheet.
    val cfg = LocalConfiguration.current
    // 仅在宽度 ≥ 600dp 且横屏时居中显示，否则作为底部 sheet。
    val isTablet = cfg.screenWidthDp >= 600 && cfg.screenWidthDp >= cfg.screenHeightDp

    // The launcher is registered once through the remember call and survives recomposition. If the
    // picker is cancelled, the URI is null, no layer is created and the sheet stays open.
    val picker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            // This is the fallback name used when the query returns no cursor, the cursor is
            // empty, the display-name column is absent or its value is null.
            var name = "model.glb"
            // The query asks for all columns of the picked document, and `use` closes the cursor
            // even if reading it throws.
            ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // getColumnIndex returns -1 for a missing column. Checking `idx >= 0` together
                // with moveToFirst keeps getString from reading an invalid column or an empty
                // cursor.
                if (c.moveToFirst() && idx >= 0) name = c.getString(idx) ?: name
            }
            // The layer is created before the dismiss call, so the file's layer is requested even
            // though the sheet closes right after.
            vm.create3DLayerFromFile(uri, name)
            onDismiss()
        }
    }

    // Each entry pairs a model with its title and subtitle string resources, and list order is
    // grid order. The list is rebuilt on every recomposition because it is not remembered.
    val models = listOf(
        Triple(BuiltinModel3D.ANIME_BOY,       R.string.layer_3d_model_boy,    R.string.layer_3d_model_boy_sub),
        Triple(BuiltinModel3D.ANIME_GIRL,      R.string.layer_3d_model_girl,   R.string.layer_3d_model_girl_sub),
        Triple(BuiltinModel3D.CAT,             R.string.layer_3d_model_cat,    R.string.layer_3d_model_cat_sub),
        Triple(BuiltinModel3D.HEAD_MANNEQUIN,  R.string.layer_3d_model_head,   R.string.layer_3d_model_head_sub),
        Triple(BuiltinModel3D.CUBE,            R.string.layer_3d_model_cube,   R.string.layer_3d_model_cube_sub),
        Triple(BuiltinModel3D.SPHERE,          R.string.layer_3d_model_sphere, R.string.layer_3d_model_sphere_sub),
    )

    // With usePlatformDefaultWidth off, the dialog content can fill the whole window instead of a
    // platform-sized box. With decorFitsSystemWindows off, it can extend under the system bars,
    // which is why the card adds navigationBarsPadding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // This full-screen box acts as the scrim, and any tap on it that is not handled by the
        // card calls onDismiss. Its alignment decides where the card sits: centered on wide
        // landscape screens, otherwise at the bottom edge.
        Box(
            Modifier
                .fillMaxSize()
                .clickable(onClick = onDismiss),
            contentAlignment = if (isTablet) Alignment.Center else Alignment.BottomCenter,
        ) {
            // The bottom sheet rounds only its top corners because its lower edge meets the screen
            // bottom. The centered card rounds all four corners.
            val cardShape = if (isTablet)
                RoundedCornerShape(20.dp)
            else
                RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
            // Modifier order matters here. The shadow is drawn before clip, so it is not cut off.
            // The clip comes before background, so the fill follows the rounded shape. The border
            // reuses the same shape, and navigationBarsPadding sits inside the 14 dp padding so
            // the content clears the navigation bar.
            Column(
                modifier = Modifier
                    .then(
                        if (isTablet)
                            Modifier.widthIn(max = 440.dp).wrapContentHeight()
                        else
                            Modifier.fillMaxWidth().wrapContentHeight()
                    )
                    .clickable(enabled = false, onClick = {})
                    .shadow(16.dp, cardShape, ambientColor = Color.Black.copy(alpha = 0.3f))
                    .clip(cardShape)
                    .background(morandi.panel)
                    .border(1.dp, morandi.border.copy(alpha = 0.4f), cardShape)
                    .padding(horizontal = 20.dp, vertical = 14.dp)
                    .navigationBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // 顶部拖拽条
                Box(
                    Modifier
                        .width(36.dp)
                        .height(4.dp)
                        .clip(CircleShape)
                        .background(morandi.icon.copy(alpha = 0.35f)),
                )
                Spacer(Modifier.height(14.dp))
                // 标题行
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weighted text column takes all the width the close button does not use,
                    // which keeps the button pinned to the right edge even when the texts are
                    // long.
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(R.string.layer_3d_picker_title),
                            color = morandi.text, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            stringResource(R.string.layer_3d_picker_sub),
                            color = morandi.subText, fontSize = 11.sp,
                        )
                    }
                    // The close button is a 32 dp circle that clips before its click area, so the
                    // ripple stays round. It calls the same onDismiss as the scrim.
                    Box(
                        Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(morandi.panelHi.copy(alpha = 0.5f))
                            .clickable(onClick = onDismiss),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_x),
                            contentDescription = stringResource(R.string.common_close),
                            tint = morandi.subText,
                            modifier = Modifier.size(16.dp),
                        )
                    }
                }

                // With two fixed columns, the six models form three rows. The three 110 dp rows
                // plus two 10 dp gaps make 350 dp, which is more than the 280 dp height cap, so
                // the grid scrolls inside the card.
                Spacer(Modifier.height(16.dp))

                // 网格列表
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 280.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each Triple is destructured into the model and its two string ids. A tile
                    // click creates the layer first and then dismisses.
                    items(models) { (m, nameRes, subRes) ->
                        Column(
                            modifier = Modifier
                                .height(110.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(morandi.panelHi.copy(alpha = 0.5f))
                                .border(1.dp, morandi.border.copy(alpha = 0.3f), RoundedCornerShape(14.dp))
                                .clickable { vm.create3DLayer(m); onDismiss() }
                                .padding(12.dp),
                            verticalArrangement = Arrangement.SpaceBetween,
                        ) {
                            // The title and subtitle are each limited to one line with an
                            // ellipsis, so long translations cannot push the bottom label out of
                            // the fixed 110 dp tile.
                            Column {
                                Text(
                                    stringResource(nameRes),
                                    color = morandi.text, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    stringResource(subRes),
                                    color = morandi.subText, fontSize = 10.sp,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // SpaceBetween on the tile pushes this fixed, non-localized label to
                            // the bottom edge, below the text block.
                            Text(
                                "open .glb",
                                color = morandi.accent.copy(alpha = 0.85f),
                                fontSize = 10.sp, fontFamily = FontFamily.Monospace,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }

                // Vertical spacing between the grid and the import button.
                Spacer(Modifier.height(14.dp))

                // 导入本机按钮（淡色、不突兀）
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(morandi.accent.copy(alpha = 0.14f))
                        .border(1.dp, morandi.accent.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
                        .clickable { picker.launch(arrayOf("*/*")) }
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The row is centered in the 48 dp button box, and its icon and text are
                    // spaced 8 dp apart.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_import),
                            contentDescription = stringResource(R.string.layer_3d_import_obj),
                            tint = morandi.accent,
                            modifier = Modifier.size(18.dp),
                        )
                        Text(
                            stringResource(R.string.layer_3d_import_obj),
                            color = morandi.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }

                // This gap sits above the small centered credits line that closes the card.
                Spacer(Modifier.height(10.dp))

                // 模型来源说明
                Text(
                    stringResource(R.string.layer_3d_credits_tip),
                    color = morandi.subText.copy(alpha = 0.7f), fontSize = 10.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                )
            }
        }
    }
}
