/*
 * Lists each stage of the loading flow, from version fetch through resources, source APK, assets
 * and dex to native libraries, with its success or failure value; AppUtil.checkVersionState acts
 * on Versoin_Parse_Failed.
 */
package app.constants.error;

/**
 * Where the loading flow stands, kept in AppConfig.resourceSource.
 */
public enum ErrorCode {
    Version_Loading,
    Version_Load_Success,
    Versoin_Download_Failed,
    Versoin_Parse_Failed,
    NecessaryRes_Load_Success,
    NecessaryRes_Load_Failed,
    sourceAPK_Unzip_Success,
    sourceAPK_Unzip_Failed,
    androidAssest_Success,
    androidAssest_failed,
    dex_Load_Success,
    dex_Load_Failed,
    so_Loading,
    so_Load_Success,
    so_Load_Failed,
    unzip_reszip_failed
}
