/*
 * Bootstraps a wrapped Android application and decides which update parts (dex, native libraries,
 * asset patch) still have to be fetched. bootstrap() stores the host application's context, the
 * process class name and the APK path in static fields, detects the CPU ABI, runs
 * ModuleInitializer by reflection, then instantiates the class named by the process argument and
 * attaches the saved context to it as its base context. The check*Update methods compare
 * versionInfo's local versions with a server VersionInfo, advance the local version, start the
 * matching update task and set the install flags in AppConfig that LoadManager polls. versionInfo
 * is dereferenced without a null check, so it has to be set before any check or size method runs.
 */
package app.loader;

import app.config.AppConfig;
import app.layout.adapt.ScoreCalculator;
import app.resource.update.DexUpdateTask;
import app.resource.update.SoUpdateTask;
import app.resource.update.ZipUpdateTask;
import app.resource.update.base.BaseUpdateTask;
import app.update.version.local.WebVersionStore;
import app.util.AppUtil;
import app.util.Logger;
import app.util.hash.FileUtils;
import app.version.update.VersionInfo;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

public class AppBootstrap
{
    /**
     * Object created by createApplication from appProcess; the same instance is also held in
     * baseContext.
     */
    public static Application application;
    /**
     * Local versions of the asset, native-library and dex parts; the check methods overwrite their
     * localVersion fields.
     */
    public static WebVersionStore versionInfo;
    
    
    /**
     * Class name passed to Class.forName in reinitRealApplication; the static block below sets it
     * to ModuleInitializer's own name, so the cast there holds.
     */
    public static String realAppClassName;
    /**
     * Fully qualified class name of the application to instantiate, taken from bootstrap's process
     * argument.
     */
    public static String appProcess;
    public static String sourceApkPath;
    /**
     * Same object as application, typed as ContextWrapper so attachBaseContext can be invoked on
     * it.
     */
    public static ContextWrapper baseContext;
    /**
     * Host Application given to bootstrap; it becomes the base context of the created application.
     */
    public static Context appContext;
    
    static
    {
        realAppClassName = ModuleInitializer.class.getName();
    }
    
