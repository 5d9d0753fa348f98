/*
 * Imports a custom shading model from a uri and reports the outcome in a short toast.
 */
package com.ralvalor.paint.ui.painting.panels

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.ralvalor.paint.R
import com.ralvalor.paint.core.PaintViewModel
import com.ralvalor.paint.core.ShadingModelManager
import com.ralvalor.paint.core.updateShadingConfig

internal suspend fun importShadingModel(
    context: Context,
    uri: Uri,
    model: PaintViewModel,
    importFailedMessage: String
) {
    ShadingModelManager.importCustomModel(context, uri)
        .onSuccess {
            Toast.makeText(context, R.string.shading_assist_model_ready, Toast.LENGTH_SHORT).show()
            // Re-submits the current shading config with enabled set, so a successful import turns
            // shading assist on. A failure leaves the config as it was and shows the error's
            // message, or the given fallback when it has none.
            updateShadingConfig(model, model.shadingAssistConfig, enabled = true)
        }
        .onFailure { Toast.makeText(context, it.message ?: importFailedMessage, Toast.LENGTH_SHORT).show() }
}
