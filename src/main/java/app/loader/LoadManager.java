/*
 * Drives the loading screen as a state machine fed by Handler messages. startLoading binds the
 * activity, installs the Handler that maps message codes to LoadListener callbacks, shows the
 * loading layout and creates the LocalVersionLoader. Each callback sets a flag in AppConfig and
 * calls tryAdvance, which re-checks every gate in a fixed order and returns at the first one not
 * yet met. When all pass, it posts message 18, which loads the patched parts and starts the target
 * activity. State lives in static AppConfig fields and in this singleton, and the Handler is bound
 * to the looper of the thread that calls startLoading.
 */
package app.loader;

import app.charmap.CharSubstitution;
import app.config.AppConfig;
import app.config.MessageCode;
import app.config.ResourceLoader;
import app.constants.error.ErrorCode;
import app.layout.adapt.UpdateScreen;
import app.resource.update.LifecycleService;
import app.resource.update.ResUpdateTask;
import app.resource.update.ResourceUpdater;
import app.resource.update.SoUpdateTask;
import app.resource.update.ZipUpdateTask;
import app.resource.update.base.BaseUpdateTask;
import app.stats.StatsReporter;
import app.unity.bridge.UnityBridge;
import app.update.listener.LoadListener;
import app.update.version.local.LocalVersionLoader;
import app.util.AppUtil;
import app.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

public class LoadManager
{
    /**
     * Shared static handler; it stays null until registerCallbacks runs, and sendEmptyMessage and
     * sendMessage drop messages until then.
     */
    public static Handler handler;
    /**
     * First activity seen by checkRepeatOpen; a later, different activity is treated as a repeated
     * open.
     */
    public static Activity activity;
    
    public static LoadManager instance = null;
    public Context context;
    public Class<?> activityClass;
    public LocalVersionLoader loader;
    /**
     * One-shot guard, so tryLoadPlugin asks ResUpdateTask for more resources only once.
     */
    public boolean checkedUpdate = false;
    /**
     * One-shot guard for the ResourceUpdater run in tryLoadPlugin.
     */
    public boolean assetsChecked = false;
    /**
     * Set once the source APK unzip has been started in isResourcesReady, so the unzip is not
     * started a second time.
     */
    public boolean versionReported = false;
    /**
     * Incremented at the start of every tryAdvance call.
     */
    public int openCount = 0;
    /**
     * Makes checkDownloadThreshold evaluate the download size only once.
     */
    public boolean sizeChecked = false;
    /**
     * Once set by handleRestart, tryAdvance always stops before launching.
     */
    public boolean restartPending = false;
    
    /**
     * Checks the parts in order: source APK unzip (only when apkAssetsFlag is false), native
     * libraries, asset patch, then dex. Each check may start a download and returns false until
     * the matching callback sets its flag and calls tryAdvance again. With no loader, no server
     * info, or Android updates turned off, it returns true without checking anything. The dex
     * check starts a download but its flag is not waited on here.
     */
    private boolean isResourcesReady()
    {
        if (!AppConfig.hotUpdateApplied)
            return false;
        
        if (loader == null)
            return true;
        if (loader.serverVersionInfo == null)
            return true;
        
        if (!loader.serverVersionInfo.openAndroidUpdate)
            return true;
        
        if (!loader.serverVersionInfo.apkAssetsFlag)
        {
            if (!versionReported)
            {
                versionReported = true;
                // resInstalled is set later by the unzip-success message (code 22).
                BaseUpdateTask.getTask(ZipUpdateTask.class)
                        .unzipSourceApk(loader.serverVersionInfo.hotFlag);
            }
            
            if (!AppConfig.resInstalled)
            {
                return false;
            }
        }
        
        AppBootstrap.checkSoUpdate(loader.serverVersionInfo);
        if (!AppConfig.libInstalled)
        {
            return false;
        }
        
        AppBootstrap.checkAssetsUpdate(loader.serverVersionInfo);
        if (!AppConfig.patchInstalled)
        {
            return false;
        }
        
        AppBootstrap.checkDexUpdate(loader.serverVersionInfo);
        return true;
    }
    
