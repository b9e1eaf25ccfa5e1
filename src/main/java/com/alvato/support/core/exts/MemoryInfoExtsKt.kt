/*
 * Reports total memory, used percentage and a used/total string, where used means totalMem minus
 * availMem.
 */
package com.alvato.support.core.exts

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.text.format.Formatter
import app.util.MemoryInfoHelper

fun ActivityManager.MemoryInfo.getTotalMem(): Long {
    // totalMem exists only from API 16, so older devices ask MemoryInfoHelper.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        totalMem
    } else {
        MemoryInfoHelper.getTotalMem()
    }
}

fun ActivityManager.MemoryInfo.computeUsedPercent(): Float {
    // Example: total 4000 and avail 1000 give 3000*100/4000 = 75.0; a zero totalMem yields NaN.
    return (totalMem - availMem) * 100f / totalMem
}

fun ActivityManager.MemoryInfo.formatUsed(ctx: Context): String {
    return "${Formatter.formatFileSize(ctx, totalMem - availMem)}/${Formatter.formatFileSize(ctx, totalMem)}"
}
