/*
 * Context helpers for permission checks, theme attribute lookups, resources, system services,
 * content resolver reads and receiver removal, most of which catch throwables and return a default
 * or null. getColorOfAttr and getDrawableOfAttr both read one attribute through
 * obtainStyledAttributes, where a style of -1 means the current theme, and recycle the TypedArray
 * in finally. keepContext, getKeepContext and obtainKeepContext are one lookup under three names.
 */
package com.alvato.support.core.exts

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.base.BaseApp
import java.io.InputStream

/**
 * Only PERMISSION_DENIED gives true, so this is the exact opposite of checkPermissionGranted.
 */
fun Context.checkPermissionDenied(permission: String): Boolean{
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED
}

fun Context.checkPermissionGranted(permission: String): Boolean{
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
}

@ColorInt
fun Context.getColorCompat(@ColorRes colorRes: Int): Int{
    return ContextCompat.getColor(this, colorRes)
}

@ColorInt
fun Context.getColorOfAttr(@AttrRes attr: Int, @StyleRes style: Int = -1): Int{
    // White is returned when the attribute has no color or the lookup throws.
    var ret = Color.WHITE
    var typedArray: TypedArray? = null
    try {
        typedArray = obtainStyledAttributes(style, attr)
        // Index 0 because the TypedArray holds only the single requested attribute.
        ret = typedArray?.getColor(0, ret) ?: ret
    }catch (e: Throwable){
        e.printStackTrace()
    }finally {
        // Recycling in finally returns the TypedArray even when reading it threw.
        typedArray?.recycle()
    }

    return ret
}

fun Context.getDrawableOfAttr(@AttrRes attr: Int, @StyleRes style: Int = -1): Drawable? {
    var ret: Drawable? = null
    var typedArray: TypedArray? = null
    try {
        typedArray = obtainStyledAttributes(style, attr)

        // -1 marks an attribute that holds no resource reference, and the drawable then stays
        // null.
        val index = typedArray?.getResourceId(0, -1) ?: -1
        if (index != -1) {
            ret = AppCompatResources.getDrawable(this, index)
        }
    }catch (e: Throwable){
        e.printStackTrace()
    }finally {
        typedArray?.recycle()
    }

    return ret
}

fun Context.getDrawableSafe(@DrawableRes drawableRes: Int): Drawable? {
    return try {
        // A missing resource id throws Resources.NotFoundException, which becomes null.
        ResourcesCompat.getDrawable(resources, drawableRes, null)
    }catch (e: Throwable){
        null
    }
}

@Suppress("DEPRECATION")
@SuppressLint("WrongConstant")
@TargetApi(21)
fun Context.getUsageStatsManager(): UsageStatsManager? {
    // From API 22 the named constant is used, below it the service name is passed as a literal;
    // as? turns an absent or other service into null.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
        getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
    } else {
        getSystemService("usagestats") as? UsageStatsManager
    }
}

/** Returns the application context in place of a finished activity, so it is not leaked. */
fun Context.obtainKeepContext(): Context {
    return if (this is Activity) {
        if (this.isFinished()) {
            BaseApp.app
        }else {
            this
        }
    } else {
        this
    }
}

/**
 * A style of -1 reads from the current theme; any other value reads that style resource. Callers
 * must recycle the result.
 */
fun Context.obtainStyledAttributes(@StyleRes style: Int, @AttrRes attr: Int): TypedArray {
    val attributes = intArrayOf(attr)
    return if (style != -1) {
        theme.obtainStyledAttributes(style, attributes)
    } else {
        theme.obtainStyledAttributes(attributes)
    }
}

fun Context.openCRInputStream(uri: Uri): InputStream? {
    return try {
        // A SecurityException, such as from a URI without read access, and any other throwable
        // both give null; a non-null stream must be closed by the caller.
        contentResolver.openInputStream(uri)
    }catch (e: SecurityException){
        e.printStackTrace()
        null
    }catch (e: Throwable){
        e.printStackTrace()
        null
    }
}

@SuppressLint("Recycle")
fun Context.queryImagePath(uri: Uri?): String? {
    uri ?: return null

    val projection = arrayOf(MediaStore.MediaColumns.DATA)
    this.contentResolver.query(uri, projection, null, null, null)?.let { cursor ->
        val columnIndex = cursor.getColumnIndex(projection[0])
        val path = if (cursor.moveToFirst() && columnIndex != -1) cursor.getString(columnIndex) else null
        cursor.close()
        // Returning inside let leaves the function at once, so the final null is reached only when
        // the query gives no cursor.
        return path
    }

    return null
}

fun Context.unregisterReceiverSafe(receiver: BroadcastReceiver) {
    try {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is dropped without a trace.
        unregisterReceiver(receiver)
    }catch (e: Throwable){

    }
}

fun Context.getPixelSize(@DimenRes dimenRes: Int): Int {
    // getDimensionPixelSize rounds to whole pixels and keeps a nonzero size at least 1.
    return resources.getDimensionPixelSize(dimenRes)
}

val Context.keepContext: Context
    get() { return obtainKeepContext() }

@JvmName("keepContextOf")
fun Context.getKeepContext(): Context = obtainKeepContext()