    /**
     * Re-entrant gate, called after every state change; each early return leaves the flow waiting
     * for the next message. Order matters: tryPrepareLoader and tryLoadPlugin may hand off to
     * their own update paths, and the size tip has to be decided before isResourcesReady starts
     * per-part downloads.
     */
    public void tryAdvance()
    {
        openCount++;
        
        if (!AppConfig.hotUpdateApplied)
            return;
        
        // The loading spinner starts as soon as the hot update is applied, before the boot and
        // install gates are checked.
        UpdateScreen.getInstance().startLoadingRotation();
        
        if (!AppConfig.bootDone)
            return;
        // Goes on only if a large update was detected or the necessary resources are loaded.
        if (!AppConfig.largeUpdate && !AppConfig.apkInstalled)
            return;
    
        UpdateScreen.getInstance().hideLoading();
        
        // A positive MessageCode.currentCode stops progress here.
        if (MessageCode.currentCode > 0)
            return;
        
        if (tryPrepareLoader())
        {
            return;
        }
        
        if (tryLoadPlugin())
        {
            return;
        }
        
        if (checkDownloadThreshold())
        {
            return;
        }
        
        if (!isResourcesReady())
        {
            return;
        }
        
        if (!AppBootstrap.allVersionsReady())
            return;
    
        // May set restartPending, which the next line checks.
        handleRestart();
        if (restartPending)
            return;
    
        // Checked again because a large update lets the flow pass the earlier gate without
        // apkInstalled.
        if (!AppConfig.apkInstalled)
            return;
    
        // Posts code 18 through the singleton's handler, and the launch happens in its handler
        // case.
        getInstance().sendEmptyMessage(18);
    }
    
    /**
     * Consumes fullUpdateEnabled once, as set by checkDexUpdate. When restartAfterUpdate is 1, it
     * shows the restart tip and sets restartPending, which blocks the launch for good.
     */
    private void handleRestart()
    {
        if (!AppConfig.fullUpdateEnabled)
            return;
        
        AppConfig.fullUpdateEnabled = false;
        
        if (AppConfig.restartAfterUpdate == 1)
        {
            UpdateScreen.getInstance().showRestartTip(true);
            restartPending = true;
        }
    }
    
    /**
     * Creates the single instance on the first call; later calls return the same one.
     */
    public static LoadManager getInstance()
    {
        if (instance == null)
            instance = new LoadManager();
        return instance;
    }
    
    public void start(Context context, Class<?> activityClass, String affix)
    {
        startLoading(context, activityClass, affix, false);
    }
    
    /**
     * context must be an Activity: it is cast here for setContentView and stored by
     * checkRepeatOpen. registerCallbacks has to run before UpdateScreen.init, which receives the
     * newly built handler. affix and multiPath are encoded into the server URL by initLoader.
     */
    public void startLoading(Context context, Class<?> activityClass, String affix, boolean multiPath)
    {
        // A second, different activity is relaunched into activityClass and nothing else is set
        // up.
        if (checkRepeatOpen(context))
            return;
    
        this.context = context;
        this.activityClass = activityClass;
    
        AppConfig.channelName = context.getPackageName();
        registerCallbacks();
        CharSubstitution.init();
        AppUtil.setupFullScreen(context);
    
        ((Activity) this.context).setContentView(
                ResourceLoader.getResourceId(context, "loadingwnd", ResourceLoader.ResourceType.layout)
        );
    
        StatsReporter.getInstance().report(this.context);
        UpdateScreen.getInstance().init(this.context, handler);
        UpdateScreen.getInstance().showLogoAndNotify();
    
        AppConfig.resourceSource = ErrorCode.Version_Loading;
        AppConfig.appVersion = AppUtil.getVersionName(context);
    
        initLoader(affix, multiPath);
    }
    
    public void sendEmptyMessage(int msg)
    {
        if (handler != null)
            handler.sendEmptyMessage(msg);
    }
    
    public void sendMessage(Message msg)
    {
        if (handler != null)
            handler.sendMessage(msg);
    }
    
