package com.renvora.sdk

import android.system.ErrnoException
import android.system.OsConstants
import android.system.StructStat
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * Host fix, not product code: Robolectric's stat answers for any path, where Android's fails with
 * ENOENT when the node is missing. Registered in robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class RealStatShadow : ShadowLinux() {
    @Implementation
    override fun stat(path: String): StructStat {
        if (!File(path).exists()) throw ErrnoException("stat", OsConstants.ENOENT)
        return super.stat(path)
    }
}
