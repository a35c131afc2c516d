/*
 * Fills the large gate widget from a snapshot: a title line, a connection and position line, and
 * five buttons bound to command intents.
 */
package com.elvoria.gate

import android.content.Context
import android.widget.RemoteViews

class LargeGateWidgetProvider : BaseGateWidgetProvider() {
    override val layoutId: Int = R.layout.gate_widget_large

    override fun render(context: Context, views: RemoteViews, snapshot: GateSnapshot, message: String?) {
        // A non-null message replaces the whole title line.
        views.setTextViewText(R.id.widgetLargeState, message ?: "Gate · ${stateTitle(snapshot)}")
        // The position suffix appears only when positionPct is non-null, e.g. 40 gives " · 40%".
        views.setTextViewText(
            R.id.widgetLargeSub,
            (if (snapshot.connected) "Сервер подключен" else "Нет связи") + (snapshot.positionPct?.let { " · $it%" } ?: "")
        )
        // Each button has a distinct command and number, 201 to 205.
        views.setOnClickPendingIntent(R.id.widgetOpen, commandIntent(context, "OPEN", 201))
        views.setOnClickPendingIntent(R.id.widgetStop, commandIntent(context, "STOP", 202))
        views.setOnClickPendingIntent(R.id.widgetClose, commandIntent(context, "CLOSE", 203))
        views.setOnClickPendingIntent(R.id.widgetWicket, commandIntent(context, "WICKET", 204))
        views.setOnClickPendingIntent(R.id.widgetLight, commandIntent(context, "LIGHT", 205))
    }
}