    /**
     * Each callback records an outcome in AppConfig; most then call tryAdvance so the gates are
     * re-evaluated. Failure callbacks only record the code and do not advance.
     */
    public void registerCallbacks()
    {
        initHandler(new LoadListener()
        {
            @Override
            public void onError(Message msg)
            {
                Logger.logError("捕获到异常，错误码：" + msg.arg1);
                UpdateScreen.getInstance().showError(msg.arg1, msg.obj);
            }
            
            @Override
            public void onSoLoadFailed()
            {
            }
            
            @Override
            public void onForceUpdate()
            {
                // Records the forced update before re-evaluating the gates.
                AppConfig.forceUpdate = true;
                tryAdvance();
            }
            
            @Override
            public void onHotUpdateApplied()
            {
                // Opens the first gate of tryAdvance, then shows the first window and re-runs the
                // gates.
                AppConfig.hotUpdateApplied = true;
                UpdateScreen.getInstance().showFirstWindow();
                tryAdvance();
                AppUtil.checkVersionState();
            }
            
            @Override
            public void onNecessaryResLoaded()
            {
                AppConfig.resourceSource = ErrorCode.NecessaryRes_Load_Success;
                // Fulfils the apkInstalled gate in tryAdvance.
                AppConfig.apkInstalled = true;
                tryAdvance();
            }
            
            @Override
            public void onSourceApkUnzipped()
            {
                AppConfig.resourceSource = ErrorCode.sourceAPK_Unzip_Success;
                // Fulfils the unzip wait in isResourcesReady.
                AppConfig.resInstalled = true;
                tryAdvance();
            }
            
            @Override
            public void onVersionLoadError()
            {
                Logger.logErrorIfEnabled("Version_Loaded_Error ");
            }
            
            @Override
            public void onProgress(int stage, int percent, Object text)
            {
                UpdateScreen.getInstance().updateProgress(stage, percent, text.toString());
            }
            
            @Override
            public void onShowUpdateWindow()
            {
                // Lets tryLoadPlugin move past its waiting step.
                AppConfig.showUpdateWindow = true;
                tryAdvance();
            }
            
            @Override
            public void onSourceApkUnzipFailed()
            {
                AppConfig.resourceSource = ErrorCode.sourceAPK_Unzip_Failed;
            }
            
            @Override
            public void onCustomMessage(Object obj)
            {
            }
            
            @Override
            public void onAssetsLoaded()
            {
                AppConfig.resourceSource = ErrorCode.androidAssest_Success;
                // Fulfils the patchInstalled wait in isResourcesReady.
                AppConfig.patchInstalled = true;
                tryAdvance();
            }
            
            @Override
            public void onDexLoaded()
            {
                AppConfig.resourceSource = ErrorCode.dex_Load_Success;
                AppConfig.dexInstalled = true;
                tryAdvance();
            }
            
            @Override
            public void onAssetsLoadFailed()
            {
                AppConfig.resourceSource = ErrorCode.androidAssest_failed;
            }
            
            // Clamps the tip size to at least 0.01 MB, e.g. 0.004 is shown as 0.01, while
            // downloadSize keeps the raw value. A size above showUpdateWndSize marks the update as
            // large, which opens the large-update gate in tryAdvance.
            @Override
            public void onDownloadSizeReady()
            {
                AppConfig.needRestart = true;
                float size = loader.downloadSize;
                // Written as !(size > 0.01f), so NaN is also replaced by 0.01.
                if (!(size > 0.01f))
                    size = 0.01f;
                AppConfig.updateTipSize = size;
                AppConfig.downloadSize = loader.downloadSize;
                if (size > AppConfig.showUpdateWndSize)
                {
                    AppConfig.largeUpdate = true;
                }
                tryAdvance();
            }
            
            @Override
            public void onSoLoaded()
            {
                AppConfig.libInstalled = true;
                AppConfig.resourceSource = ErrorCode.so_Load_Success;
                tryAdvance();
            }
            
            // Sets bootDone, gives the resource, lifecycle and updater tasks the activity context
            // and starts ResourceUpdater. It does not call tryAdvance itself; the next message
            // does.
            @Override
            public void onVersionLoaded()
            {
                AppConfig.resourceSource = ErrorCode.Version_Load_Success;
                AppConfig.bootDone = true;
                BaseUpdateTask.getTask(ResUpdateTask.class).attachContext(LoadManager.this.context);
                BaseUpdateTask.getTask(LifecycleService.class).attachContext(LoadManager.this.context);
                BaseUpdateTask.getTask(ResourceUpdater.class).attachContext(LoadManager.this.context);
                BaseUpdateTask.getTask(ResourceUpdater.class).runUpdate(false);
            }
            
            @Override
            public void onNecessaryResLoadFailed()
            {
                AppConfig.resourceSource = ErrorCode.NecessaryRes_Load_Failed;
            }
        });
    }
    
    /**
     * Maps each msg.what code to a listener callback; code 18 runs the launch sequence directly,
     * 27 re-runs tryAdvance, and unknown codes are ignored. Handler() binds to the calling
     * thread's looper, so this has to run on a thread that has one.
     */
    public void initHandler(final LoadListener listener)
    {
        handler = new Handler()
        {
            @Override
            public void handleMessage(android.os.Message msg)
            {
                switch (msg.what)
                {
                    case 1:
                        listener.onProgress(msg.arg1, msg.arg2, msg.obj);
                        break;
                    case 2:
                        listener.onVersionLoaded();
                        break;
                    case 3:
                        listener.onVersionLoadError();
                        break;
                    case 12:
                        listener.onHotUpdateApplied();
                        break;
                    case 14:
                        listener.onNecessaryResLoaded();
                        break;
                    case 15:
                        listener.onNecessaryResLoadFailed();
                        break;
                    case 18:
                        // Final step: load the native-library patcher, check the zip install,
                        // refresh the local versions, then start activityClass and finish the
                        // loading activity.
                        BaseUpdateTask.getTask(SoUpdateTask.class)
                                .loadSoPatcher();
                        BaseUpdateTask.getTask(ZipUpdateTask.class)
                                .checkZipInstalled();
                        AppBootstrap.versionInfo.refresh();
                        UnityBridge.startActivityAndFinish(LoadManager.this.context, activityClass);
                        break;
                    case 20:
                        listener.onAssetsLoaded();
                        break;
                    case 21:
                        listener.onAssetsLoadFailed();
                        break;
                    case 22:
                        listener.onSourceApkUnzipped();
                        break;
                    case 23:
                        listener.onSourceApkUnzipFailed();
                        break;
                    case 24:
                        listener.onSoLoaded();
                        break;
                    case 25:
                        listener.onSoLoadFailed();
                        break;
                    case 26:
                        listener.onDexLoaded();
                        break;
                    case 27:
                        tryAdvance();
                        break;
                    case 28:
                        listener.onForceUpdate();
                        break;
                    case 29:
                        listener.onCustomMessage(msg.obj);
                        break;
                    case 30:
                        listener.onShowUpdateWindow();
                        break;
                    case 100:
                        listener.onError(msg);
                        break;
                    case 110:
                        listener.onDownloadSizeReady();
                        break;
                }
            }
        };
    }
    
