/*
 * Builds the grouped app list offered for locking and writes lock choices through LockAppDao.
 * getAppBuckets assembles up to four LockProfile buckets: fixed system entries, installed apps
 * from a hard-coded popular list, and launcher apps split by the system flag. The launcher scan
 * skips the packages covered by the first two groups, home-screen apps and this app itself, so
 * each package lands in one bucket. Once assembled, every bucket has its lock state re-read from
 * the database and is sorted. Both write paths, setPackageLockType and removePackageLock, end by
 * calling LockService.notifyChanged.
 */
package app.lock.applist

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Build
import android.widget.ImageView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.alvato.applock.R
import com.bumptech.glide.Glide
import com.alvato.applock.service.LockService
import app.glide.image.loader.AppItem
import app.helper.AppKit
import app.util.IntentUtils
import app.util.SystemInfoUtils

object AppListManager {

    /**
     * Saves lock type -1 for the settings package and, on API 29 and above, for each name from
     * getAdminPackageNames; every call notifies LockService separately, so this sends up to four
     * notifications.
     */
    fun lockSystemPackages(captureContext: Context) {
        setPackageLockType(captureContext, "com.android.settings", -1)
        for (each in getAdminPackageNames()) {
            setPackageLockType(captureContext, each, -1)
        }
    }

