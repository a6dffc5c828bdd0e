/*
 * Schedules one unique periodic background job that, when run, checks in, refreshes all boards and
 * reloads the widget, asking WorkManager to retry on any exception.
 */
package la.sideka.naastenka

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/// Тихое обновление.
class RefreshWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    companion object {
        private const val NAME = "naastenka.refresh"

        /// Раз в 15 минут, без сети не трогаем.
        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(RefreshWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // KEEP leaves an already enqueued job under the same name in place, so repeated calls
            // do not reset its schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }
    }

    /**
     * The steps run in order, and an exception in any one skips the rest, including the widget
     * reload.
     */
    override suspend fun doWork(): Result = try {
        Repo.checkIn(applicationContext)
        Repo.refreshAll(applicationContext)
        BoardWidget.reload(applicationContext)
        Result.success()
    } catch (e: Exception) {
        Result.retry()
    }
}
