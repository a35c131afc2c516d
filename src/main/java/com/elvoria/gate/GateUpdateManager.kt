/*
 * Shared identifiers for the update flow: the extras put on the MainActivity intent, the
 * notification channel and ID, the job ID, the preferences file and the endpoint.
 */
package com.elvoria.gate

const val EXTRA_DIRECT_UPDATE_CODE = "gate_direct_update_code"
const val EXTRA_DIRECT_UPDATE_URL = "gate_direct_update_url"
const val EXTRA_DIRECT_UPDATE_VERSION = "gate_direct_update_version"
internal const val UPDATE_CHANNEL = "gate_updates"
internal const val UPDATE_JOB_ID = 32701
internal const val UPDATE_NOTIFICATION_ID = 327
internal const val UPDATE_PREFS = "gate_update_state"
internal const val UPDATE_URL = "https://update-server.example/api/app/update"