    /**
     * Takes the ABI from the last segment of nativeLibraryDir, e.g. ".../lib/arm64" gives "arm64".
     * If that segment names neither arm nor x86, it is replaced by the first supported ABI on API
     * 21 and above, or by CPU_ABI below that.
     */
    public static void initCpuAbi()
    {
        try
        {
            String nativeLibPath = appContext.getApplicationInfo().nativeLibraryDir;
            int start = nativeLibPath.lastIndexOf("/") + 1;
            // start equals the length only when the path ends with a slash, which would leave an
            // empty segment; returning here also skips the log and the arm/x86 check below.
            if (start >= nativeLibPath.length())
            {
                AppConfig.cpuArch = Build.CPU_ABI;
                return;
            }
            else
            {
                AppConfig.cpuArch = nativeLibPath.substring(start);
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a null path, falls back to the build's ABI and still goes
            // through the check below.
            AppConfig.cpuArch = Build.CPU_ABI;
        }
        Logger.logErrorIfEnabled("Cpu:" + AppConfig.cpuArch);
        String lowerCpu = AppConfig.cpuArch.toLowerCase();
        
        // The match is case-insensitive because of toLowerCase; a segment such as "lib", with
        // neither marker, is overwritten.
        if (!lowerCpu.contains("arm") && !lowerCpu.contains("x86"))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                AppConfig.cpuArch = Build.SUPPORTED_ABIS[0];
            }
            else
            {
                AppConfig.cpuArch = Build.CPU_ABI;
            }
            Logger.logErrorIfEnabled("AndroidInfo.appCpu:" + AppConfig.cpuArch);
        }
    }
    
    /**
     * Invokes the protected ContextWrapper.attachBaseContext so that the created application
     * delegates to appContext. baseContext must already be filled by createApplication. Any
     * reflective failure is rethrown as IllegalStateException, which aborts bootstrap.
     */
    public static void injectBaseContext()
    {
        try
        {
            Method attachBaseContext = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attachBaseContext.setAccessible(true);
            attachBaseContext.invoke(baseContext, appContext);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
    
    
    /**
     * Creates a ModuleInitializer from realAppClassName and invokes its method a with appContext,
     * which resets the update-task registry and gives the dex, zip and native-library tasks their
     * context. Failures are only logged, so bootstrap carries on without them.
     */
    public static void reinitRealApplication()
    {
        try
        {
            ModuleInitializer initializer = (ModuleInitializer) Class.forName(realAppClassName).newInstance();
            Method initMethod = ModuleInitializer.class.getDeclaredMethod("a", Context.class);
            initMethod.setAccessible(true);
            initMethod.invoke(initializer, appContext);
        }
        catch (Exception e)
        {
            Logger.logException("真实application重新初始化异常", e);
        }
    }
    
    /**
     * Instantiates appProcess through its no-argument constructor and stores it in both static
     * fields. Unlike reinitRealApplication, a failure here is rethrown, because injectBaseContext
     * depends on the result.
     */
    public static Application createApplication()
    {
        try
        {
            Class<?> cls = Class.forName(appProcess);
            Object object = cls.newInstance();
            baseContext = (ContextWrapper) object;
            application = (Application) object;
        }
        catch (Exception e)
        {
            Logger.logException("反射真实application异常", e);
            throw new IllegalStateException(e);
        }
        return application;
    }
    
    /**
     * True only when isNewer() holds for assets, native libraries and dex at once;
     * LoadManager.tryAdvance stops until it does. The log line queries each flag once more before
     * the return does.
     */
    public static boolean allVersionsReady()
    {
        Logger.logErrorIfEnabled("是否正在安卓层更新    AssetsVersion::"
                + versionInfo.assetsVersion.isNewer()
                + "  LibSoVersion :"
                + versionInfo.libSoVersion.isNewer()
                + "  DexVersion : "
                + versionInfo.dexVersion.isNewer()
        );
        return versionInfo.assetsVersion.isNewer()
                && versionInfo.libSoVersion.isNewer()
                && versionInfo.dexVersion.isNewer();
    }
    
    /**
     * Order matters: appContext has to be set before initCpuAbi and reinitRealApplication read it,
     * and createApplication has to run before injectBaseContext, which uses the baseContext it
     * fills.
     */
    public static void bootstrap(Application application, String process)
    {
        appContext = application;
        appProcess = process;
        sourceApkPath = application.getApplicationInfo().sourceDir;
        // Records the version name of the installed APK as the version of its bundled resources.
        ResourceHelper.SourceApkState.sourceVersion = AppUtil.getVersionName(application);
        initCpuAbi();
        reinitRealApplication();
        createApplication();
        injectBaseContext();
    }
    
    
    /**
     * Sums, in megabytes, the Content-Length of each server package that is newer than the local
     * one: dex, native libraries, asset patch and the special resource. Each size is also stored
     * in ScoreCalculator. A failed request is logged and adds nothing. A null argument gives 0.
     */
    public static float computeDownloadSize(VersionInfo serverVersionInfo)
    {
        float totalSize = 0;
        if (serverVersionInfo == null)
        {
            return 0;
        }
        float size;
        // The hot APK size is only saved to AppConfig.hotApkSize and never added to totalSize.
        if (LoadManager.getInstance().loader.needsResourceUpdate())
        {
            try
            {
                URL url = new URL(serverVersionInfo.hotApkUrl);
                // URLConnection.getContentLength gives -1 when the server sends no length, and
                // that value goes to toMegabytes unchanged.
                size = FileUtils.toMegabytes(url.openConnection().getContentLength());
                AppConfig.hotApkSize = size;
            }
            catch (IOException e)
            {
                Logger.logException("dexSize获取异常", e);
            }
        }
        
        // Only a result of -1 counts as the local version being older; any other result skips this
        // part.
        if (AppUtil.compareVersions(versionInfo.dexVersion.localVersion, serverVersionInfo.dexVersion) == -1)
        {
            try
            {
                URL url = new URL(serverVersionInfo.dexUrl);
                size = FileUtils.toMegabytes(url.openConnection().getContentLength());
                ScoreCalculator.dexSize = size;
                
                totalSize += size;
            }
            catch (IOException e)
            {
                Logger.logException("dexSize获取异常", e);
            }
        }
        
        if (AppUtil.compareVersions(versionInfo.libSoVersion.localVersion, serverVersionInfo.libVersion) == -1)
        {
            try
            {
                URL url = new URL(serverVersionInfo.libSoUrl);
                size = FileUtils.toMegabytes(url.openConnection().getContentLength());
                ScoreCalculator.soSize = size;
                
                totalSize += size;
            }
            catch (IOException e)
            {
                Logger.logException("SoSize获取异常", e);
            }
        }
        
        if (AppUtil.compareVersions(versionInfo.assetsVersion.localVersion, serverVersionInfo.patchAssetsVersion) == -1)
        {
            try
            {
                URL url = new URL(serverVersionInfo.patchAssetsUrl);
                size = FileUtils.toMegabytes(url.openConnection().getContentLength());
                ScoreCalculator.assetsSize = size;
                
                totalSize += size;
            }
            catch (IOException e)
            {
                Logger.logException("hotres Size获取异常", e);
            }
            
        }
        
        // The special-resource comparison goes through the loader and uses the loader's own
        // serverVersionInfo, not the argument.
        if (LoadManager.getInstance().loader.compareSpecialResVersion() == -1)
        {
            try
            {
                URL url = new URL(LoadManager.getInstance().loader.serverVersionInfo.unityNecessaryResUrl);
                size = FileUtils.toMegabytes(url.openConnection().getContentLength());
                ScoreCalculator.specialResSize = size;
                
                totalSize += size;
            }
            catch (IOException e)
            {
                Logger.logException("specialres Size获取异常", e);
            }
        }
        return totalSize;
    }
    
    public static Application getApplication()
    {
        return application;
    }
    
    /**
     * When the server asset patch is newer, patchInstalled is cleared and the zip task starts, so
     * LoadManager waits until the assets-loaded message sets the flag again; otherwise assets
     * count as installed at once.
     */
    public static void checkAssetsUpdate(VersionInfo serverVersionInfo)
    {
        Logger.logErrorIfEnabled("检查Assest更新 当前为" + versionInfo.assetsVersion.localVersion + " ->>> " + serverVersionInfo.patchAssetsVersion);
        if (AppUtil.compareVersions(versionInfo.assetsVersion.localVersion, serverVersionInfo.patchAssetsVersion) == -1)
        {
            // The local version is advanced before the download finishes, so a repeat call sees no
            // difference and does not start the task a second time.
            versionInfo.assetsVersion.localVersion = serverVersionInfo.patchAssetsVersion;
            AppConfig.patchInstalled = false;
            BaseUpdateTask.getTask(ZipUpdateTask.class).startUpdate(serverVersionInfo.patchAssetsUrl, serverVersionInfo.patchAssetsVersion, serverVersionInfo.hotFlag);
        }
        else
        {
            AppConfig.patchInstalled = true;
        }
    }
    
    /**
     * Same scheme as checkAssetsUpdate for dex, and also sets fullUpdateEnabled, which
     * LoadManager.handleRestart consumes to decide on the restart tip.
     */
    public static void checkDexUpdate(VersionInfo serverVersionInfo)
    {
        Logger.logErrorIfEnabled("检查Dex更新 当前为" + versionInfo.dexVersion.localVersion + "   ->>>   " + serverVersionInfo.dexVersion);
        if (AppUtil.compareVersions(versionInfo.dexVersion.localVersion, serverVersionInfo.dexVersion) == -1)
        {
            AppConfig.fullUpdateEnabled = true;
            AppConfig.dexInstalled = false;
            versionInfo.dexVersion.localVersion = serverVersionInfo.dexVersion;
            BaseUpdateTask.getTask(DexUpdateTask.class).startDexUpdate(serverVersionInfo.dexUrl, serverVersionInfo.dexVersion, serverVersionInfo.hotFlag);
        }
        else
        {
            AppConfig.dexInstalled = true;
        }
    }
    
    /**
     * Same scheme for native libraries; libInstalled stays false until the native-library-loaded
     * message sets it.
     */
    public static void checkSoUpdate(VersionInfo serverVersionInfo)
    {
        Logger.logErrorIfEnabled("检查So更新 当前为" + versionInfo.libSoVersion.localVersion + "   ->>>   " + serverVersionInfo.libVersion);
        if (AppUtil.compareVersions(versionInfo.libSoVersion.localVersion, serverVersionInfo.libVersion) == -1)
        {
            Logger.logErrorIfEnabled("souppath " + serverVersionInfo.libSoUrl);
            AppConfig.libInstalled = false;
            versionInfo.libSoVersion.localVersion = serverVersionInfo.libVersion;
            BaseUpdateTask.getTask(SoUpdateTask.class).startSoUpdateWith(serverVersionInfo.libSoUrl, serverVersionInfo.libVersion, serverVersionInfo.hotFlag);
        }
        else
        {
            AppConfig.libInstalled = true;
        }
    }
    
    /**
     * Returns two strings from /proc/cpuinfo: result[0] joins every token of the first line from
     * the third onward, each followed by a space, and result[1] is the third token of the second
     * line. For example, the first line "Processor : AArch64 rev 4" gives "AArch64 rev 4 ". An
     * IOException leaves whatever was filled so far.
     */
    public static String[] readCpuInfo()
    {
        String[] result = {"", ""};
        try
        {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader reader = new BufferedReader(fr, 8192);
            String[] parts = reader.readLine().split("\\s+");
            for (int i = 2; i < parts.length; i++)
            {
                result[0] = result[0] + parts[i] + " ";
            }
            result[1] = result[1] + reader.readLine().split("\\s+")[2];
            reader.close();
        }
        catch (IOException ignored)
        {
        }
        return result;
    }
    
    
    public static void reserved()
    {
    }
    
    /**
     * Static helpers for the resources that ship inside the installed APK.
     */
    public static class ResourceHelper
    {
        public static class SourceApkState
        {
            // 安装包自带资源的版本
            public static String sourceVersion = "";
        }
        
        // 首次/覆盖安装重新解压前，清理旧的独立资源
        public static void prepareResources()
        {
            // The folder name carries AppConfig.channel, so only the current channel's folder is
            // removed.
            FileUtils.deleteDirectory(new File(AppUtil.getExternalFilesPath(appContext) + "/IndependentRes_" + AppConfig.channel));
        }
    }
}
