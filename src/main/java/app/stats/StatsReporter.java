/*
 * Builds a JSON record of package, version name, channel, Android id, brand, model and OS version
 * on the caller's thread, then posts it on a new thread to the "report" address under
 * AppConfig.apiUrl.
 */
package app.stats;

import app.config.AppConfig;
import app.util.AppUtil;
import app.util.ChannelUtils;
import app.util.DeviceUtils;
import app.util.HttpPoster;
import app.util.Logger;

import android.content.Context;

import org.json.JSONObject;

/**
 * Posts one start-up record (app, version, device) to the game's server.
 */
public class StatsReporter {
    public static StatsReporter instance;

    public static StatsReporter getInstance() {
        if (instance == null) {
            instance = new StatsReporter();
        }
        return instance;
    }

    public void report(Context context) {
        final JSONObject record = new JSONObject();
        try {
            record.put("package", AppUtil.getAppPackageName(context));
            record.put("version", AppUtil.getVersionName(context));
            record.put("channel", AppConfig.channel);
            record.put("deviceId", ChannelUtils.getAndroidId(context));
            record.put("brand", DeviceUtils.getBrand());
            record.put("model", DeviceUtils.getModel());
            record.put("os", DeviceUtils.getOsVersion());
        } catch (Exception e) {
            Logger.logException("统计数据生成失败", e);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from the post is logged and the record is dropped; there is no
                    // retry.
                    HttpPoster.post(AppUtil.encodeWithAffix("report", false), "application/json", record.toString(), 7000, 7000, null);
                } catch (Exception e) {
                    Logger.logException("统计上报失败", e);
                }
            }
        }).start();
    }
}
