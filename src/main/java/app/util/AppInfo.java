/*
 * Holds one installed package name; PackageScanner fills lists of these and
 * MemoryMonitor.checkCount searches them.
 */
package app.util;

//操作应用需求的类
public class AppInfo {
    public String packageName;

    public AppInfo(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }



    public AppInfo() {

    }


}
