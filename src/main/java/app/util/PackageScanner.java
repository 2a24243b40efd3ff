package app.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PackageScanner {

    public List<AppInfo> apps = null;

    public List<AppInfo> listUserApps(PackageManager pckMan) {
        List<AppInfo> tmpList = new ArrayList<AppInfo>();
        List<PackageInfo> packInfos;
        try {
            packInfos = pckMan.getInstalledPackages(0);
            for (int i = 0; i < packInfos.size(); i++) {
                PackageInfo pak = packInfos.get(i);
                // 判断是否为非系统预装的应用程序
                if ((pak.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                    // 添加自己已安装的应用程序
                    AppInfo newInfo = new AppInfo();
                    newInfo.setPackageName(pak.packageName);
                    if (pak.applicationInfo.loadIcon(pckMan) != null) {
                        tmpList.add(newInfo);
                    }
                }

            }
        } catch (Exception e) {
            Log.e("unity", "===============获取应用包信息失败");
        }

        return tmpList;
    }

}
