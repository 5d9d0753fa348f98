package com.ralvalor.paint.ui.painting

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.persistReferenceState
import com.ralvalor.paint.core.resetReferenceTransform
import com.ralvalor.paint.core.updateBrushColor
import com.ralvalor.paint.ui.painting.canvas.angleDegrees
import com.ralvalor.paint.ui.painting.canvas.normalizeAngle
import com.ralvalor.paint.ui.theme.parseColor

import kotlin.math.abs

/**
 * Gesto sobre o painel de referências:
 *  - 1 dedo arrasta; dois dedos pinçam (zoom) e rotacionam (se habilitado).
 *  - segurar parado pelo atraso da pipeta (com a pipeta ligada e uma imagem presente) ativa
 *    a pipeta: a lupa acompanha o dedo e a cor sob ela vira a cor do pincel.
 *  - toque rápido alterna a recolha das barras; duplo toque redefine a transformação.
 */
internal suspend fun AwaitPointerEventScope.handleReferenceGesture(
    vm: PaintViewModel,
    haptic: HapticFeedback,
    density: Density,
    lastTapTimeMs: MutableLongState,
    isEyedropping: MutableState<Boolean>,
    eyedropperInitialColor: MutableState<Color>,
    eyedropperScreenPos: MutableState<Offset>,
    viewportSize: MutableState<IntSize>,
    currentPlacedImages: State<List<PlacedReferenceImage>>,
    currentLayoutSize: State<Size>,
    eyedropperCurrentColor: MutableState<Color>,
) {
    val first = awaitFirstDown(requireUnconsumed = false)
    val startZoom = vm.referenceZoom; val startRot = vm.referenceRotation
    var lastPx = vm.referencePanX; var lastPy = vm.referencePanY
    val startPos = first.position
    val startUptime = System.currentTimeMillis()

    // Pipeta: "Pipeta ao segurar" + (opcional) "só a caneta ativa" do Modo de desenho, e só
    // quando há imagem na aba ativa. Esperamos o long-press com tolerância (±touchSlop); o
    // atraso vem de `eyedropperSensitivity` (200–600 ms).
    val isStylusDown = first.type == PointerType.Stylus
    // With pen-only mode on, only a stylus press also needs the stylus eyedropper setting. Finger
    // presses are never blocked here.
    val eyedropperEngaged = vm.longPressEyedropperEnabled && (!vm.penOnlyMode || !isStylusDown || vm.penModeStylusEyedropperEnabled)
    // Tab 0 samples the placed reference images. Every other tab needs displayBitmap.
    val canEyedrop = eyedropperEngaged && (if (vm.referenceActiveTab == 0) vm.referenceImages.isNotEmpty() else vm.displayBitmap != null)

    // Example: sensitivity 1 gives 520 ms, 3 gives 380 ms and 5 gives 240 ms, each step taking 70
    // ms off. The result is always clamped to 200–600 ms.
    val longPressMs = (520L - (vm.eyedropperSensitivity - 1L) * 70L).coerceIn(200L, 600L)
    // A null result means one of two things: the hold outlasted the delay, or the eyedropper is
    // off. "UP" means the finger lifted before the delay. Any other result falls through to the
    // drag loop.
    val preOutcome = if (!canEyedrop) null
        else withTimeoutOrNull(longPressMs) { awaitTouchOutcome(first, viewConfiguration.touchSlop) }

    when (preOutcome) {
        "UP" -> {
            // Soltou antes do atraso: um toque rápido alterna a recolha das barras;
            // duplo toque redefine a transformação.
            val quickTap = System.currentTimeMillis() - startUptime < 300L
            if (quickTap) {
                val now = System.currentTimeMillis()
                if (now - lastTapTimeMs.longValue < 300L) {
                    vm.resetReferenceTransform()
                    lastTapTimeMs.longValue = 0L
                } else {
                    lastTapTimeMs.longValue = now
                    vm.referenceBarsCollapsed = !vm.referenceBarsCollapsed
                    vm.persistReferenceState()
                }
            }
            return
        }
        // The canEyedrop guard separates a real timeout from the disabled case. When the
        // eyedropper is disabled, the gesture goes on to pan and zoom.
        null -> if (canEyedrop) {
            // Segurou parado até o atraso → modo lupa.
            fun sample(pos: Offset): Color? {
                val vpSize = viewportSize.value
                return sampleReferenceColor(
                    point = pos, viewW = vpSize.width, viewH = vpSize.height,
                    zoom = vm.referenceZoom, rotation = vm.referenceRotation,
                    panX = vm.referencePanX, panY = vm.referencePanY,
                    isFlipped = vm.referenceIsFlipped, isGrayscale = vm.referenceIsGrayscale,
                    activeTab = vm.referenceActiveTab, placedImages = currentPlacedImages.value,
                    layoutSize = currentLayoutSize.value, bitmap = vm.displayBitmap,
                )
            }
            try {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                isEyedropping.value = true
                val initColor = parseColor(vm.brushColor)
                eyedropperInitialColor.value = initColor
                // "Ajustar posicionamento da lupa" desloca a mira 36 dp para cima e à esquerda
                // do dedo; desligado, o centro da lupa fica sob o dedo.
                val offset = if (vm.eyedropperOffsetEnabled) Offset(-36f * density.density, -36f * density.density) else Offset.Zero
                eyedropperScreenPos.value = startPos + offset
                val sampled = sample(startPos + offset)
                // The brush color follows the magnifier live. If the first sample misses, the
                // preview starts from the current brush color.
                if (sampled != null) { eyedropperCurrentColor.value = sampled; vm.brushColor = colorToHex(sampled) }
                else eyedropperCurrentColor.value = initColor
                while (true) {
                    val e = awaitPointerEvent()
                    val held = e.changes.filter { it.pressed }
                    if (held.isEmpty()) break
                    val c = held.first(); c.consume()
                    eyedropperScreenPos.value = c.position + offset
                    // A null sample leaves the previous color in place.
                    sample(c.position + offset)?.let { eyedropperCurrentColor.value = it; vm.brushColor = colorToHex(it) }
                }
                // Ao soltar: aplica a cor e mostra o aviso.
                updateBrushColor(vm, colorToHex(eyedropperCurrentColor.value))
                vm.showActionToast(R.string.canvas_toast_color_picked, R.drawable.ic_picker)
            } finally { isEyedropping.value = false }
            return
        }
        // Demais resultados (arrasto antes do atraso) seguem para o loop abaixo.
    }

    // Loop de arrasto/zoom/rotação que não disparou o long-press.
    var isMultiTouch = false
    var startDistance = 1f; var startAngle = 0f; var startMid = Offset.Zero
    var currentZoom = startZoom
    var currentRot = startRot
    var lastPointerPos = startPos
    var totalDragDistance = 0f

    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.filter { it.pressed }
        if (pressed.isEmpty()) break

        if (pressed.size >= 2) {
            val a = pressed[0].position; val b = pressed[1].position
            val mid = (a + b) / 2f
            // The 1 px floor prevents division by zero when both touches coincide.
            val dist = Math.hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat().coerceAtLeast(1f)
            val ang = angleDegrees(a, b)

            // The first two-finger event only records the baselines, so the transform does not
            // jump.
            if (!isMultiTouch) {
                isMultiTouch = true
                startDistance = dist
                startAngle = ang
                startMid = mid
                currentZoom = startZoom
            } else {
                // Baselines are reset after every event, so this is a per-event ratio. Example:
                // 110 px against 100 px gives 1.1.
                val zoomFactor = (dist / startDistance).coerceIn(0.2f, 5.0f)

                // Rotação incremental limitada a ±25° por evento.
                val rotFactor = if (vm.referenceAllowRotation) {
                    normalizeAngle(ang - startAngle).coerceIn(-25f, 25f)
                } else 0f

                val prevZoom = currentZoom
                currentZoom = (zoomFactor * prevZoom).coerceIn(0.02f, 128f)
                // Derived from the clamped zoom, so the pan stops scaling once zoom hits 0.02 or
                // 128.
                val scaleRatio = if (prevZoom > 0.0001f) currentZoom / prevZoom else 1f
                val vw = viewportSize.value.width.toFloat().coerceAtLeast(1f)
                val vh = viewportSize.value.height.toFloat().coerceAtLeast(1f)

                if (vm.referenceAllowRotation && abs(rotFactor) > 0.01f) {
                    // The remainder keeps the angle within (-360, 360).
                    currentRot = (currentRot + rotFactor) % 360f
                }

                // Gira o vetor centro→ponto médio anterior pelo delta de rotação e o escala pelo
                // delta de zoom, para que o ponto sob os dedos acompanhe o novo ponto médio.
                val rad = Math.toRadians(rotFactor.toDouble())
                val cosR = Math.cos(rad).toFloat(); val sinR = Math.sin(rad).toFloat()

                // Example: vw = 1000, lastPx = 0 and startMid.x = 600 give vx = 100. With
                // scaleRatio 2 and no rotation, rvx = 200. If mid.x stays 600, lastPx = 600 - 700
                // = -100.
                val vx = startMid.x - (vw / 2f + lastPx); val vy = startMid.y - (vh / 2f + lastPy)
                val rvx = (vx * cosR - vy * sinR) * scaleRatio; val rvy = (vx * sinR + vy * cosR) * scaleRatio

                lastPx = mid.x - (vw / 2f + rvx); lastPy = mid.y - (vh / 2f + rvy)

                vm.referenceZoom = currentZoom
                vm.referenceRotation = currentRot
                vm.referencePanX = lastPx
                vm.referencePanY = lastPy
            }
            pressed.forEach { it.consume() }
            startMid = mid
            startDistance = dist
            startAngle = ang
        } else if (isMultiTouch) {
            // After a pinch, a remaining single finger never pans for the rest of this gesture.
            event.changes.forEach { it.consume() }
        } else {
            val change = pressed.first()
            // Deltas start from the down position, so movement during the long-press wait is
            // applied on the first event.
            val deltaA = change.position - lastPointerPos
            lastPointerPos = change.position
            totalDragDistance += Math.hypot(deltaA.x.toDouble(), deltaA.y.toDouble()).toFloat()
            lastPx += deltaA.x; lastPy += deltaA.y
            vm.referencePanX = lastPx
            vm.referencePanY = lastPy
            change.consume()
        }
    }

    // ── Fim do arrasto/zoom/rotação ──────────────────────────────────────────────────────
    val endedAsTap = !isMultiTouch && totalDragDistance < 12f && (System.currentTimeMillis() - startUptime < 300L)

    if (endedAsTap) {
        val now = System.currentTimeMillis()
        if (now - lastTapTimeMs.longValue < 300L) {
            // Duplo toque: redefine a transformação.
            vm.resetReferenceTransform()
            // Zeroing the timestamp makes a third quick tap start a new pair instead of another
            // reset.
            lastTapTimeMs.longValue = 0L
        } else {
            // Toque único: alterna a recolha das barras.
            lastTapTimeMs.longValue = now
            vm.referenceBarsCollapsed = !vm.referenceBarsCollapsed
            vm.persistReferenceState()
        }
    } else if (isMultiTouch || totalDragDistance > 2f) {
        // Pinçar ou arrastar alterou zoom/rotação/pan: persiste o estado do painel.
        // O limiar de 2f evita gravar arrastos mínimos.
        vm.persistReferenceState()
    }
}
