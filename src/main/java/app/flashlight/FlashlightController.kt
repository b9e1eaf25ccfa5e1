/*
 * Defines the common torch API, with a factory that picks an implementation by SDK level. API 23
 * and up uses Camera2 torch mode, API 21 and 22 use CameraX, and older releases use the legacy
 * Camera API. The checks run from the highest level down, so each device gets the newest branch it
 * qualifies for.
 */
package app.flashlight

import android.content.Context
import android.os.Build

/**
 * 闪光灯控制器
 */
abstract class FlashlightController(protected val context: Context) {

    /**
     * 工厂方法
     */
    companion object Factory {
        /**
         * 创建适用于当前环境的闪关灯控制器
         */
        fun create(context: Context): FlashlightController =
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M  -> Camera2Flashlight(ctx = context)
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> Api21Flashlight(ctx = context)
                else -> LegacyFlashlight(ctx = context)
            }
    }

    /** 当前状态改变 */
    public var stateCallback: ((Boolean)->Unit)? = null

    /** 切换 */
    open fun toggle() {
        // Decides from the subclass's recorded torchOn state rather than by querying the hardware.
        val isFlashlightOn = isEnabled()
        if (isFlashlightOn) turnOff() else turnOn()
    }

    /** 开灯 */
    abstract fun turnOn()

    /** 关灯 */
    abstract fun turnOff()

    /** 是否打开 */
    abstract fun isEnabled(): Boolean

    /** 释放资源 */
    abstract fun release2()
}
