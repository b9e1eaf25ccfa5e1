package app.util

/** What an APK file declares, read by SystemInfoUtils.getApkInfo. */
class ApkInfo {
    var appName: String = ""
    var packageName: String = ""
    var versionName: String? = ""
}
