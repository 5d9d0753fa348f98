/*
 * Shows the recording held in the model's replay session: each change to the session's progress
 * redraws the native canvas into a bitmap sized to the document, scaled to fit. A new session is
 * first sought to 0. Back, the arrow button and the transport controls all go through the model's
 * replay functions. Export saves the replay as a GIF to a file the user chooses.
 */
package com.ralvalor.paint.ui.replay

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.RalvalorCoreBridge
import com.ralvalor.paint.core.ReplayExportOptions
import com.ralvalor.paint.core.exportReplayToUri
import com.ralvalor.paint.core.sanitizeExportFileName
import com.ralvalor.paint.core.closeReplay
import com.ralvalor.paint.core.pauseReplay
import com.ralvalor.paint.core.playReplay
import com.ralvalor.paint.core.seekReplay
import com.ralvalor.paint.ui.components.ReIconButton
import com.ralvalor.paint.ui.components.ReSlider
import com.ralvalor.paint.ui.theme.morandi
import kotlin.math.min

/** The replay page: the recording of [PaintViewModel.replaySession] played on the canvas, with play/pause and a seek bar. */
@Composable
fun ReplayScreen(vm: PaintViewModel) {
    // With no session, nothing at all is composed.
    val session = vm.replaySession ?: return
    // Keyed on the session, so only a new session resets the playhead, not every recomposition.
    LaunchedEffect(session) { vm.seekReplay(0f) }
    // Back closes the replay rather than running the default back action.
    BackHandler { vm.closeReplay() }
    Column(Modifier.fillMaxSize().background(morandi.bg).statusBarsPadding().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            ReIconButton(R.drawable.ic_arrow_left, stringResource(R.string.back), onClick = { vm.closeReplay() })
            Text(stringResource(R.string.gallery_action_replay), color = morandi.text, fontSize = 18.sp, modifier = Modifier.weight(1f))
            // Export: the replay as a GIF into a file the user picks (exportReplayToUri).
            val exportTo = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/gif")) { uri ->
                if (uri != null) vm.exportReplayToUri(ReplayExportOptions("gif"), uri, onSuccess = {}, onError = { vm.showActionToast(it) })
            }
            // The suggested file name is the cleaned document name plus "_replay.gif". If the user
            // cancels the picker, the uri is null and no export starts; errors come back as an
            // action toast, and success does nothing.
            ReIconButton(R.drawable.ic_export, stringResource(R.string.panel_tab_export), onClick = { exportTo.launch("${sanitizeExportFileName(vm.docName)}_replay.gif") })
        }
        // Sized to the document with each side at least 1, since Bitmap.createBitmap rejects a
        // zero width or height; it is kept for as long as the session is the same.
        val frame = remember(session) { Bitmap.createBitmap(maxOf(1, session.docW), maxOf(1, session.docH), Bitmap.Config.ARGB_8888) }
        Canvas(Modifier.weight(1f).fillMaxWidth()) {
            // Reading the value inside the draw scope ties only drawing to it, so playback does
            // not recompose the whole screen.
            session.progress // redraws as the playhead moves
            // The native canvas is rendered only when its size matches the bitmap; otherwise the
            // bitmap keeps whatever it last held and that is drawn instead.
            if (RalvalorCoreBridge.canvasWidth() == frame.width && RalvalorCoreBridge.canvasHeight() == frame.height) {
                RalvalorCoreBridge.renderToBuffer(frame, true, null)
            }
            // Fit scale with centring. For example, a 2000 by 1000 document in a 1000 by 800 area
            // gives scale 0.5 and a 1000 by 500 image, which is offset by (0, 150).
            val scale = min(size.width / frame.width, size.height / frame.height)
            val w = (frame.width * scale).toInt(); val h = (frame.height * scale).toInt()
            drawImage(
                frame.asImageBitmap(),
                dstOffset = IntOffset(((size.width - w) / 2).toInt(), ((size.height - h) / 2).toInt()),
                dstSize = IntSize(w, h),
            )
        }
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon, its label and the action all switch on the same isPlaying value, so the
            // button always shows what a tap will do.
            ReIconButton(
                if (session.isPlaying) R.drawable.ic_pause else R.drawable.ic_play,
                stringResource(if (session.isPlaying) R.string.anim_pause else R.string.anim_play),
                onClick = { if (session.isPlaying) vm.pauseReplay() else vm.playReplay() },
            )
            // Dragging the slider seeks directly, with the slider's value passed straight to
            // seekReplay.
            ReSlider(session.progress, { vm.seekReplay(it) }, Modifier.weight(1f))
            // Minutes are not wrapped into hours: 125000 ms shows as 2:05, and 3700000 ms as
            // 61:40.
            Text(
                "%d:%02d / %d:%02d".format(session.elapsedMs / 60000, session.elapsedMs / 1000 % 60, session.totalMs / 60000, session.totalMs / 1000 % 60),
                color = morandi.subText, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}
