/*
 * Builds the app's notice, confirmation and permission dialogs from one object that holds no
 * fields. Callers pass a Context for string and color lookups, a FragmentManager, and lambdas to
 * run on button presses. Each builder resolves its texts through ctx.getString and passes them,
 * with the manager, to AlertRemindDialog.newInstance, AlertWarnDialog.newInstance or
 * GuideDialog.newInstance. It then attaches the caller's lambda to the confirm, cancel or dismiss
 * hook. Two builders color and bold parts of their message with spans first.
 * checkAndShowRequiredDialog has logic of its own: it runs a fixed sequence of checks and calls
 * the builder that matches the first one that fails.
 */
package app.broadcast

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import androidx.fragment.app.FragmentManager
import app.ui.base.BaseActivity
import app.dialog.AlertRemindDialog
import app.dialog.AlertWarnDialog
import app.dialog.GuideDialog
import app.helper.AppKit
import app.lock.applist.AccessibilityChecker
import app.util.PermissionChecker
import com.alvato.applock.R
import com.alvato.support.core.exts.getColorOfAttr

/**
 * 对话框辅助工具，统一构建所有对话框实例
 */
object DialogHelper {

    /**
     * 创建指纹未注册的提示对话框
     *
     * @param callback 确认后的回调
     */
    fun showFingerprintEnrollRequired(
        ctx: Context,
        manager: FragmentManager,
        callback: (() -> Unit)? = null,
    ): AlertRemindDialog {
        // No cancelText is passed, unlike the two-button confirmations below. The built dialog is
        // returned so the caller can keep a handle to it.
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.notice),
            message = ctx.getString(R.string.please_enrolled_fingerprint_first),
            confirmText = ctx.getString(android.R.string.ok)
        ).apply {
            // A non-null lambda is always registered and invokes callback only when one was given,
            // so callers may pass null and the confirm press then runs no caller code.
            setConfirmCallback { callback?.invoke() }
        }
    }

    /**
     * 创建停止媒体操作的确认对话框
     */
    fun showStopMediasConfirm(
        ctx: Context,
        manager: FragmentManager,
        doConfirm: () -> Unit,
    ): AlertRemindDialog {
        // This is the usual two-button reminder: a generic notice title, a fixed message resource,
        // and the platform cancel and OK labels.
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.notice),
            message = ctx.getString(R.string.stop_all_medias_action),
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(android.R.string.ok)
        ).apply {
            // doConfirm is non-nullable, so it is called directly without a safe call.
            setConfirmCallback { doConfirm() }
        }
    }

    /**
     * 创建取消导入警告的确认对话框
     */
    fun showCancelImportWarning(
        ctx: Context,
        manager: FragmentManager,
        doConfirm: () -> Unit,
    ): AlertRemindDialog {
        // Both title and message come from the cancel-import resources, and only the confirm
        // button runs caller code.
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.warning_cancel_import_title),
            message = ctx.getString(R.string.warning_cancel_import_message),
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(android.R.string.ok)
        ).apply {
            setConfirmCallback { doConfirm() }
        }
    }

    /**
     * 创建取消隐藏的确认对话框
     */
    fun showUnhideConfirm(
        ctx: Context,
        manager: FragmentManager,
        count: Int,
        doConfirm: () -> Unit,
    ): AlertRemindDialog {
        val title = ctx.getString(R.string.unhide)
        // The count is turned into text once, and the same string is used both as a format
        // argument and as the indexOf search key. The span search therefore looks for exactly the
        // characters that were inserted.
        val countText = count.toString()
        val appName = ctx.getString(R.string.app_name)
        // confirm_revert_medias takes the count text and the app name as its two format arguments,
        // in that order.
        val messageFmt = ctx.getString(R.string.confirm_revert_medias, countText, appName)

        // 数量加粗高亮，应用名仅高亮
        val spannableString = SpannableString(messageFmt)
        // indexOf returns the first match, so the span covers the earliest place the digits
        // appear. For example, with "Restore 3 items to AppName?" and countText "3", countStart is
        // 8 and countEnd is 9. If a value is absent from the formatted text, indexOf yields -1,
        // and setSpan would receive a negative start.
        val countStart = messageFmt.indexOf(countText)
        val countEnd = countStart + countText.length
        // Continuing the example, "AppName" starts at 19 and has length 7, so appNameEnd is 26 and
        // marks the exclusive end of the range.
        val appNameStart = messageFmt.indexOf(appName)
        val appNameEnd = appNameStart + appName.length

        // The count range gets the color that getColorOfAttr returns for R.attr.colorOnPrimary.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge outside the span.
        spannableString.setSpan(ForegroundColorSpan(ctx.getColorOfAttr(R.attr.colorOnPrimary)), countStart, countEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // A second span on the same range adds bold, so the count is both colored and bold.
        spannableString.setSpan(StyleSpan(Typeface.BOLD), countStart, countEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The app name gets the same color as the count.
        spannableString.setSpan(ForegroundColorSpan(ctx.getColorOfAttr(R.attr.colorOnPrimary)), appNameStart, appNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Typeface.NORMAL adds no bold, so the app name is only colored, as the existing comment
        // describes.
        spannableString.setSpan(StyleSpan(Typeface.NORMAL), appNameStart, appNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The spanned string, not the plain messageFmt, is passed as the message, so the styling
        // reaches the dialog. The confirm label is R.string.confirm rather than the platform OK.
        val confirmDialog = AlertRemindDialog.newInstance(
            manager = manager,
            title = title,
            message = spannableString,
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.confirm)
        )
        // The callback is set on a held local instead of inside apply, which has the same effect
        // as the other builders.
        confirmDialog.setConfirmCallback { doConfirm() }
        return confirmDialog
    }

    /**
     * 创建辅助功能服务指引对话框
     */
    fun showAccessibilityServiceGuide(
        ctx: Context,
        manager: FragmentManager,
        callback: (() -> Unit)?,
    ): GuideDialog {
        // GuideDialog takes a summary and a message instead of a title, and no button texts are
        // passed.
        val guideDialog = GuideDialog.newInstance(
            manager = manager,
            summary = ctx.getString(R.string.enable_accessibility_service_guide),
            message = ctx.getString(R.string.save_mode_activate_message)
        )
        // The nullable callback is wrapped with a safe call, as in the other builders that take a
        // nullable callback.
        guideDialog.setConfirmCallback { callback?.invoke() }
        return guideDialog
    }

    /**
     * 创建停止媒体操作的确认对话框
     */
    fun showStopTasksConfirm(
        ctx: Context,
        manager: FragmentManager,
        doConfirm: () -> Unit,
    ): AlertRemindDialog {
        // This builder uses the same title, message and button texts as showStopMediasConfirm;
        // only the function name differs.
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.notice),
            message = ctx.getString(R.string.stop_all_medias_action),
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(android.R.string.ok)
        ).apply {
            setConfirmCallback { doConfirm() }
        }
    }

    /**
     * 创建省电模式下开启使用情况访问权限的对话框
     */
    fun showPowerSaveUsageStats(
        ctx: Context,
        manager: FragmentManager,
        callback: (() -> Unit)?,
    ): AlertRemindDialog {
        // The title is the power-save label, and the confirm button shows the enable_usage_stats
        // text. checkAndShowRequiredDialog shows this dialog when the accessibility service is
        // off.
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.save_power_mode),
            message = ctx.getString(R.string.unused_saving_msg),
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.enable_usage_stats)
        ).apply {
            setConfirmCallback { callback?.invoke() }
        }
    }

    /**
     * 检查所需权限，未通过则显示对应的权限对话框
     *
     * 返回 true 表示检查未通过（对话框已显示），返回 false 表示检查通过
     */
    fun checkAndShowRequiredDialog(activity: BaseActivity): Boolean {
        // The activity serves both as the Context for strings and as the owner of the
        // supportFragmentManager that each dialog in this method is attached to.
        val ctx = activity
        val manager = activity.supportFragmentManager

        // Recommendations are considered only when AppKit.checkRequiredPermissions returns true.
        // If it returns false, the method falls straight to false without writing preferences.
        if (AppKit.checkRequiredPermissions(ctx)) {
            // When isRecommendPmsDue returns false, no check below runs, and the method also
            // returns false.
            if (AppPreferences.isRecommendPmsDue()) {
                // The three checks run in a fixed order: accessibility service, overlay
                // permission, device admin. Only the first failing check gets a dialog per call. A
                // user missing all three sees the first prompt now and can see the others only on
                // later calls where isRecommendPmsDue is true again.
                if (!AccessibilityChecker.isAccessibilityServiceEnabled(ctx)) {
                    // Each failing branch stores the recommendation time just before showing its
                    // dialog, so the store happens exactly when true is returned.
                    AppPreferences.setRecommendPmsTime()
                    // An inactive accessibility service is answered with the power-save usage
                    // dialog, and its confirm press runs RequestPermission259(activity).
                    showPowerSaveUsageStats(ctx, manager, RequestPermission259(activity))
                    return true
                } else if (!PermissionChecker.hasOverlayPermission(ctx)) {
                    AppPreferences.setRecommendPmsTime()
                    // A missing overlay permission shows the overlay dialog, whose confirm runs
                    // RequestPermission258(activity).
                    showOverlayPermissionDialog(ctx, manager, RequestPermission258(activity))
                    return true
                } else if (!AppKit.isDeviceAdminActive(ctx)) {
                    AppPreferences.setRecommendPmsTime()
                    // An inactive device admin shows the device admin usage dialog, whose confirm
                    // runs ResetAndApplyLock(activity).
                    showDeviceAdminUsageDialog(ctx, manager, ResetAndApplyLock(activity))
                    return true
                }
            }
        }
        // The method reaches this line when the required-permission check fails, when the
        // recommendation is not due, or when all three checks pass. None of these paths writes the
        // recommendation time or shows a dialog.
        return false
    }

    /**
     * The notice text and OK-only layout match showRevertCompleteSimple. The only difference is
     * the create listener registered below.
     */
    fun showRevertCompleteDialog(
        ctx: Context,
        manager: FragmentManager,
        callback: (() -> Unit)?,
    ): AlertRemindDialog {
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.notice),
            message = ctx.getString(R.string.data_revert_complete),
            confirmText = ctx.getString(android.R.string.ok)
        ).apply {
            // DisableLockSetting is registered through setOnCreateListener before the confirm
            // callback is set.
            setOnCreateListener(DisableLockSetting)
            setConfirmCallback { callback?.invoke() }
        }
    }

    /**
     * 创建完成提示对话框
     */
    fun showRevertCompleteSimple(
        ctx: Context,
        manager: FragmentManager,
        callback: (() -> Unit)?,
    ): AlertRemindDialog {
        // The notice is built without a create listener; apart from that it matches
        // showRevertCompleteDialog.
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.notice),
            message = ctx.getString(R.string.data_revert_complete),
            confirmText = ctx.getString(android.R.string.ok)
        ).apply {
            setConfirmCallback { callback?.invoke() }
        }
    }

    /**
     * 创建评分引导对话框
     */
    fun showRateUsDialog(
        ctx: Context,
        manager: FragmentManager,
        doConfirm: () -> Unit,
    ): AlertRemindDialog {
        // The confirm button shows the rate_guide text, and doConfirm runs on that press.
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.support_us),
            message = ctx.getString(R.string.home_banner_rate_desc),
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.rate_guide)
        ).apply {
            setConfirmCallback { doConfirm() }
        }
    }

    /**
     * 创建未追踪媒体查看提示对话框
     */
    fun showUntrackedMediasNotice(
        ctx: Context,
        manager: FragmentManager,
        callback: (() -> Unit)?,
    ) {
        // The method returns Unit, so the built dialog is not handed back and callers cannot keep
        // a reference to it. The confirm callback is chained directly on the result of
        // newInstance.
        AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.notice),
            message = ctx.getString(R.string.find_out_untracked_medias),
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(android.R.string.ok)
        )
            .setConfirmCallback { callback?.invoke() }
    }

    /**
     * Both button labels come from the secret-door resources. The method takes two lambdas, one
     * for confirm and one for dismissal.
     */
    fun showSecretDoorConfirm(
        ctx: Context,
        manager: FragmentManager,
        doConfirm: () -> Unit,
        doDismiss: () -> Unit,
    ): AlertRemindDialog {
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.preferene_secret_door_confirm_dialog_title),
            message = ctx.getString(R.string.preferene_secret_door_confirm_dialog_msg),
            cancelText = ctx.getString(R.string.secret_door_no),
            confirmText = ctx.getString(R.string.secret_door_yes)
        ).apply {
            setConfirmCallback { doConfirm() }
            // doDismiss goes to setOnDismissListener, not to setCancelCallback, so it is bound to
            // the dialog closing rather than to the button labelled secret_door_no.
            setOnDismissListener { doDismiss() }
        }
    }

    /**
     * The parameter order differs from the other builders: name comes before manager.
     */
    fun showUnlockSettingsDialog(
        ctx: Context,
        name: String,
        manager: FragmentManager,
        doUnlock: () -> Unit,
    ): AlertRemindDialog {
        // name fills unlock_settings_notice_message through String.format. The button labelled
        // unlock sits in the cancel slot, and the button labelled lock sits in the confirm slot.
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.notice),
            message = String.format(ctx.getString(R.string.unlock_settings_notice_message), name),
            cancelText = ctx.getString(R.string.unlock),
            confirmText = ctx.getString(R.string.lock)
        ).apply {
            // doUnlock is tied to the cancel slot, which is the button labelled unlock.
            setCancelCallback { doUnlock() }
            // The confirm slot, labelled lock, gets an empty lambda, so pressing it runs no caller
            // code.
            setConfirmCallback { }
        }
    }

    /**
     * 创建存储权限请求对话框
     */
    fun showStoragePermissionDialog(
        ctx: Context,
        manager: FragmentManager,
        doConfirm: () -> Unit,
    ): AlertRemindDialog {
        // The storage permission message is formatted with the app name as its single argument.
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.permission_required),
            message = ctx.getString(R.string.storage_permission_msg, ctx.getString(R.string.app_name)),
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.allow)
        ).apply {
            // DisableFlagSetter::handle is passed as a function reference to setOnCreateListener,
            // before the confirm callback is set.
            setOnCreateListener(DisableFlagSetter::handle)
            setConfirmCallback { doConfirm() }
        }
    }

    /**
     * 创建删除相册的确认对话框
     */
    fun showDeleteAlbumDialog(
        ctx: Context,
        manager: FragmentManager,
        name: String,
        doConfirm: () -> Unit,
    ): AlertWarnDialog {
        // The album name is inserted into the title format, and the dialog uses the warning style.
        return AlertWarnDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.delete_album_title, name),
            message = ctx.getString(R.string.delete_album_msg),
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.delete)
        ).apply {
            // Every AlertWarnDialog builder in this object registers the caller's action through
            // setCancelCallback, and the confirm slot gets no callback.
            setCancelCallback { doConfirm() }
        }
    }

    /**
     * 创建清除数据的确认对话框
     */
    fun showClearDataDialog(
        ctx: Context,
        manager: FragmentManager,
        doConfirm: () -> Unit,
    ): AlertWarnDialog {
        // The clear-data title and message come from fixed resources, and the action button is
        // labelled delete.
        return AlertWarnDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.clear_data_dlg_title),
            message = ctx.getString(R.string.clear_data_dlg_text),
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.delete)
        ).apply {
            // doConfirm is bound through setCancelCallback, as in the other warning dialogs.
            setCancelCallback { doConfirm() }
        }
    }

    /**
     * 创建退出应用的确认对话框
     */
    fun showExitDialog(
        ctx: Context,
        manager: FragmentManager,
        doConfirm: () -> Unit,
    ): AlertRemindDialog {
        // The exit title and message are paired with the platform cancel and OK labels, and OK
        // runs doConfirm.
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.domo_exit_tip),
            message = ctx.getString(R.string.exit_message),
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(android.R.string.ok)
        ).apply {
            setConfirmCallback { doConfirm() }
        }
    }

    /**
     * 创建数据备份完成提示对话框
     */
    fun showBackupCompleteDialog(
        ctx: Context,
        manager: FragmentManager,
        callback: (() -> Unit)?,
    ): AlertRemindDialog {
        // This is a single-button completion notice: no cancelText, and a nullable callback on OK.
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.notice),
            message = ctx.getString(R.string.data_backup_complete),
            confirmText = ctx.getString(android.R.string.ok)
        )
            .apply {
                setConfirmCallback { callback?.invoke() }
            }
    }

    /**
     * 创建删除所有入侵记录的确认对话框
     */
    fun showBreakinClearAllDialog(
        ctx: Context,
        manager: FragmentManager,
        doConfirm: () -> Unit,
    ): AlertWarnDialog {
        // The confirm slot is labelled with the delete-all action text, while the caller's action
        // is bound to the cancel slot.
        return AlertWarnDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.notice),
            message = ctx.getString(R.string.breakin_confirm_dialog_clear_all),
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.action_breakin_delete_all)
        ).apply {
            setCancelCallback { doConfirm() }
        }
    }

    /**
     * 创建删除媒体查看器中媒体的确认对话框
     */
    fun showMediaViewerDeleteDialog(
        ctx: Context,
        manager: FragmentManager,
        doConfirm: () -> Unit,
    ): AlertWarnDialog {
        // The media-viewer delete prompt follows the same warning-dialog wiring as
        // showDeleteAlbumDialog.
        return AlertWarnDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.notice),
            message = ctx.getString(R.string.action_media_viewer_delete),
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.delete)
        ).apply {
            setCancelCallback { doConfirm() }
        }
    }

    /**
     * 创建快速清理 APK 的确认对话框
     */
    fun showQuickCleanupApkDialog(
        ctx: Context,
        manager: FragmentManager,
        format: String,
        callback: (() -> Unit)?
    ) {
        val title = ctx.getString(R.string.notice)
        // format is caller-supplied text inserted as the single argument of the APK cleanup
        // message.
        val message = ctx.getString(R.string.btn_text_quick_cleanup_apk, format)
        // The dialog is not returned, and its confirm button, labelled delete, invokes callback
        // only when it is non-null.
        AlertRemindDialog.newInstance(
            manager = manager,
            title = title,
            message = message,
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.delete)
        )
            .setConfirmCallback { callback?.invoke() }
    }

    /**
     * 创建快速清理应用数据的确认对话框
     */
    fun showQuickCleanupAppDataDialog(
        ctx: Context,
        manager: FragmentManager,
        format: String,
        callback: (() -> Unit)?
    ) {
        val title = ctx.getString(R.string.notice)
        // The structure matches the APK cleanup builder; only the message resource, which here
        // covers app data, differs.
        val message = ctx.getString(R.string.btn_text_quick_cleanup_appdata, format)
        AlertRemindDialog.newInstance(
            manager = manager,
            title = title,
            message = message,
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.delete)
        )
            .setConfirmCallback { callback?.invoke() }
    }

    /**
     * 创建快速清理大文件的确认对话框
     */
    fun showQuickCleanupLargeFileDialog(
        ctx: Context,
        manager: FragmentManager,
        format: String,
        callback: (() -> Unit)?
    ) {
        val title = ctx.getString(R.string.notice)
        // The structure is the same as the other quick-cleanup builders, with the large-file
        // message resource.
        val message = ctx.getString(R.string.btn_text_quick_cleanup_large_file, format)
        AlertRemindDialog.newInstance(
            manager = manager,
            title = title,
            message = message,
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.delete)
        )
            .setConfirmCallback { callback?.invoke() }
    }

    /**
     * 创建快速清理主界面的确认对话框
     */
    fun showQuickCleanupMainDialog(
        ctx: Context,
        manager: FragmentManager,
        format: String,
        callback: (() -> Unit)?
    ) {
        val title = ctx.getString(R.string.notice)
        // This is the main-screen variant; it uses mainbtn_text_quick_cleanup rather than a
        // btn_text resource.
        val message = ctx.getString(R.string.mainbtn_text_quick_cleanup, format)
        AlertRemindDialog.newInstance(
            manager = manager,
            title = title,
            message = message,
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.delete)
        )
            .setConfirmCallback { callback?.invoke() }
    }

    /**
     * 创建快速清理视频的确认对话框
     */
    fun showQuickCleanupVideoDialog(
        ctx: Context,
        manager: FragmentManager,
        format: String,
        callback: (() -> Unit)?
    ) {
        val title = ctx.getString(R.string.notice)
        // The video variant has the same structure as the other quick-cleanup builders, and the
        // built dialog is again not returned.
        val message = ctx.getString(R.string.btn_text_quick_cleanup_video, format)
        AlertRemindDialog.newInstance(
            manager = manager,
            title = title,
            message = message,
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.delete)
        )
            .setConfirmCallback { callback?.invoke() }
    }

    /**
     * 创建存储权限授权对话框
     */
    fun showStorageAuthDialog(
        ctx: Context,
        manager: FragmentManager,
        doConfirm: () -> Unit,
    ): AlertRemindDialog {
        val title = ctx.getString(R.string.permission_required)
        // permission_auth_msg is a shared template whose argument names the permission. Here the
        // argument is storage_label, and showCameraPermissionDialog fills the same template with a
        // camera label.
        val message = ctx.getString(R.string.permission_auth_msg, ctx.getString(R.string.storage_label))
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = title,
            message = message,
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.allow)
        ).apply {
            setConfirmCallback { doConfirm() }
        }
    }

    /**
     * 创建数据备份确认对话框
     */
    fun showDataBackupConfirm(
        ctx: Context,
        manager: FragmentManager,
        doConfirm: () -> Unit,
    ): AlertRemindDialog {
        // The backup confirmation uses its own title and message, with R.string.confirm on the
        // confirm button.
        val title = ctx.getString(R.string.data_backup_label)
        val message = ctx.getString(R.string.data_backup_confirm_msg)
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = title,
            message = message,
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.confirm)
        ).apply {
            setConfirmCallback { doConfirm() }
        }
    }

    /**
     * 创建数据还原确认对话框
     */
    fun showDataRevertConfirm(
        ctx: Context,
        manager: FragmentManager,
        doConfirm: () -> Unit,
    ): AlertRemindDialog {
        // The revert confirmation mirrors showDataBackupConfirm and uses the revert resources.
        val title = ctx.getString(R.string.data_revert_label)
        val message = ctx.getString(R.string.data_revert_confirm_msg)
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = title,
            message = message,
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.confirm)
        ).apply {
            setConfirmCallback { doConfirm() }
        }
    }

    /**
     * 创建设备管理员使用说明对话框
     */
    fun showDeviceAdminUsageDialog(
        ctx: Context,
        manager: FragmentManager,
        callback: (() -> Unit)?,
    ): AlertRemindDialog {
        // The confirm label enable_usage_stats is shared with the power-save and overlay dialogs.
        // checkAndShowRequiredDialog uses this dialog for its device admin branch.
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.device_admin),
            message = ctx.getString(R.string.unused_advanced_msg),
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.enable_usage_stats)
        ).apply {
            setConfirmCallback { callback?.invoke() }
        }
    }

    /**
     * 创建设备管理员禁用警告对话框
     */
    fun showDeviceAdminDisabledWarning(
        ctx: Context,
        manager: FragmentManager,
        doConfirm: () -> Unit,
    ): AlertWarnDialog {
        // The confirm slot is labelled close, and the caller's action is bound to the cancel slot
        // below.
        return AlertWarnDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.device_admin),
            message = ctx.getString(R.string.device_admin_disabled_warning),
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.close)
        ).apply {
            setCancelCallback { doConfirm() }
        }
    }

    /**
     * 创建设备管理员激活提示对话框
     */
    fun showDeviceAdminActivate(
        ctx: Context,
        manager: FragmentManager,
        doConfirm: () -> Unit,
    ): AlertRemindDialog {
        // The activation prompt shows the activate label on confirm, and doConfirm runs on that
        // press.
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.device_admin),
            message = ctx.getString(R.string.secure_level_active_message),
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.activate)
        ).apply {
            setConfirmCallback { doConfirm() }
        }
    }

    /**
     * 创建禁用省电模式的警告对话框
     */
    fun showPowerSaveDisableWarning(
        ctx: Context,
        manager: FragmentManager,
        callback: (() -> Unit)?,
    ): AlertRemindDialog {
        // The button texts are swapped compared with the other builders: the cancel slot shows the
        // platform OK, and the confirm slot shows Cancel.
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.save_power_mode),
            message = ctx.getString(R.string.disable_power_save_mode_warning),
            cancelText = ctx.getString(android.R.string.ok),
            confirmText = ctx.getString(android.R.string.cancel)
        ).apply {
            // callback is bound to the cancel slot, which carries the OK label, so it runs on the
            // button the user sees as OK.
            setCancelCallback { callback?.invoke() }
        }
    }

    /**
     * 创建悬浮窗权限请求对话框
     */
    fun showOverlayPermissionDialog(
        ctx: Context,
        manager: FragmentManager,
        callback: (() -> Unit)?,
    ): AlertRemindDialog {
        // The overlay title and warning message are resolved first. The confirm button reuses the
        // enable_usage_stats label.
        val title = ctx.getString(R.string.draw_overlay)
        val message = ctx.getString(R.string.warning_permission_toplayer)
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = title,
            message = message,
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.enable_usage_stats)
        ).apply {
            setConfirmCallback { callback?.invoke() }
        }
    }

    /**
     * 创建停止扫描的确认对话框
     */
    fun showVaultScanStopConfirm(
        ctx: Context,
        manager: FragmentManager,
        doConfirm: () -> Unit,
    ): AlertRemindDialog {
        // The scan-stop prompt uses the app's yes/no labels instead of the platform OK/Cancel.
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.notice),
            message = ctx.getString(R.string.vault_scan_stop_msg),
            cancelText = ctx.getString(R.string.no),
            confirmText = ctx.getString(R.string.yes)
        ).apply {
            setConfirmCallback { doConfirm() }
        }
    }

    /**
     * 创建相机权限请求对话框
     */
    fun showCameraPermissionDialog(
        ctx: Context,
        manager: FragmentManager,
        doConfirm: () -> Unit,
    ): AlertRemindDialog {
        // The shared permission_auth_msg template is filled with the camera label here.
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.permission_required),
            message = ctx.getString(R.string.permission_auth_msg, ctx.getString(R.string.photos_allphotos_data_camera_label)),
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.allow)
        ).apply {
            setConfirmCallback { doConfirm() }
        }
    }

    /**
     * 创建删除确认对话框
     *
     * @param format 填入删除确认消息的内容
     * @param doConfirm 确认回调
     */
    fun showDeleteConfirmDialog(
        ctx: Context,
        manager: FragmentManager,
        format: String,
        doConfirm: () -> Unit,
    ): AlertWarnDialog {
        // format is inserted into confirm_delete_message through String.format, and the title is
        // the plain delete label.
        return AlertWarnDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.delete),
            message = String.format(ctx.getString(R.string.confirm_delete_message), format),
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.delete)
        ).apply {
            // The deletion action is bound through setCancelCallback, consistent with the other
            // warning dialogs.
            setCancelCallback { doConfirm() }
        }
    }

    /**
     * 创建下载主题确认对话框
     */
    fun showDownloadThemeConfirm(
        ctx: Context,
        manager: FragmentManager,
        doConfirm: () -> Unit,
    ): AlertRemindDialog {
        // The theme download prompt confirms with R.string.confirm and runs doConfirm.
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = ctx.getString(R.string.download_theme),
            message = ctx.getString(R.string.confirm_download_medias),
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.confirm)
        ).apply {
            setConfirmCallback { doConfirm() }
        }
    }

    /**
     * 创建导入隐藏的确认对话框
     *
     * @param count     选中的媒体数量
     * @param doConfirm 确认回调
     */
    fun showImportHideConfirm(
        ctx: Context,
        manager: FragmentManager,
        count: Int,
        doConfirm: () -> Unit,
    ): AlertRemindDialog {
        val title = ctx.getString(R.string.import_)
        val countText = count.toString()
        val appName = ctx.getString(R.string.app_name)
        // This builder repeats the span logic of showUnhideConfirm, but uses confirm_hide_medias,
        // with the same argument order of count then app name.
        val messageFmt = ctx.getString(R.string.confirm_hide_medias, countText, appName)

        val spannableString = SpannableString(messageFmt)
        // indexOf takes the first match here as well, so the same worked positions and the same
        // absent-value rule as in showUnhideConfirm apply.
        val countStart = messageFmt.indexOf(countText)
        val countEnd = countStart + countText.length
        val appNameStart = messageFmt.indexOf(appName)
        val appNameEnd = appNameStart + appName.length

        // The count is colored with colorOnPrimary and then made bold by the next span.
        spannableString.setSpan(ForegroundColorSpan(ctx.getColorOfAttr(R.attr.colorOnPrimary)), countStart, countEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(StyleSpan(Typeface.BOLD), countStart, countEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        spannableString.setSpan(ForegroundColorSpan(ctx.getColorOfAttr(R.attr.colorOnPrimary)), appNameStart, appNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The app name gets color only, because Typeface.NORMAL adds no weight.
        spannableString.setSpan(StyleSpan(Typeface.NORMAL), appNameStart, appNameEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // The styled string is passed as the message, and the title is the import label.
        return AlertRemindDialog.newInstance(
            manager = manager,
            title = title,
            message = spannableString,
            cancelText = ctx.getString(android.R.string.cancel),
            confirmText = ctx.getString(R.string.confirm)
        ).apply {
            setConfirmCallback { doConfirm() }
        }
    }
}