    fun getAdminPackageNames(): ArrayList<String> {
        val names = ArrayList<String>()
        // Returns an empty list up to API 28 (P), so every caller that loops over these names does
        // nothing on those versions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return names
        }
        names.add("com.coloros.safecenter")
        names.add("com.miui.securitycenter")
        names.add("com.vivo.permissionmanager")
        return names
    }

    /**
     * Builds the fixed system-lock entries, all with sortOrder -1 to match that bucket's
     * protectLevel. Settings is always included; the other entries appear only when their package
     * is installed or, for systemui, when the API level is in range.
     */
    fun getSpecialAppItems(captureContext: Context): List<LockItem> {
        val items = ArrayList<LockItem>()

        val appDetails = LockItem()
        appDetails.sortOrder = -1
        appDetails.label = AppKit.getAppLabel(captureContext, "com.android.settings")
        appDetails.subtitle = captureContext.getString(R.string.app_details_info)
        appDetails.packageName = "com.android.settings"
        items.add(appDetails)

        if (SystemInfoUtils.isPackageInstalled(captureContext, "com.android.vending")) {
            val uninstall = LockItem()
            uninstall.sortOrder = -1
            uninstall.label = AppKit.getAppLabel(captureContext, "com.android.vending")
            uninstall.subtitle = captureContext.getString(R.string.install_uninstall_info)
            uninstall.packageName = "com.android.vending"
            items.add(uninstall)
        }

        // Strictly between JELLY_BEAN (16) and P (28), so API 17 through 27; from API 28 on no
        // systemui entry is added.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            val recent = LockItem()
            recent.sortOrder = -1
            recent.label = AppKit.getAppLabel(captureContext, "com.android.systemui")
            recent.subtitle = captureContext.getString(R.string.recent_activity_info)
            recent.packageName = "com.android.systemui"
            items.add(recent)
        }

        if (SystemInfoUtils.isPackageInstalled(captureContext, "com.sec.android.app.controlpanel")) {
            val samsung = LockItem()
            samsung.sortOrder = -1
            samsung.label = AppKit.getAppLabel(captureContext, "com.sec.android.app.controlpanel")
            samsung.subtitle = captureContext.getString(R.string.app_details_info)
            samsung.packageName = "com.sec.android.app.controlpanel"
            items.add(samsung)
        }

        // Uses the same installed check as above, and since the name list is empty on API 28 and
        // below, this loop adds nothing there.
        for (each in getAdminPackageNames()) {
            if (!SystemInfoUtils.isPackageInstalled(captureContext, each)) {
                continue
            }

            val item = LockItem()
            item.sortOrder = -1
            item.label = AppKit.getAppLabel(captureContext, each)
            item.subtitle = captureContext.getString(R.string.admin_app_desc)
            item.packageName = each
            items.add(item)
        }

        return items
    }

    /**
     * Packages treated as settings-like; getLauncherAppPairs skips them so they never show up
     * again in the system or third-party buckets. The list is fixed and not filtered by install
     * state or API level.
     */
    fun getSettingsPackageNames(): ArrayList<String> {
        val names = ArrayList<String>()
        names.add("com.android.settings")
        names.add("com.android.vending")
        names.add("com.sec.android.app.controlpanel")
        names.add("com.android.systemui")

        return names
    }

    /**
     * Result order is special, hot (only when at least one hot app is installed), system,
     * third-party; the last two are added even when empty. protectLevel -1, 1, 2, 3 matches the
     * sortOrder given to the items inside each bucket.
     */
    fun getAppBuckets(captureContext: Context): List<LockProfile> {
        val buckets = ArrayList<LockProfile>()

        val specialBucket = LockProfile()
        specialBucket.protectLevel = -1
        specialBucket.title = captureContext.getString(R.string.sys_lock)
        specialBucket.items.addAll(getSpecialAppItems(captureContext))
        buckets.add(specialBucket)

        //热门推荐
        val hotItems = getHotAppItems(captureContext)
        if (hotItems.isNotEmpty()) {
            val hotBucket = LockProfile()
            hotBucket.protectLevel = 1
            hotBucket.title = captureContext.getString(R.string.main_list_recommend_app)
            hotBucket.items.addAll(hotItems)
            buckets.add(hotBucket)
        }

        val pairs = getLauncherAppPairs(captureContext)
        val sysBucket = LockProfile()
        sysBucket.protectLevel = 2
        sysBucket.title = captureContext.getString(R.string.system_app)
        sysBucket.items.addAll(pairs.first)
        buckets.add(sysBucket)

        val thirdBucket = LockProfile()
        thirdBucket.protectLevel = 3
        thirdBucket.title = captureContext.getString(R.string.third_party_app)
        thirdBucket.items.addAll(pairs.second)
        buckets.add(thirdBucket)

        // Has to run after every bucket is filled, because sorting first reads each item's lock
        // state from the database.
        sortBuckets(buckets)

        return buckets
    }

    /**
     * Keeps the order of getHotPackageNames and drops packages that are not installed; these items
     * get no subtitle, unlike those in the other buckets.
     */
    fun getHotAppItems(captureContext: Context): List<LockItem> {
        val items = ArrayList<LockItem>()
        for (packageName in getHotPackageNames()) {
            if (!SystemInfoUtils.isPackageInstalled(captureContext, packageName)) {
                continue
            }

            val item = LockItem()
            item.sortOrder = 1
            item.label = AppKit.getAppLabel(captureContext, packageName)
            item.packageName = packageName
            items.add(item)
        }

        return items
    }

    /**
     * A fixed list with no install check here; getHotAppItems filters it by install state, and
     * getLauncherAppPairs uses it to keep these packages out of the system and third-party
     * buckets.
     */
    fun getHotPackageNames(): ArrayList<String> {
        val packages = ArrayList<String>()

        //google app
        packages.add("com.google.android.talk")          //Hangouts
        packages.add("com.google.android.apps.photos")   //谷歌相册
        packages.add("com.google.android.contacts")      //联系人
        packages.add("com.google.android.apps.maps")     //谷歌地图
        packages.add("com.google.android.apps.mapslite") //谷歌地图轻量版
        packages.add("com.google.android.youtube")       //谷歌Youtube
        packages.add("com.google.android.gm")            //Gmail
        packages.add("com.google.android.gm.lite")       //Gmail Go
        packages.add("com.android.chrome")

        //Others
        packages.add("com.whatsapp")           //WhatsApp
        packages.add("com.twitter.android")    //Twitter
        packages.add("com.snapchat.android")   //Snapchat
        packages.add("com.facebook.katana")
        packages.add("com.facebook.orca")      //Messenger
        packages.add("com.facebook.lite")      //FB Lite
        packages.add("com.facebook.mlite")     //Messenger Lite
        packages.add("com.pinterest")
        packages.add("com.pinterest.twa")      //Pinterest Lite
        packages.add("com.tencent.mm")         //微信
        packages.add("com.tencent.mobileqq")   //QQ
        packages.add("jp.naver.line.android")  //LINE
        packages.add("com.instagram.android")  //Instagram

        return packages
    }

    /**
     * Splits launcher activities into system and third-party items, returned as (system,
     * thirdParty). The Pair wraps the same ArrayLists the loop fills, so the early return on a
     * null query still yields two empty lists.
     */
    fun getLauncherAppPairs(captureContext: Context): Pair<List<LockItem>, List<LockItem>> {
        val systemApps = ArrayList<LockItem>()
        val thirdPartyApps = ArrayList<LockItem>()
        val pairs = Pair(systemApps, thirdPartyApps)

        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val infoList = captureContext.packageManager.queryIntentActivities(intent, 0) ?: return pairs

        val settingsNames = getSettingsPackageNames()
        val launcherNames = IntentUtils.getHomePackages(captureContext)
        val adminNames = getAdminPackageNames()
        val hotPackageNames = getHotPackageNames()

        // queryIntentActivities gives one entry per launcher activity, so a package with two
        // launcher activities is seen twice; the contains checks below compare against items
        // already added using LockItem's equals.
        for (each in infoList) {
            val packageName = each.activityInfo.packageName

            // Skips this app itself, home-screen apps and every package already covered by the
            // special and hot buckets.
            if (packageName == captureContext.packageName
                    || settingsNames.contains(packageName)
                    || launcherNames.contains(packageName)
                    || adminNames.contains(packageName)
                    || hotPackageNames.contains(packageName)) {
                continue
            }

            // Kotlin's infix and binds tighter than !=, so flags is masked with FLAG_SYSTEM first;
            // flags 0x1 gives true, flags 0x0 gives false.
            val systemApp = each.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0

            val item = LockItem()
            item.label = AppKit.getAppLabel(captureContext, packageName)
            item.packageName = packageName

            if (systemApp) {
                item.sortOrder = 2
                item.subtitle = captureContext.getString(R.string.system_app)
                if (!systemApps.contains(item)) {
                    systemApps.add(item)
                }
            } else {
                item.sortOrder = 3
                item.subtitle = captureContext.getString(R.string.third_party_app)
                if (!thirdPartyApps.contains(item)) {
                    thirdPartyApps.add(item)
                }
            }

        }

        return pairs
    }

    /**
     * Matches only these three exact package names; any other string, including a different case,
     * returns false.
     */
    fun isSettingsPackage(packageName: String): Boolean {
        return ("com.android.settings" == packageName
                || "com.android.packageinstaller" == packageName
                || "com.google.android.packageinstaller" == packageName)
    }

    fun isMotorolaOrOnePlus(): Boolean {
        // Case-insensitive substring match on Build.MANUFACTURER; a null manufacturer yields
        // false.
        return Build.MANUFACTURER?.let { it.contains("motorola", true) || it.contains("oneplus", true) } ?: false
    }

    fun isVivoDevice(): Boolean {
        return Build.MANUFACTURER?.let { it.contains("vivo", true) } ?: false
    }

    fun notifyLockServiceChanged(captureContext: Context) {
        LockService.notifyChanged(captureContext)
    }

    /**
     * Upserts the package row with the given type through LockAppDao.savePackageType, then
     * notifies the lock service once, after the extra documents UI row as well.
     */
    fun setPackageLockType(captureContext: Context, packageName: String, type: Int) {
        // Locking the downloads UI with type 3 also locks the documents UI
        if (type == 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if ("com.android.providers.downloads.ui" == packageName) {
                LockAppDao.savePackageType("com.android.documentsui", 3)
            }
        }

        LockAppDao.savePackageType(packageName, type)
        notifyLockServiceChanged(captureContext)
    }

    fun loadAppIcon(packageName: String, view: ImageView) {
        // Three pseudo package names map to bundled switch icons and return before Glide is
        // involved; any other name is loaded through Glide with an AppItem model.
        when (packageName) {
            "com.alvato.applock.bluetooth" -> {
                view.setImageResource(R.drawable.icon_switch_bluetooth)
                return
            }

            "com.alvato.applock.wifi" -> {
                view.setImageResource(R.drawable.icon_switch_wifi)
                return
            }

            "com.alvato.applock.autosync" -> {
                view.setImageResource(R.drawable.icon_switch_sync)
                return
            }

            else -> {
                // Disk caching is off, so a load that misses Glide's memory cache goes back to the
                // AppItem model; the same drawable serves as placeholder and error image.
                Glide.with(view.context)
                        .load(AppItem(packageName))
                        .placeholder(R.drawable.bg_loading_default_icon)
                        .error(R.drawable.bg_loading_default_icon)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(view)
            }
        }
    }

    fun sortAppItems(apps: MutableList<LockItem>) {
        // Sorts the list in place; the ordering rule itself lives in LockItemComparator.
        apps.sortWith(LockItemComparator())
    }

    fun sortBucket(bucket: LockProfile) {
        // Refreshes isLocked from the database for every item before sorting, one query per item,
        // so the sort works on current lock state.
        for (each in bucket.items) {
            each.isLocked = LockAppDao.isPackageLocked(each.packageName)
        }

        sortAppItems(bucket.items)
    }

    fun sortBuckets(buckets: List<LockProfile>) {
        for (each in buckets) {
            sortBucket(each)
        }
    }

    /**
     * Deletes every row for the package, whatever its type; type only decides whether the
     * documents UI row is removed too, and the lock service is notified afterwards.
     */
    fun removePackageLock(captureContext: Context, packageName: String, type: Int) {
        // Unlocking the downloads UI with type 3 also unlocks the documents UI
        if (type == 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if ("com.android.providers.downloads.ui" == packageName) {
                LockAppDao.deleteByPackage("com.android.documentsui")
            }
        }

        LockAppDao.deleteByPackage(packageName)
        notifyLockServiceChanged(captureContext)
    }
}
