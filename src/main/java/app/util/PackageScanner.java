/*
 * Lists installed apps without the system flag, as AppInfo entries that carry only the package
 * name.
 */
package app.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PackageScanner {

    public List<AppInfo> apps = null;

    public List<AppInfo> listUserApps(PackageManager packageManager) {
        List<AppInfo> userApps = new ArrayList<AppInfo>();
        List<PackageInfo> packages;
        try {
            // Flag 0 asks for basic package info only.
            packages = packageManager.getInstalledPackages(0);
            for (int i = 0; i < packages.size(); i++) {
                PackageInfo info = packages.get(i);
                // 判断是否为非系统预装的应用程序
                if ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                    // 添加自己已安装的应用程序
                    AppInfo app = new AppInfo();
                    app.setPackageName(info.packageName);
                    // Packages whose icon loads as null are left out.
                    if (info.applicationInfo.loadIcon(packageManager) != null) {
                        userApps.add(app);
                    }
                }

            }
        } catch (Exception e) {
            // On any exception the list built so far is returned, so a failure midway gives a
            // partial list, not an empty one.
            Log.e("unity", "===============获取应用包信息失败");
        }

        return userApps;
    }

}
