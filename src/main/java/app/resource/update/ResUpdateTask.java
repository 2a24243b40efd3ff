/*
 * Unpacks the resource archives listed in AppConfig.commonResPaths from the classpath into the
 * external files directory, one at a time, and tracks progress in localVersionInfo.unzipCount.
 * attachContext must run first, because it takes the loader and both version records from
 * LoadManager and every later method reads them. Unzip threads report back by posting message 6
 * (success) or 8 (failure) to the handler, which then runs onUnzipSuccess or onUnzipFailed on its
 * own thread; message 19 reaches onResFinished. The running and finished flags let
 * startResUpdateIfNeeded and startResUpdate act only once, until retryUpdate clears running.
 */
package app.resource.update;

import app.config.AppConfig;
import app.constants.error.ErrorCode;
import app.loader.LoadManager;
import app.resource.update.base.BaseUpdateTask;
import app.util.AppUtil;
import app.util.Logger;
import app.download.ProgressListener;
import app.download.ThreadRegistry;
import app.download.Unzipper;
import app.update.version.local.LocalVersionLoader;
import app.version.update.VersionInfo;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;

/**
 * 资源热更新任务类
 * 负责管理游戏资源包的分阶段解压、版本控制和更新进度反馈
 * 逐个解压资源文件，并管理重试机制
 */
public class ResUpdateTask extends BaseUpdateTask {

    /** 资源解压进行中标志 */
    public boolean running = false;

    /** 资源解压完成标志 */
    public boolean finished = false;

    /** 解压错误重试次数计数 */
    public int retryCount = 0;

    /** 版本加载器 */
    public LocalVersionLoader loader;

    /** 本地资源版本信息 */
    public VersionInfo localVersionInfo;

    /** 服务器版本信息 */
    public VersionInfo serverVersionInfo;

    /** 处理器：处理解压结果和更新流程消息 */
    public Handler handler;

    /** 解压线程配置 */
    public Unzipper unzipThread;

    /** 强制更新标志 */
    public boolean forced = false;