    /**
     * Runs once, and only after the loader reports a positive size. For example, a size of 0.005
     * becomes 0.01 for the tip. If the size exceeds showUpdateWndSize, the update is marked large,
     * and the tip is shown and tryAdvance stopped when the server asks for the tip or Wi-Fi is not
     * connected.
     */
    public boolean checkDownloadThreshold()
    {
        float size = loader.downloadSize;
        if (sizeChecked || !(size > 0.0f))
            return false;
        sizeChecked = true;
        // Checks only Wi-Fi, so a device on mobile data counts as having no network here.
        boolean hasNetwork = isNetworkConnected();
        if (!(size > 0.01f))
            size = 0.01f;
        AppConfig.updateTipSize = size;
        AppConfig.downloadSize = loader.downloadSize;
        if (size > AppConfig.showUpdateWndSize)
        {
            AppConfig.largeUpdate = true;
            if (loader.serverVersionInfo.openUpdateTip || !hasNetwork)
            {
                UpdateScreen.getInstance().showUpdateTip(size);
                return true;
            }
        }
        return false;
    }
    
    /**
     * When a newer full package exists, hands off to the strong-update path and halts tryAdvance.
     */
    public boolean tryPrepareLoader()
    {
        if (loader.hasNewerPackage())
        {
            loader.pushStrongUpdatePath();
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * While resources need updating, this always returns true, so tryAdvance never gets past it.
     * Steps: once, start ResUpdateTask if it reports more resources; wait for showUpdateWindow;
     * once, run ResourceUpdater; wait for apkInstalled; then push the patch-update path on every
     * later call.
     */
    public boolean tryLoadPlugin()
    {
        if (loader.needsResourceUpdate())
        {
            if (!checkedUpdate)
            {
                checkedUpdate = true;
                if (BaseUpdateTask.getTask(ResUpdateTask.class).hasMoreResources())
                {
                    AppConfig.showUpdateWindow = false;
                    BaseUpdateTask.getTask(ResUpdateTask.class).startResUpdateIfNeeded(true);
                    return true;
                }
            }
            if (!AppConfig.showUpdateWindow)
            {
                return true;
            }
            if (!assetsChecked)
            {
                assetsChecked = true;
                BaseUpdateTask.getTask(ResourceUpdater.class).runUpdate(false);
                return true;
            }
            if (!AppConfig.apkInstalled)
            {
                return true;
            }
            loader.pushPatchUpdatePath();
            return true;
        }
        return false;
    }
    
    /**
     * Returns false with no context, or when anything in the lookup throws, including a null
     * NetworkInfo from getNetworkInfo.
     */
    public boolean isNetworkConnected()
    {
        if (this.context == null)
        {
            return false;
        }
        try
        {
            ConnectivityManager cm = (ConnectivityManager) this.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * Forwards the activity's resume to LifecycleService when that task is registered.
     */
    public void notifyResumed()
    {
        if (
                BaseUpdateTask.getTask(LifecycleService.class)
                        != null
        )
        {
            BaseUpdateTask.getTask(LifecycleService.class)
                    .onResume();
        }
    }
    
    /**
     * activity is static, so the first activity stays recorded even across instances; comparing
     * with equals treats the same activity calling again as a normal start.
     */
    public boolean checkRepeatOpen(Context context)
    {
        if (activity != null && !activity.equals(context))
        {
            Logger.logError("repeatOpenActivity 重复");
            UnityBridge.startActivityAndFinish(this.context, activityClass);
            return true;
        }
        activity = (Activity) context;
        return false;
    }
    
    
    /**
     * Creates a fresh loader bound to the current context and gives it the server URL built from
     * affix and multiPath.
     */
    public void initLoader(String affix, boolean multiPath)
    {
        loader = new LocalVersionLoader(context);
        loader.applyServerUrl(AppUtil.encodeWithAffix(affix, multiPath));
    }
}
