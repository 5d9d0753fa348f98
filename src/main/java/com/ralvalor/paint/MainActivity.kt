package com.ralvalor.paint

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.ralvalor.paint.core.CrashHandler
import com.ralvalor.paint.core.LanguageManager
import com.ralvalor.paint.core.Page
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.ui.create.CreateScreen
import com.ralvalor.paint.ui.dialog.CrashReportDialog
import com.ralvalor.paint.ui.home.HomeScreen
import com.ralvalor.paint.ui.painting.PaintingScreen
import com.ralvalor.paint.ui.replay.ReplayScreen

/** The app's one activity: shows the page the view model holds. */
class MainActivity : ComponentActivity() {
    private val vm: PaintViewModel by viewModels()

    override fun attachBaseContext(newBase: Context) = super.attachBaseContext(LanguageManager.wrap(newBase))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                when (vm.currentPage) {
                    Page.HOME -> HomeScreen(vm)
                    Page.CREATE -> CreateScreen(vm)
                    Page.PAINTING -> PaintingScreen(vm)
                    Page.REPLAY -> ReplayScreen(vm)
                }
                // A crash recorded in an earlier run is reported once, on the next start.
                var crashLog by remember { mutableStateOf(CrashHandler.getLatestUnseenLog(applicationContext)) }
                crashLog?.let { CrashReportDialog(it) { crashLog = null } }
            }
        }
    }
}
