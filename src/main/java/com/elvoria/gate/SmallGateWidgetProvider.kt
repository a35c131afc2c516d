/*
 * Draws the small home-screen widget from a snapshot: a fixed title, a state line, and one toggle
 * button whose command is chosen from the current state.
 */
package com.elvoria.gate

import android.content.Context
import android.widget.RemoteViews
import java.util.Locale

class SmallGateWidgetProvider : BaseGateWidgetProvider() {
    override val layoutId: Int = R.layout.gate_widget_small

    override fun render(context: Context, views: RemoteViews, snapshot: GateSnapshot, message: String?) {
        views.setTextViewText(R.id.widgetTitle, "Gate")
        // A non-null message replaces the state title.
        views.setTextViewText(R.id.widgetState, message ?: stateTitle(snapshot))
        // The one button closes open gates and opens all others.
        val close = snapshot.state.uppercase(Locale.ROOT) in setOf("OPENED", "OPENING")
        views.setTextViewText(R.id.widgetMainButton, if (close) "Закрыть" else "Открыть")
        // For "opening", the upper-cased state matches, so the button reads Закрыть and sends
        // CLOSE; "STOPPED" gives Открыть and OPEN. Request code 101 goes with the command.
        views.setOnClickPendingIntent(R.id.widgetMainButton, commandIntent(context, if (close) "CLOSE" else "OPEN", 101))
    }
}
