package com.ralvalor.paint.ui.create

import android.app.ActivityManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.model.CanvasPreset
import com.ralvalor.paint.ui.theme.morandi

/** The create page's size presets are the model's canvas presets. */
typealias CanvasPresetItem = CanvasPreset

/**
 * How many full-size layers a width x height canvas can hold: a quarter of the device's memory
 * (at least the app's heap) divided by one RGBA layer, from 1 to 999.
 */
fun calculateRealMaxLayers(context: Context, width: Int, height: Int): Int {
    val info = ActivityManager.MemoryInfo()
    (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(info)
    val budget = maxOf(info.totalMem / 4, Runtime.getRuntime().maxMemory())
    val layerBytes = width.coerceAtLeast(1).toLong() * height.coerceAtLeast(1) * 4L
    return (budget / layerBytes).coerceIn(1L, 999L).toInt()
}

/** A size preset card: an outline of the canvas's shape, its name, size and layer limit. */
@Composable
internal fun CanvasPresetCard(
    item: CanvasPresetItem,
    isSelected: Boolean,
    realMaxLayers: Int,
    onApply: () -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    val shape = RoundedCornerShape(10.dp)
    Box(
        Modifier
            .width(112.dp)
            .clip(shape)
            .background(if (isSelected) morandi.accent.copy(alpha = 0.14f) else morandi.panel)
            .border(if (isSelected) 2.dp else 0.5.dp, if (isSelected) morandi.accent else morandi.border, shape)
            .clickable(onClick = onApply)
            .padding(10.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.align(Alignment.Center)) {
            // The outline keeps the preset's aspect ratio inside a 40 dp square.
            val longSide = maxOf(item.width, item.height).coerceAtLeast(1).toFloat()
            Box(
                Modifier
                    .size((40 * item.width / longSide).dp, (40 * item.height / longSide).dp)
                    .border(1.5.dp, if (isSelected) morandi.accent else morandi.subText, RoundedCornerShape(2.dp)),
            )
            Text(
                item.name,
                color = morandi.text,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 8.dp),
            )
            Text("${item.width} × ${item.height}", color = morandi.subText, fontSize = 11.sp)
            Text(stringResource(R.string.create_max_layers_desc, realMaxLayers), color = morandi.subText, fontSize = 10.sp)
        }
        if (onDelete != null) {
            Icon(
                painterResource(R.drawable.ic_trash),
                stringResource(R.string.common_delete),
                Modifier
                    .align(Alignment.TopEnd)
                    .size(22.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onDelete)
                    .padding(4.dp),
                morandi.subText,
            )
        }
    }
}
