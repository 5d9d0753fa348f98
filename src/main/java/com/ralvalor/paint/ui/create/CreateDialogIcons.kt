package com.ralvalor.paint.ui.create

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.ralvalor.paint.R

/** Shared composable lambdas used by the create page. */
object CreateDialogIcons {
    // Warning icon
    internal val deleteWarningIcon: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_alert_triangle), null,
                Modifier.size(28.dp), Color(0xFFD97757))
    }
}
