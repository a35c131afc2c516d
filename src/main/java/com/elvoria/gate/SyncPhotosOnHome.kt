/*
 * On the HOME tab with a non-blank app token, pulls gate photos from the server.
 */
package com.elvoria.gate

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun syncPhotosOnHome(
    appContext: Context,
    tab: MutableState<ProductTab>,
    settings: MutableState<GateSettings>,
    photoRevision: MutableState<Int>
) {
    if (tab.value == ProductTab.HOME && settings.value.appToken.isNotBlank()) {
        // Bumps photoRevision only when the sync reports a change, so 3 becomes 4.
        GatePhotoStore.syncFromServer(appContext, settings.value) { changed ->
            if (changed) photoRevision.value += 1
        }
    }
}
