/*
 * Registers a persisted periodic JobScheduler job that runs GateUpdateJobService when any network
 * is available, and runCatching swallows any failure during building or scheduling.
 */
package com.elvoria.gate

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

object GateUpdateScheduler {
    fun schedule(context: Context) {
        runCatching {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler
                ?: return
            val job = JobInfo.Builder(
                UPDATE_JOB_ID,
                ComponentName(context, GateUpdateJobService::class.java)
            )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(6L * 60L * 60L * 1000L)
                .build()
            // Scheduling again with the same job ID replaces the existing job.
            scheduler.schedule(job)
        }
    }
}
