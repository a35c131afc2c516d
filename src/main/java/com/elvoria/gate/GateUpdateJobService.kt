/*
 * Runs the update check on a worker thread and returns true so the job stays active until
 * jobFinished is called without a reschedule request.
 */
package com.elvoria.gate

import android.app.job.JobParameters
import android.app.job.JobService

class GateUpdateJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            try {
                GateUpdateChecker.checkAndNotify(this)
            } finally {
                jobFinished(params, false)
            }
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true
}
