package com.ralvalor.paint

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.mimeTypes
import androidx.compose.ui.draganddrop.toAndroidDragEvent
import androidx.compose.ui.res.stringResource
import com.ralvalor.paint.core.CrashHandler
import com.ralvalor.paint.core.LanguageManager
import com.ralvalor.paint.core.Page
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.handleIncomingUris
import com.ralvalor.paint.core.incomingUris
import com.ralvalor.paint.ui.components.DragHoverOverlay
import com.ralvalor.paint.ui.create.CreateScreen
import com.ralvalor.paint.ui.dialog.CrashReportDialog
import com.ralvalor.paint.ui.home.HomeScreen
import com.ralvalor.paint.ui.painting.PaintingScreen
import com.ralvalor.paint.ui.replay.ReplayScreen
import com.ralvalor.paint.ui.theme.Theme
import com.ralvalor.paint.ui.theme.morandiColors
import com.ralvalor.paint.ui.theme.parseColor

/** The app's one activity: shows the page the view model holds. */
class MainActivity : ComponentActivity() {
    private val vm: PaintViewModel by viewModels()

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(LanguageManager.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Files sent to or opened with the app; a recreated activity already took its intent.
        if (savedInstanceState == null) handleIncomingUris(vm, incomingUris(intent), this)
        setContent {
            // The accent chosen in Settings → Theme (blank: the palette's own).
            LaunchedEffect(vm.accentColorHex) {
                Theme.current = morandiColors.copy(accent = vm.accentColorHex.takeIf { it.isNotBlank() }?.let { parseColor(it) } ?: morandiColors.accent)
            }
            MaterialTheme {
                // Files dragged in from another app are imported as if sent to it.
                var dragHovering by remember { mutableStateOf(false) }
                val dropTarget = remember {
                    object : DragAndDropTarget {
                        override fun onEntered(event: DragAndDropEvent) { dragHovering = true }
                        override fun onExited(event: DragAndDropEvent) { dragHovering = false }
                        override fun onEnded(event: DragAndDropEvent) { dragHovering = false }
                        override fun onDrop(event: DragAndDropEvent): Boolean {
                            dragHovering = false
                            val dragEvent = event.toAndroidDragEvent()
                            requestDragAndDropPermissions(dragEvent)
                            val clip = dragEvent.clipData ?: return false
                            val uris = (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
                            handleIncomingUris(vm, uris, this@MainActivity)
                            return uris.isNotEmpty()
                        }
                    }
                }
                Box(Modifier.fillMaxSize().dragAndDropTarget({ event -> event.mimeTypes().isNotEmpty() }, dropTarget)) {
                    when (vm.currentPage) {
                        Page.HOME -> HomeScreen(vm)
                        Page.CREATE -> CreateScreen(vm)
                        Page.PAINTING -> PaintingScreen(vm)
                        Page.REPLAY -> ReplayScreen(vm)
                    }
                    DragHoverOverlay(dragHovering, stringResource(R.string.drop_to_import_hint))
                }
                // A crash recorded in an earlier run is reported once, on the next start.
                var crashLog by remember { mutableStateOf(CrashHandler.getLatestUnseenLog(applicationContext)) }
                crashLog?.let { CrashReportDialog(it) { crashLog = null } }
            }
        }
    }

    // Keys that no control took: the painting page's shortcuts (PaintingScreen sets the handler).
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        vm.shortcutKeyHandler?.invoke(event) == true || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        vm.shortcutKeyHandler?.invoke(event) == true || super.onKeyUp(keyCode, event)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncomingUris(vm, incomingUris(intent), this)
    }
}
