package com.alvato.applock.modules.lock.core

/**
 * Every callback has an empty default body, so implementers override only the events they need.
 */
interface PatternBoardListener {
    fun onPatternStarted(view: BaseLockView) {}            /* 九宫格 Pattern 开始响应 */

    fun onPatternCompleted(view: BaseLockView) {}          /* 九宫格 Pattern 完成响应 */

    fun onPatternCleared(view: BaseLockView) {}            /* 九宫格 Pattern 清除响应 */

    fun onDotSelected(view: BaseLockView) {}               /* 九宫格一个点位选中 */

    fun onDotRemoved(view: BaseLockView) {}                /* 九宫格一个点位删除 */

    fun onPatternError(view: BaseLockView) {}              /* 九宫格 Pattern 错误 */
}
