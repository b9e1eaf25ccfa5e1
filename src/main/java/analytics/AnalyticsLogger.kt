/*
 * Sends named events to Firebase Analytics, fetching the analytics instance for the given context
 * on every call and attaching at most one parameter. logEvent, logPageView and pv only forward the
 * name to logStringEvent, so they always log an empty bundle.
 */
package analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsLogger {
    val instance get() = this

    fun logEvent(ctx: Context, eventName: String) = logStringEvent(ctx, eventName)

    fun logPageView(ctx: Context, eventName: String) = logStringEvent(ctx, eventName)

    fun pv(ctx: Context, eventName: String) = logStringEvent(ctx, eventName)

    fun logIntEvent(ctx: Context, eventName: String, argsName: String, argsValue: Int) {
        if (eventName.isEmpty()) return
        val analytics = FirebaseAnalytics.getInstance(ctx)
        val bundle = Bundle()
        // -1 means "no value", so logIntEvent(ctx, "open", "count", -1) logs "open" with no
        // parameter at all.
        if (argsName.isNotEmpty() && argsValue != -1) {
            bundle.putInt(argsName, argsValue)
        }
        analytics.logEvent(eventName, bundle)
    }

    fun logStringEvent(ctx: Context, eventName: String, argsName: String = "", argsValue: String = "") {
        if (eventName.isEmpty()) return
        val analytics = FirebaseAnalytics.getInstance(ctx)
        val bundle = Bundle()
        if (argsName.isNotEmpty() && argsValue.isNotEmpty()) {
            bundle.putString(argsName, argsValue)
        }
        analytics.logEvent(eventName, bundle)
    }
}
