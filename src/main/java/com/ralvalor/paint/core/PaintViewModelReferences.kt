package com.ralvalor.paint.core

import com.ralvalor.paint.model.ReferenceViewState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

private suspend fun CoroutineScope.restoreLocalProjectResult(
    model: PaintViewModel,
    path: String,
    fallbackProfile: String
): Result<Triple<String, List<File>, ReferenceViewState>> =
    model.referenceIoMutex.withLock {
        runCatching {
            ensureActive()
            // An unbound path gets fallbackProfile bound, so later restores of that path reuse it.
            val profile = model.referenceStore.profile(path) ?: fallbackProfile.also {
                model.referenceStore.bind(path, it)
            }
            Triple(profile, model.referenceStore.images(profile), model.referenceStore.state(profile))
        }
    }
