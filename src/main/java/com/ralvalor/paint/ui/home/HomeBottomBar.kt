/*
 * Draws a floating bottom bar with two tab pills and a round centre action button. The highlighted
 * tab comes from the caller's selectedTab, and taps only call the view model (setHomeSelectedTab
 * or goCreate), so the highlight moves only after the caller passes a new index. Each tab writes
 * its measured bounds into remembered Rect state. The outer Row springs four floats toward the
 * selected tab's rect and paints a rounded pill behind the tabs. Each touch target has its own
 * interaction source, shared by its press-scale, highlight and click modifiers, so feedback shows
 * only on the element being touched.
 */
package com.ralvalor.paint.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.goCreate
import com.ralvalor.paint.ui.components.liquidHighlight
import com.ralvalor.paint.ui.components.liquidJelly
import com.ralvalor.paint.ui.components.liquidLean
import com.ralvalor.paint.ui.components.pressScale
import com.ralvalor.paint.ui.theme.AppColors
import com.ralvalor.paint.ui.theme.Glass
import com.ralvalor.paint.ui.theme.Motion
import com.ralvalor.paint.ui.theme.glassBorder
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeChild

// 底部导航：画室 / 设置两个 tab，中间「十」为主行动 → 新建画布（goCreate）。
// 交互反馈：拖尾（liquidLean） + 散光（liquidHighlight） + 按压缩放（pressScale）。
@Composable
fun HomeBottomBar(
    colors: AppColors, vm: PaintViewModel,
    selectedTab: Int, // 0=画室 1=设置
    hazeState: HazeState? = null,
    modifier: Modifier = Modifier
) {
    // An index other than 0 or 1 makes both flags false, so neither label shows, but the pill
    // still targets the settings rect because of the else branch below.
    val isGallery  = selectedTab == 0
    val isSettings = selectedTab == 1

    // ── 交互源（每个触点独立，便于差异化反馈）──────────────────
    val galleryInteraction  = remember { MutableInteractionSource() }
    // One source feeds liquidLean, pressScale, liquidHighlight and clickable on the centre button,
    // so all four react to the same press.
    val plusInteraction     = remember { MutableInteractionSource() }
    val settingsInteraction = remember { MutableInteractionSource() }

    // ── 滑动指示器：spring 跟随选中的 tab ─────────────────
    val galleryRect  = remember { mutableStateOf(Rect.Zero) }
    // Rect.Zero means "not measured yet". positionInParent gives each tab's offset inside the
    // outer Row, which is the space the drawBehind pill is drawn in.
    val settingsRect = remember { mutableStateOf(Rect.Zero) }
    val indicatorRect = if (isGallery) galleryRect.value else settingsRect.value
    // Until both tabs have reported bounds, every target stays 0, so pillW is 0 and nothing is
    // drawn. Once measured, the first springs start from 0, so the pill grows out from the
    // top-left corner.
    val rectsReady = indicatorRect != Rect.Zero && galleryRect.value != Rect.Zero && settingsRect.value != Rect.Zero
    // All four values use the same spring, so position and size move together. For example, with
    // gallery at left 0 and width 120 and settings at left 190 and width 110, selecting settings
    // springs pillX from 0 to 190 and pillW from 120 to 110.
    val pillX by animateFloatAsState(targetValue = if (rectsReady) indicatorRect.left else 0f,  animationSpec = Motion.springSnap, label = "pillX")
    val pillW by animateFloatAsState(targetValue = if (rectsReady) indicatorRect.width else 0f, animationSpec = Motion.springSnap, label = "pillW")
    val pillH by animateFloatAsState(targetValue = if (rectsReady) indicatorRect.height else 0f, animationSpec = Motion.springSnap, label = "pillH")
    val pillY by animateFloatAsState(targetValue = if (rectsReady) indicatorRect.top else 0f,   animationSpec = Motion.springSnap, label = "pillY")

    // ── 图标缩放动画 ──────────────────────────────────────────
    val galleryIconScale  = remember { androidx.compose.animation.core.Animatable(1f) }
    val settingsIconScale = remember { androidx.compose.animation.core.Animatable(1f) }
    // Keying on the boolean restarts the effect when selection changes, which cancels any bounce
    // still running. A newly selected icon snaps to 0.75 and bounces back to 1, and a deselected
    // one snaps straight to 1. The effect also runs on first composition, so the initially
    // selected icon bounces once.
    LaunchedEffect(isGallery)  { if (isGallery)  { galleryIconScale.snapTo(0.75f);  galleryIconScale.animateTo(1f, Motion.snapBouncy) } else galleryIconScale.snapTo(1f) }
    LaunchedEffect(isSettings) { if (isSettings) { settingsIconScale.snapTo(0.75f); settingsIconScale.animateTo(1f, Motion.snapBouncy) } else settingsIconScale.snapTo(1f) }

    // The same shape is passed to shadow, clip and glassBorder so their outlines coincide.
    val shape = RoundedCornerShape(32.dp)

    // The Row inside sizes to its content, so the bar is only as wide as the three items and this
    // Box centres it.
    Box(
        modifier = modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center
    ) {
        // Order matters here: the shadow comes before clip so it is not clipped away, the haze or
        // fill comes after clip so it is rounded, and drawBehind paints the pill above that fill
        // but below the tab contents.
        Row(
            modifier = Modifier
                .liquidJelly(cornerRadius = 12.dp)
                // 悬浮阴影
                .shadow(elevation = 16.dp, shape = shape,
                    ambientColor = Color.Black.copy(alpha = 0.25f),
                    spotColor = colors.accent.copy(alpha = 0.35f))
                .clip(shape)
                .then(
                    if (hazeState != null) Modifier.hazeChild(state = hazeState, style = Glass.barStyle(0.90f))
                    else Modifier.background(colors.panel.copy(alpha = 0.90f))
                )
                // 玻璃边框
                .glassBorder(shape)
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .drawBehind {
                    // The 1-pixel threshold skips drawing while the rects are unmeasured or the
                    // width is still near zero. The 22dp radius matches the 22dp clip on each tab.
                    if (pillW > 1f) {
                        drawRoundRect(
                            color        = colors.panelHi.copy(alpha = 0.85f),
                            topLeft      = androidx.compose.ui.geometry.Offset(pillX, pillY),
                            size         = androidx.compose.ui.geometry.Size(pillW, pillH),
                            cornerRadius = androidx.compose.ui.geometry.CornerRadius(22.dp.toPx())
                        )
                    }
                },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment     = Alignment.CenterVertically
        ) {
            // ── 画室 ───────────────────────────────────────────
            Row(
                modifier = Modifier
                    .pressScale(galleryInteraction, pressedScale = 0.95f) // 缩放交互
                    .clip(RoundedCornerShape(22.dp))
                    .liquidHighlight(galleryInteraction, highlightColor = Color.White, cornerRadius = 26.dp) // 散光
                    .clickable(interactionSource = galleryInteraction, indication = null) { vm.setHomeSelectedTab(0) }
                    .onGloballyPositioned { galleryRect.value = Rect(it.positionInParent(), Size(it.size.width.toFloat(), it.size.height.toFloat())) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Reading galleryIconScale.value during composition makes the icon recompose on
                // every animation frame. The tint switches to accent only while selected.
                Icon(painterResource(R.drawable.ic_brush), stringResource(R.string.gallery_title), Modifier.size(20.dp).scale(galleryIconScale.value), tint = if (isGallery) colors.accent else colors.subText)
                // The label is shown only on the selected tab. As it expands, the tab widens, so
                // onGloballyPositioned reports new bounds and the pill's width target keeps
                // shifting until the expansion ends.
                AnimatedVisibility(visible = isGallery, enter = fadeIn(tween(200)) + expandHorizontally(expandFrom = Alignment.Start), exit = fadeOut(tween(150)) + shrinkHorizontally(shrinkTowards = Alignment.Start)) {
                    // The spacer sits inside the animated content, so the 8dp gap collapses along
                    // with the text when the label hides.
                    Row(verticalAlignment = Alignment.Top) { Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.gallery_title), color = colors.text, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                }
            }

            // ── 「十」作画按钮：主行动，点击新建画布 ──
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .liquidLean(plusInteraction, cornerRadius = 6.dp)      // 拖尾
                    .pressScale(plusInteraction, pressedScale = 0.90f)     // 缩小幅度模拟果冻挤压
                    .clip(androidx.compose.foundation.shape.CircleShape)   // 正圆形
                    .liquidHighlight(
                        interactionSource = plusInteraction,
                        highlightColor = Color.White,
                        cornerRadius = 30.dp,
                    )                                                      // 按压散光
                    .background(colors.accent)
                    .clickable(interactionSource = plusInteraction, indication = null) { goCreate(vm) },
                contentAlignment = Alignment.Center
            ) {
                // This icon has no separate scale animation; the press scaling on the enclosing
                // Box shrinks it along with the circle.
                Icon(painterResource(R.drawable.ic_plus), stringResource(R.string.home_new_canvas), Modifier.size(28.dp), tint = colors.onAccent)
            }

            // ── 设置 ──────────────────────────────────────────
            Row(
                modifier = Modifier
                    .pressScale(settingsInteraction, pressedScale = 0.95f)
                    .clip(RoundedCornerShape(22.dp))
                    .liquidHighlight(settingsInteraction, highlightColor = Color.White, cornerRadius = 26.dp)
                    .clickable(interactionSource = settingsInteraction, indication = null) { vm.setHomeSelectedTab(1) }
                    .onGloballyPositioned { settingsRect.value = Rect(it.positionInParent(), Size(it.size.width.toFloat(), it.size.height.toFloat())) }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Mirrors the gallery icon, using settingsIconScale and the isSettings tint.
                Icon(painterResource(R.drawable.ic_settings), stringResource(R.string.settings_title), Modifier.size(20.dp).scale(settingsIconScale.value), tint = if (isSettings) colors.accent else colors.subText)
                // Like the gallery label, expanding or shrinking here resizes this tab and moves
                // the pill's width target during the animation.
                AnimatedVisibility(visible = isSettings, enter = fadeIn(tween(200)) + expandHorizontally(expandFrom = Alignment.Start), exit = fadeOut(tween(150)) + shrinkHorizontally(shrinkTowards = Alignment.Start)) {
                    // The spacer sits inside the animated row so the gap disappears together with
                    // the label.
                    Row(verticalAlignment = Alignment.Top) { Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.settings_title), color = colors.text, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}
