/*
 * Checks whether a package is visible to this app, by a direct lookup on Android 11 and later and
 * by scanning the installed application list on earlier versions.
 */
package ru.ralvitor.rtpcsc;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;
import java.util.Objects;

class PackageManagerExtensions {
    static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        // From Android 13 the flags must be passed as PackageInfoFlags; a missing package surfaces
        // as NameNotFoundException, which is mapped to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0));
                } else {
                    //noinspection deprecation
                    packageManager.getPackageInfo(packageName, 0);
                }
                return true;
            } catch (PackageManager.NameNotFoundException exception) {
                return false;
            }
        } else {
            // Linear scan comparing names; Objects.equals tolerates a null packageName.
            final List<ApplicationInfo> applicationInfoList = packageManager.getInstalledApplications(0);
            for (ApplicationInfo info : applicationInfoList) {
                if (Objects.equals(info.packageName, packageName)) {
                    return true;
                }
            }
            return false;
        }
    }
}
