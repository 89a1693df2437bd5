package com.fentavik.sync.tasks;

import com.fentavik.grocery.ClientConsts;

public interface SyncConsts extends ClientConsts.CloudConsts {
    String UID_PARAM = "uid";
    String ACCOUNT_UID_PARAM = "account_uid";
    String ACCOUNTS_PARAM = "accounts";
    String OBSOLETE_ACCOUNTS_PARAM = "obsolete_accounts";

    String CLOUD_REV = "cloud_rev";
    String CLOUD_CHANGES_PARAM = "cloud_changes";

    String AUTH_TOKEN_PARAM = "auth_token";

    /**
     * This matches the 5.0 version in the root URLs below.
     */
    int API_VERSION = 5;

    String API_PARAM = "api";
    String API_ROOT_URL = "https://api5.sync.example/sync/5.0/";
    String API_ROOT_URL_DEV = "https://api5dev.sync.example/sync/5.0/";
    String API_ROOT_URL_FREE = "https://api5free.sync.example/sync/5.0/";
    String API_LOGIN = "api";
    String API_PASSWORD = "YOUR_API_PASSWORD";

    String APP_PARAMS_REFRESH_URL_SUFFIX = "csv/app_params.csv";

    /**
     * 24 h = 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    long APP_PARAMS_REFRESH_INTERVAL_MS = 86400000; // 24 hours

    /**
     * These share the same keys as the CLOUD_ constants, so both names set the same request field.
     */
    String APP_AX_LOCAL = "ax_local"; // alias for AxLocal param
    String APP_AX_CLOUD = "ax_cloud"; // alias for AxCloud param
    String APP_LOCAL_REV = "local_rev"; // alias for LocalRev param
    String APP_DEVICE = "device"; // device record param

    String CLOUD_AX_LOCAL = "ax_local"; // request param for AxLocal
    String CLOUD_AX_CLOUD = "ax_cloud"; // request param for AxCloud


}
