/*
 * Reads and writes cloud sync settings and timestamps in one private SharedPreferences file,
 * "cloud_config", and each accessor reopens that file by name so callers need only a Context.
 * Setters write through the androidx edit extension, which applies changes asynchronously while
 * the in-memory values update at once. The stored times feed the two checks at the end: isSyncDue
 * tests whether an hour has passed since the auto-sync stamp, and shouldShowTips tests whether
 * three days have passed since the tips stamp.
 */
package app.cloud

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.helper.AppKit
import google.signin.GoogleAuthHelper
import kotlin.math.abs

object CloudPrefs {

    /**
     * Answers whether the flag was ever stored, not what its value is. An absent key gives false,
     * and a stored false still gives true through contains, so the getBoolean half only
     * short-circuits the stored-true case.
     */
    fun isAutoSyncSet(ctx: Context): Boolean {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        return prefs.getBoolean("g_auto_sync", false) || prefs.contains("g_auto_sync")
    }

    fun isAutoSync(ctx: Context): Boolean {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        return prefs.getBoolean("g_auto_sync", false)
    }

    fun setAutoSync(ctx: Context, autoSync: Boolean) {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        prefs.edit {
            putBoolean("g_auto_sync", autoSync)
        }
    }

    fun getAutoSyncTime(ctx: Context): Long {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        // Defaults to 0 when never written, which makes isSyncDue report due at once.
        // setAutoSyncTime(ctx, 0L) uses this to force the next check.
        return prefs.getLong("auto_sync_time", 0L)
    }

    fun getCloudResetTime(ctx: Context): Long {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        return prefs.getLong("cloud_reset_time", 0L)
    }

    fun getCloudTipsTime(ctx: Context): Long {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        return prefs.getLong("cloud_tips_time", 0L)
    }


    fun getQuotaLimit(ctx: Context): Long {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        return prefs.getLong("g_quota_limit", 0L)
    }

    fun getQuotaUsage(ctx: Context): Long {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        return prefs.getLong("g_quota_usage", 0L)
    }

    fun getSyncTag(ctx: Context): String {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        // The null fallback only satisfies Kotlin's nullable return type, so a missing tag reads
        // as the empty string.
        return prefs.getString("g_sync_tag", "") ?: ""
    }

    fun clearSyncTag(ctx: Context) {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        prefs.edit {
            remove("g_sync_tag")
        }
    }


    fun getCloudId(ctx: Context): String {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        return prefs.getString("tag_cloud_id", "") ?: ""
    }

    fun isWifiSyncEnabled(ctx: Context): Boolean {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        // Unlike the other flags, this one defaults to true, so it reads as enabled until
        // setWifiSyncEnabled stores false.
        return prefs.getBoolean("g_wifi_sync", true)
    }

    /**
     * The default argument stamps the current wall-clock time. Passing 0L instead resets the
     * stamp, so the next isSyncDue returns true.
     */
    fun setAutoSyncTime(ctx: Context, time: Long = System.currentTimeMillis()) {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        prefs.edit {
            putLong("auto_sync_time", time)
        }
    }

    fun setCloudResetTime(ctx: Context, time: Long) {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        prefs.edit {
            putLong("cloud_reset_time", time)
        }
    }

    fun setCloudTipsTime(ctx: Context, time: Long = System.currentTimeMillis()) {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        prefs.edit {
            putLong("cloud_tips_time", time)
        }
    }

    fun setQuotaLimit(ctx: Context, limit: Long) {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        prefs.edit {
            putLong("g_quota_limit", limit)
        }
    }

    fun setQuotaUsage(ctx: Context, usage: Long) {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        prefs.edit {
            putLong("g_quota_usage", usage)
        }
    }

    fun setSyncTag(ctx: Context, tag: String) {
        // An empty tag is dropped without touching storage, so the stored tag can only be removed
        // through clearSyncTag.
        if (tag.isEmpty()) {
            return
        }

        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        prefs.edit {
            putString("g_sync_tag", tag)
        }
    }

    fun setCloudId(ctx: Context, id: String) {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        prefs.edit {
            putString("tag_cloud_id", id)
        }
    }

    fun setWifiSyncEnabled(ctx: Context, wifiSync: Boolean) {
        val prefs: SharedPreferences = ctx.getSharedPreferences("cloud_config", Context.MODE_PRIVATE)
        prefs.edit {
            putBoolean("g_wifi_sync", wifiSync)
        }
    }

    fun isSyncDue(ctx: Context): Boolean {
        val spanMill = 60 * 60 * 1000L // 1小时
        // abs makes a stamp in the future count as well, so after the clock moves back by an hour
        // or more, sync is still due. For example, now 10:00 with a stamp of 09:30 gives 30
        // minutes, which is not due.
        return abs(System.currentTimeMillis() - getAutoSyncTime(ctx)) >= spanMill
    }

    fun shouldShowTips(ctx: Context): Boolean {
        val spanMill = 72 * 60 * 60 * 1000L // 3天
        // Outside the Google flavor the tip is never shown, and the Play Services and preference
        // checks do not run.
        if (!AppKit.isGoogleFlavor()) {
            return false
        }

        // All three conditions must hold: Play Services is available, auto sync is off, and at
        // least 72 hours have passed since the tips stamp. With the default stamp of 0, the time
        // test passes until setCloudTipsTime is first called.
        return GoogleAuthHelper.isPlayServicesAvailable(ctx) && !isAutoSync(ctx) && abs(System.currentTimeMillis() - getCloudTipsTime(ctx)) >= spanMill
    }
}
