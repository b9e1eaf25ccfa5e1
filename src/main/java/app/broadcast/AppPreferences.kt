/*
 * Keeps the app's settings, lock secrets and timestamps in the default SharedPreferences of
 * GlobalApp.app, with one getter and setter pair per key. Every call fetches the preferences
 * afresh. Setters write through apply, except setScreenshotProtection, which uses commit. Lock
 * passwords and the security question and answer go through CloudFileFactory encrypt on write and
 * decrypt on read. The user email uses encryptBackup and decryptBackup instead, and the has...
 * methods test only whether a key is present. Several timestamp setters default to the current
 * time, and three is...Due checks treat a gap of at least one day, in either direction, as due.
 */
package app.broadcast

import androidx.preference.PreferenceManager
import app.helper.CloudFileFactory
import com.alvato.applock.app.GlobalApp
import kotlin.math.abs

/**
 * Holds no state of its own. GlobalApp.app must be available before any call, because each method
 * looks up the default preferences through it.
 */
internal object AppPreferences {

    /**
     * Defaulting to now lets callers stamp a check as done. isAppUpdateCheckDue then stays false
     * for the next 24 hours, measured in the milliseconds that System.currentTimeMillis returns.
     */
    fun setAppUpdateCheckTime(updateTime: Long = System.currentTimeMillis()) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putLong("app_update_check_time", updateTime)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a getter called right after in the same process already sees the new value.
        editor.apply()
    }

    /**
     * Marks the auto keep step as done. isAutoKeepDue reads this key back through getAutoKeepTime.
     */
    fun setAutoKeepTime(updateTime: Long = System.currentTimeMillis()) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putLong("auto_keep_time", updateTime)
        editor.apply()
    }

    fun setBreakinAlertTime(updateTime: Long = System.currentTimeMillis()) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putLong("breakin_alert_time", updateTime)
        editor.apply()
    }

    fun setCleanJunkTime(updateTime: Long = System.currentTimeMillis()) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putLong("clean_junk_time", updateTime)
        editor.apply()
    }

    fun setLastBoostTime(updateTime: Long = System.currentTimeMillis()) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putLong("last_boost_time", updateTime)
        editor.apply()
    }

    /**
     * Read back by getRecommendPmsTime and, through it, by isRecommendPmsDue.
     */
    fun setRecommendPmsTime(updateTime: Long = System.currentTimeMillis()) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putLong("recommend_pms_time", updateTime)
        editor.apply()
    }

    /**
     * Returns defaultValue, which is 0 unless given, until setLockBoardColor has stored a value.
     */
    fun getLockBoardColor(defaultValue: Int = 0): Int {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getInt("lock_board_color", defaultValue)
    }

    fun getNumberLockPassword(): String {
        // With no stored password this still calls decrypt on the empty default. Use
        // hasNumberLockPassword to tell an absent password apart.
        return CloudFileFactory.instance.decrypt(PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getString("number_lock_password", "") ?: "")
    }

    /**
     * Stores the string as given, with no empty check. So setSecdoorApp("") makes hasSecdoorApp
     * true while getSecdoorApp returns "".
     */
    fun setSecdoorApp(app: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putString("secdoor_app", app)
        editor.apply()
    }


    /**
     * When pattern_lock_pwd is absent, decrypt receives "", so check hasPatternLockPassword first.
     */
    fun getPatternLockPassword(): String {
        return CloudFileFactory.instance.decrypt(PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getString("pattern_lock_pwd", "") ?: "")
    }

    /**
     * An empty answer returns before any edit. A previously stored answer stays in place, and
     * hasSecurityAnswer keeps its earlier result.
     */
    fun setSecurityAnswer(answer: String) {
        if (answer.isEmpty()) return

        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        // The argument goes through encrypt before storage, and getSecurityAnswer passes the
        // stored text through decrypt. Callers hand in and get back the same form, so change both
        // sides together.
        val storedAnswer = CloudFileFactory.instance.encrypt(answer)
        editor.putString("security_answer", storedAnswer)
        editor.apply()
    }

    /**
     * Defaults to true, so the pattern is visible until setEnableVisiblePattern(false) has been
     * stored.
     */
    fun getEnableVisiblePattern(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getBoolean("enable_visible_pattern", true)
    }

    /**
     * Despite its name, the argument is the question text, saved under security_question. An empty
     * one is ignored, as in setSecurityAnswer.
     */
    fun setSecurityQuestion(answer: String) {
        if (answer.isEmpty()) return

        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        // Stored as encrypt(answer), and getSecurityQuestion applies decrypt on read.
        val question = CloudFileFactory.instance.encrypt(answer)
        val editor = sp.edit()
        editor.putString("security_question", question)
        editor.apply()
    }


    /**
     * Defaults to 0. There is no increment method, so a caller reads the count here, adds to it
     * and writes it back through setPwdErrorCount.
     */
    fun getPwdErrorCount(): Int {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getInt("pwd_error_count", 0)
    }

    fun setShortExit(value: Boolean) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putBoolean("short_exit", value)
        editor.apply()
    }

    fun getRecommendPmsTime(): Long {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getLong("recommend_pms_time", 0)
    }

    fun setVibratePatternLock(value: Boolean) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putBoolean("vibrate_pattern_lock", value)
        editor.apply()
    }

    fun getRestoreComplete(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getBoolean("restore_complete", false)
    }

    /**
     * getThemeSelectIndex returns 0 until this is called. No range is checked here; any Int is
     * stored.
     */
    fun setThemeSelectIndex(value: Int) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putInt("theme_select_index", value)
        editor.apply()
    }

    fun getAppReviewGuideTime(): Long {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getLong("app_review_guide_time", 0)
    }

    /**
     * Defaults to true, so protection is on until setScreenshotProtection(false) has been written.
     */
    fun getScreenshotProtection(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getBoolean("screenshot_protection", true)
    }

    fun getSecdoorApp(): String {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getString("secdoor_app", "") ?: ""
    }

    fun setUserAvatar(avatar: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putString("user_avatar", avatar)
        editor.apply()
    }

    /**
     * Like the number password getter, this passes "" to decrypt when nothing is stored.
     * hasSecurityAnswer tells the two cases apart.
     */
    fun getSecurityAnswer(): String {
        return CloudFileFactory.instance.decrypt(PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getString("security_answer", "") ?: "")
    }

    /**
     * An empty email returns early, so any earlier stored email stays in place.
     */
    fun setUserEmail(email: String) {
        if (email.isEmpty()) return
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        // This uses the Backup pair, not encrypt/decrypt: encryptBackup on write here,
        // decryptBackup on read in getUserEmail.
        val storedEmail = CloudFileFactory.instance.encryptBackup(email)
        editor.putString("user_email", storedEmail)
        editor.apply()
    }

    /**
     * Unlike the answer, the question has no presence check in this object, and an absent value
     * reaches decrypt as "".
     */
    fun getSecurityQuestion(): String {
        return CloudFileFactory.instance.decrypt(PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getString("security_question", "") ?: "")
    }

    /**
     * Stored in plain form and without an empty check, so setUserName("") overwrites an earlier
     * name.
     */
    fun setUserName(name: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putString("user_name", name)
        editor.apply()
    }

    fun getShortExit(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getBoolean("short_exit", false)
    }


    /**
     * An unset time reads as 0, so the gap equals the whole current epoch in milliseconds and the
     * check is due on first run. Example: stored at T and checked at T + 23 h gives 82,800,000,
     * below 86,400,000, so the result is false; at T + 25 h it is true.
     */
    fun isAutoKeepDue(): Boolean {
        val pastAt = this.getAutoKeepTime()

        // abs also treats a stored time more than a day in the future as due, for example after
        // the clock is set back. 1000 * 60 * 60 is the Int 3,600,000, and the final 24L makes the
        // product the Long 86,400,000.
        return abs(System.currentTimeMillis() - pastAt) >= 1000 * 60 * 60 * 24L
    }


    /**
     * Defaults to true, so vibration is on until setVibratePatternLock(false) has been stored.
     */
    fun getVibratePatternLock(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getBoolean("vibrate_pattern_lock", true)
    }

    /**
     * Same one-day rule as isAutoKeepDue, applied to recommend_pms_time.
     */
    fun isRecommendPmsDue(): Boolean {
        val pastAt = this.getRecommendPmsTime()

        return abs(System.currentTimeMillis() - pastAt) >= 1000 * 60 * 60 * 24L
    }

    fun getThemeSelectIndex(): Int {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getInt("theme_select_index", 0)
    }


    /**
     * Same rule, applied to app_update_check_time. It reports due until setAppUpdateCheckTime has
     * run once.
     */
    fun isAppUpdateCheckDue(): Boolean {
        val pastAt = this.getAppUpdateCheckTime()

        return abs(System.currentTimeMillis() - pastAt) >= 1000 * 60 * 60 * 24L
    }

    fun getAppUpdateCheckTime(): Long {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getLong("app_update_check_time", 0L)
    }

    fun getUserAvatar(): String {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getString("user_avatar", "") ?: ""
    }

    fun getUserEmail(): String {
        val email = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getString("user_email", "") ?: ""
        // An empty or missing email is returned as is and never passed to decryptBackup. The other
        // protected getters do not skip empty values this way.
        if (email.isEmpty()) return email
        return CloudFileFactory.instance.decryptBackup(email)
    }

    fun getUserName(): String {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getString("user_name", "") ?: ""
    }

    /**
     * Only the first stored time counts. Once the key exists, later calls return without writing,
     * even with a different time. Because apply updates memory at once, a second call made
     * straight after also finds the key.
     */
    fun saveAppInstallTimeOnce(time: Long) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        if (sp.contains("app_install_time")) return

        val editor = sp.edit()
        editor.putLong("app_install_time", time)
        editor.apply()
    }

    fun setAppVersionCode(versionCode: Long) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putLong("app_version_code", versionCode)
        editor.apply()
    }


    fun setAutoLockSettings(value: Boolean) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putBoolean("auto_lock_settings", value)
        editor.apply()
    }

    fun setBreakinAlertEnable(value: Boolean) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putBoolean("breakin_alert_enable", value)
        editor.apply()
    }


    /**
     * Removing the key makes hasNumberLockPassword false, and hasAnyLockPassword then depends on
     * the pattern key alone. getNumberLockPassword falls back to decrypt("").
     */
    fun clearNumberLockPassword() {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.remove("number_lock_password")
        editor.apply()
    }


    /**
     * Takes no default, unlike setCleanJunkTime. getClearCacheTime returns 0 until the first call.
     */
    fun setClearCacheTime(updateTime: Long) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putLong("clear_cache_time", updateTime)
        editor.apply()
    }


    /**
     * Tests presence only. Within this object the key is written only by setNumberLockPassword,
     * which skips empty input, so presence means a non-empty password was passed in.
     */
    fun hasNumberLockPassword(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).contains("number_lock_password")
    }

    /**
     * Short-circuits: the pattern key is looked up only when no number password is stored.
     */
    fun hasAnyLockPassword(): Boolean = hasNumberLockPassword() || hasPatternLockPassword()


    fun setThemeDarkMode(value: Boolean) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putBoolean("theme_dark_mode", value)
        editor.apply()
    }


    fun hasPatternLockPassword(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).contains("pattern_lock_pwd")
    }


    fun setEnableApplock(value: Boolean) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putBoolean("enable_applock", value)
        editor.apply()
    }


    fun hasSecdoorApp(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).contains("secdoor_app")
    }


    fun setEnablePowerSaveMode(enable: Boolean) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putBoolean("enable_power_save_mode", enable)
        editor.apply()
    }


    fun hasSecurityAnswer(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).contains("security_answer")
    }

    fun setFingerprintAuthEnabled(enable: Boolean) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putBoolean("fingerprint_auth_enabled", enable)
        editor.apply()
    }


    /**
     * True after any non-empty setUserEmail, since empty input is never stored.
     */
    fun hasUserEmail(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).contains("user_email")
    }

    fun setFingerprintRepwd(value: Boolean) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putBoolean("fingerprint_repwd", value)
        editor.apply()
    }


    /**
     * Reads 0 until saveAppInstallTimeOnce has run.
     */
    fun getAppInstallTime(): Long = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getLong("app_install_time", 0L)


    /**
     * Unlike the setters that default to now, this takes no default and stores the time exactly as
     * passed.
     */
    fun setFreezeExpireTime(expireTime: Long) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putLong("freeze_expire_time", expireTime)
        editor.apply()
    }

    /** When the freeze after repeated wrong unlocks ends (ms); 0 when there is none. */
    fun getFreezeExpireTime(): Long = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getLong("freeze_expire_time", 0L)


    fun getAppVersionCode(): Long = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getLong("app_version_code", 0L)

    /**
     * The default of 0 here is what makes isAutoKeepDue true before setAutoKeepTime is first
     * called.
     */
    fun getAutoKeepTime(): Long {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getLong("auto_keep_time", 0)
    }

    /**
     * Defaults to true when the key has never been written.
     */
    fun getAutoLockSettings(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getBoolean("auto_lock_settings", true)
    }


    /**
     * Defaults to false, so break-in alerts are off until setBreakinAlertEnable(true) has been
     * stored.
     */
    fun getBreakinAlertEnable(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getBoolean("breakin_alert_enable", false)
    }


    /**
     * getLastUnlockPkg returns "" until this has been called.
     */
    fun setLastUnlockPkg(pkg: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putString("last_unlock_pkg", pkg)
        editor.apply()
    }


    fun getCleanJunkTime(): Long {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getLong("clean_junk_time", 0)
    }


    fun setLockBoardColor(value: Int) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putInt("lock_board_color", value)
        editor.apply()
    }

    fun getClearCacheTime(): Long {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getLong("clear_cache_time", 0)
    }

    /**
     * Stored under lock_cover_land_id. getQualeZaLandId falls back to "default_land" when nothing
     * has been stored.
     */
    fun setQualeZaLandId(coverId: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putString("lock_cover_land_id", coverId)
        editor.apply()
    }


    fun getThemeDarkMode(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getBoolean("theme_dark_mode", false)
    }



    /**
     * Stored under lock_cover_port_id. Its getter falls back to "default", not "default_land".
     */
    fun setQualeZaPortId(coverId: String) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putString("lock_cover_port_id", coverId)
        editor.apply()
    }

    /**
     * Defaults to true, so the lock is enabled until setEnableApplock(false) has been stored.
     */
    fun getEnableApplock(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getBoolean("enable_applock", true)
    }


    fun setMusicPlayMode(value: Int) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putInt("music_play_mode", value)
        editor.apply()
    }


    fun getFingerprintAuthEnabled(): Boolean = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getBoolean("fingerprint_auth_enabled", false)


    fun setNumberRandomBoard(value: Boolean) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putBoolean("number_random_board", value)
        editor.apply()
    }

    /**
     * Defaults to true, while fingerprint_auth_enabled defaults to false.
     */
    fun getFingerprintRepwd(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getBoolean("fingerprint_repwd", true)
    }

    /**
     * Empty input leaves any existing password untouched rather than clearing it.
     * clearNumberLockPassword is the way to remove it.
     */
    fun setNumberLockPassword(password: String) {
        if (password.isEmpty()) return
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        // Stored as encrypt(password), and getNumberLockPassword returns decrypt of the stored
        // text. The setter and getter must keep using this pair.
        val storedPassword = CloudFileFactory.instance.encrypt(password)
        editor.putString("number_lock_password", storedPassword)
        editor.apply()
    }


    fun getLastBoostTime(): Long {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getLong("last_boost_time", 0)
    }

    /**
     * An empty pattern is ignored, leaving the earlier pattern and hasPatternLockPassword
     * unchanged.
     */
    fun setPatternLockPwd(pattern: String) {
        if (pattern.isEmpty()) return

        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        // Same pairing as the number password: encrypt on write here, decrypt on read in
        // getPatternLockPassword.
        val patternPwd = CloudFileFactory.instance.encrypt(pattern)
        editor.putString("pattern_lock_pwd", patternPwd)
        editor.apply()
    }


    fun getLastUnlockPkg(): String {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getString("last_unlock_pkg", "") ?: ""
    }


    fun setEnableVisiblePattern(visible: Boolean) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putBoolean("enable_visible_pattern", visible)
        editor.apply()
    }


    fun setPwdErrorCount(count: Int) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putInt("pwd_error_count", count)
        editor.apply()
    }

    /**
     * The ?: fallback covers a null from getString and repeats the same default.
     */
    fun getQualeZaLandId(): String {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getString("lock_cover_land_id", "default_land") ?: "default_land"
    }

    fun getQualeZaPortId(): String {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getString("lock_cover_port_id", "default") ?: "default"
    }




    fun setRestoreComplete(value: Boolean) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putBoolean("restore_complete", value)
        editor.apply()
    }


    /**
     * Returns 0 until setMusicPlayMode has stored a value.
     */
    fun getMusicPlayMode(): Int {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getInt("music_play_mode", 0)
    }


    /**
     * Stored as passed, with no default time and no is...Due check. getAppReviewGuideTime returns
     * 0 until this is set.
     */
    fun setAppReviewGuideTime(value: Long) {
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putLong("app_review_guide_time", value)
        editor.apply()
    }

    fun getNumberRandomBoard(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(GlobalApp.app).getBoolean("number_random_board", false)
    }

    // Written synchronously, unlike the other settings
    fun setScreenshotProtection(value: Boolean) {
        // commit blocks the calling thread until the disk write finishes. Its Boolean result is
        // not passed back to the caller.
        val sp = PreferenceManager.getDefaultSharedPreferences(GlobalApp.app)
        val editor = sp.edit()
        editor.putBoolean("screenshot_protection", value)
        editor.commit()
    }

}
