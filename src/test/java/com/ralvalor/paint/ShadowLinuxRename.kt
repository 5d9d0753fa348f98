package com.ralvalor.paint

import android.system.ErrnoException
import android.system.OsConstants
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption

/**
 * The host's part: `android.system.Os.rename` ends in libcore's native `Linux.rename`, which
 * Robolectric leaves empty, so no file moved. This renames the file as the device does (replacing
 * the target). Registered for every run in robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
class ShadowLinuxRename : ShadowLinux() {
    @Implementation
    protected fun rename(oldPath: String, newPath: String) {
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING)
        } catch (e: IOException) {
            throw ErrnoException("rename", OsConstants.ENOENT)
        }
    }
}
