package la.sideka.naastenka

import android.app.Application

/** Schedules the background refresh when the app starts. */
class NaastenkaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs on every process start, not only on first install.
        RefreshWorker.schedule(this)
    }
}
