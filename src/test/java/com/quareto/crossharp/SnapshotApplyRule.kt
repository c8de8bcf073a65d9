package com.quareto.crossharp

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import org.junit.rules.ExternalResource

/**
 * Applies Compose state written outside composition (audio readings, lifecycle, coroutines) as
 * Compose's own snapshot manager does. Under Robolectric that manager's dispatcher is shared by every
 * test and stays stuck once a test ended with a dispatch pending, since the main looper is reset
 * between tests; every UI test class uses this rule.
 */
class SnapshotApplyRule : ExternalResource() {
    private var applier: ObserverHandle? = null

    override fun before() {
        val main = Handler(Looper.getMainLooper())
        applier = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
    }

    override fun after() {
        applier?.dispose()
    }
}