    /**
     * 资源更新任务构造函数
     * 初始化处理器，处理解压完成和失败事件
     */
    public ResUpdateTask() {
        // The no-argument Handler binds to the Looper of the thread that constructs it, so the
        // task must be built on a thread that has one, and the callbacks below then run on that
        // thread rather than on unzip threads.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 6:
                        onUnzipSuccess();
                        break;
                    case 8:
                        onUnzipFailed();
                        break;
                    case 19:
                        onResFinished();
                        break;
                }
            }
        };
    }

    @Override
    public void attachContext(Context context) {
        this.context = context;
        loader = LoadManager.getInstance().loader;
        // These are the loader's own objects, not copies, so writes to unzipCount in this class
        // change the loader's record directly.
        localVersionInfo = loader.localVersionInfo;
        serverVersionInfo = loader.serverVersionInfo;
    }

    /**
     * 获取当前解压进度索引
     *
     * @return 已成功解压的资源包数量
     */
    public int currentIndex() {
        return localVersionInfo.unzipCount;
    }

    /**
     * 判断是否在执行更新流程
     * 首次安装或覆盖安装时返回 true
     *
     * @return 更新流程中返回 true，否则返回 false
     */
    public boolean isUpdating() {
        // Either install flag makes startResUpdateIfNeeded discard saved progress and restart from
        // the first package.
        return AppConfig.firstInstall || AppConfig.coverInstall;
    }

    /**
     * 中断当前的解压操作
     * 用于取消进行中的资源解压任务
     */
    public void interruptUnzip() {
        if (null != unzipThread) {
            unzipThread.interrupt();
        }
    }

    /**
     * 解压指定的资源文件
     * 从类路径中读取并通过 {@link Unzipper} 进行解压操作
     *
     * @param resPath 资源文件路径
     */
    public void unzipResource(String resPath) {
        // Any earlier unzip thread is interrupted before the unzipThread reference is replaced
        // with a new one.
        interruptUnzip();
        InputStream inputStream = ResUpdateTask.class.getResourceAsStream(resPath);
        // A path missing from the classpath counts as success: message 6 still advances
        // unzipCount, so the package is skipped rather than retried.
        if (inputStream == null) {
            Logger.logError("没有获取到文件，跳过解压" + resPath);
            handler.sendEmptyMessage(6);
            return;
        }
        Logger.logErrorIfEnabled("开始解压:" + resPath);
        unzipThread = new Unzipper(inputStream, AppUtil.getExternalFilesPath(context), new ProgressListener() {
            @Override
            public void onProgress(int current, int total) {
            }

            @Override
            public void onSuccess() {
                // Only the message is posted here; the counter update happens later on the handler
                // thread.
                handler.sendEmptyMessage(6);
                Logger.logErrorIfEnabled("解压完成:");
            }

            @Override
            public void onEmptyInput() {
                // Empty input only logs and posts nothing, so neither unzipCount nor retryCount
                // changes.
                Logger.logError("没有拿到压缩资源");
            }

            @Override
            public void onError(Exception e) {
                handler.sendEmptyMessage(8);
                Logger.reportError("解压GameRes失败" + e.getMessage());
            }

        });
        ThreadRegistry.register(unzipThread);
        unzipThread.start();
    }

    /**
     * 判断是否还有待处理的资源包
     * 比较当前已解压数量与资源列表长度
     *
     * @return 如果还有待解压的资源包返回 true，否则返回 false
     */
    public boolean hasMoreResources() {
        // Before attachContext, resourceCount reports the full list length, so this returns false
        // instead of failing on a null record.
        return resourceCount() < AppConfig.commonResPaths.length;
    }

    /**
     * 启动资源更新流程（对外接口）
     * 按本地解压计数决定是否继续解压，只执行一次
     *
     * @param forced 是否强制更新
     */
    public void startResUpdate(final boolean forced) {
        // finished is set on entry, not on completion, so only the first call ever does any work.
        if (finished)
            return;
        finished = true;
        this.forced = forced;
        retryCount = 0;
        // In forced mode with everything already unpacked (for example, unzipCount 3 with three
        // paths), LoadManager receives message 30 immediately.
        if (forced && localVersionInfo.unzipCount == AppConfig.commonResPaths.length) {
            LoadManager.getInstance().sendEmptyMessage(30);
        }
        loader.refresh();
        // A negative counter stops the flow, and a counter above the list length is clamped back
        // to the length.
        if (localVersionInfo.unzipCount < 0)
            return;
        if (localVersionInfo.unzipCount < AppConfig.commonResPaths.length) {
            unzipNextResource();
        } else
            localVersionInfo.unzipCount = AppConfig.commonResPaths.length;
    }

    /**
     * 清除运行标志后，以当前 forced 标志调用 startResUpdateIfNeeded
     */
    public void retryUpdate() {
        running = false;
        startResUpdateIfNeeded(forced);
    }

    /**
     * 条件性启动资源更新流程
     * 判断资源包补丁状态和版本，决定是否需要执行解压操作
     * 如果需要，解压当前索引的资源包
     *
     * @param forced 是否强制更新模式
     */
    public void startResUpdateIfNeeded(final boolean forced) {
        if (running)
            return;
        running = true;
        this.forced = forced;
        retryCount = 0;
        // When AppConfig.unzipped is set, unpacking is skipped and the flow goes straight to the
        // finish message 19.
        if (!AppConfig.unzipped) {
            if (isUpdating()) {
                // A first or cover install discards any saved progress and starts again at index
                // 0.
                localVersionInfo.unzipCount = 0;
                unzipNextResource();
            } else if (localVersionInfo.unzipCount < AppConfig.commonResPaths.length) {
                unzipNextResource();
            } else {
                handler.sendEmptyMessage(19);
                if (this.forced) {
                    LoadManager.getInstance().sendEmptyMessage(30);
                }
            }
        } else {
            handler.sendEmptyMessage(19);
            if (this.forced) {
                LoadManager.getInstance().sendEmptyMessage(30);
            }
        }
    }

    /**
     * 处理解压失败的回调
     * 记录失败次数，当达到最大重试次数时上报错误并停止重试
     */
    public void onUnzipFailed() {
        // For example, the first and second failures re-run the same index; the third stops and
        // sends 8002 if at least one package was done, otherwise 8001.
        retryCount++;
        if (retryCount >= 3) {
            int msgType = localVersionInfo.unzipCount > 0 ? 8002 : 8001;
            AppConfig.resourceSource = ErrorCode.unzip_reszip_failed;
            AppUtil.sendMessage(msgType, null);
            return;
        }
        // 重新解压当前索引的资源包
        unzipNextResource();
    }

    /**
     * 处理解压成功的回调
     * 更新解压计数，forced 模式下全部资源包解压完成时通知 LoadManager
     */
    public void onUnzipSuccess() {
        retryCount = 0;
        // The increment happens before loader.refresh(), so refresh sees the new count; in forced
        // mode, message 30 is sent exactly when the count reaches the list length.
        ++localVersionInfo.unzipCount;
        if (forced && localVersionInfo.unzipCount == AppConfig.commonResPaths.length)
            LoadManager.getInstance().sendEmptyMessage(30);
        loader.refresh();
        if (localVersionInfo.unzipCount < 0)
            return;
        if (localVersionInfo.unzipCount >= AppConfig.commonResPaths.length) {
            localVersionInfo.unzipCount = AppConfig.commonResPaths.length;
        }
    }

    /**
     * 处理资源更新完成的回调
     * 空实现，子类可重写
     */
    public void onResFinished() {
    }

    /**
     * 获取已处理的资源包数量
     *
     * @return 当前已成功解压的资源包数量
     */
    public int resourceCount() {
        // A null loader or record reports every resource as done, which keeps hasMoreResources
        // false before attachContext.
        if (loader == null || localVersionInfo == null)
            return AppConfig.commonResPaths.length;
        else
            return localVersionInfo.unzipCount;
    }

    /**
     * 解压当前索引对应的资源包
     */
    public void unzipNextResource() {
        final int index = localVersionInfo.unzipCount;
        if (index < 0)
            return;
        // An index equal to the length passes the outer check but not the inner one, so only
        // indices 0 to length-1 start an unzip.
        if (index <= AppConfig.commonResPaths.length) {
            if (index < AppConfig.commonResPaths.length) {
                unzipResource(AppConfig.commonResPaths[index]);
            }
        }
    }
}
