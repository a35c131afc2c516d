/*
 * Redraws every placed small and large gate widget by calling the provider's onUpdate directly
 * with the IDs taken from AppWidgetManager.
 */
package com.elvoria.gate

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

internal const val ACTION_WIDGET_COMMAND = "com.elvoria.gate.WIDGET_COMMAND"
internal const val CONFIRM_WINDOW_MS = 4000L
internal const val EXTRA_WIDGET_COMMAND = "command"

fun refreshGateWidgets(context: Context) {
    val manager = AppWidgetManager.getInstance(context)
    val smallIds = manager.getAppWidgetIds(
        ComponentName(context, SmallGateWidgetProvider::class.java)
    )
    val largeIds = manager.getAppWidgetIds(
        ComponentName(context, LargeGateWidgetProvider::class.java)
    )
    // A provider with no placed widgets is skipped, so no empty ID array is passed to onUpdate.
    if (smallIds.isNotEmpty()) {
        SmallGateWidgetProvider().onUpdate(context, manager, smallIds)
    }
    if (largeIds.isNotEmpty()) {
        LargeGateWidgetProvider().onUpdate(context, manager, largeIds)
    }
}
