/*
 * Shows a full-screen dimmed layer with an accent-colored rounded frame and a centered card
 * holding an import icon and the given hint text. The caller only switches `visible` and supplies
 * the text. The appearance and disappearance are animated with a fade combined with a slight
 * scale.
 */
package com.ralvalor.paint.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

import com.ralvalor.paint.R
import com.ralvalor.paint.ui.theme.morandi

/**
 * The caller's modifier comes first in the chain, so the fillMaxSize and zIndex added after it
 * always apply. A zIndex of 999 draws the overlay above siblings in the same parent that have a
 * lower z.
 */
@Composable
fun DragHoverOverlay(
    visible: Boolean,
    hint: String,
    modifier: Modifier = Modifier
) {
    // On enter, the content fades in from alpha 0 and grows from 96% to full size. On exit it
    // reverses, shrinking back to 96% while fading out. Once the exit animation finishes, the
    // content leaves composition.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier
            .fillMaxSize()
            .zIndex(999f),
        enter = fadeIn(initialAlpha = 0f) + scaleIn(initialScale = 0.96f),
        exit = fadeOut(targetAlpha = 0f) + scaleOut(targetScale = 0.96f)
    ) {
        // The background is applied before the padding, so the dim covers the whole area. The
        // border comes after the padding, so the frame is drawn 20dp inside the edges. Swapping
        // their order would move the frame out to the edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.28f))
                .padding(20.dp)
                .border(
                    width = 2.5.dp,
                    color = morandi.accent,
                    shape = RoundedCornerShape(24.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            // At 96% alpha, the panel lets a trace of the dim layer show through.
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = morandi.panel.copy(alpha = 0.96f),
                border = BorderStroke(1.dp, morandi.border),
                shadowElevation = 14.dp
            ) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 24.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null contentDescription makes the icon decorative, so the hint text alone
                    // carries the meaning for accessibility services.
                    Icon(
                        painter = painterResource(R.drawable.ic_import),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = morandi.accent
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        hint,
                        color = morandi.text,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
