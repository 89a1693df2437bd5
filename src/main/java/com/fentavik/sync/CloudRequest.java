/*
 * Builds JSON requests for the cloud sync API on top of MultiPartJSONRequest, every one using the
 * endpoint and login from a single shared static credentials object. Before sending,
 * populateParams adds the method name, API version and session id only when they are absent, and
 * sets the sequence id, app version, country and locale on every call. Responses pass through
 * unchanged unless CloudSync.isTestCorrupted is set, in which case they are cut to half their
 * length.
 */
package com.fentavik.sync;

import com.taltalio.lib.SettingsNew;
import com.taltalio.lib.SmartStreamBuffer;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.ThisApp;
import com.fentavik.sync.tasks.SyncConsts;

/***
 * A cloud sync specific version of a MultiPartJSONRequest class.
 */
public class CloudRequest extends MultiPartJSONRequest implements SyncConsts {

    public static final CloudRequestCredentials mCredentials = new CloudRequestCredentials();
    private String mMethod;

    public CloudRequest(String method) {
        // The URL is read from the settings at construction, so a changed API root only affects
        // requests built afterwards.
        super(mCredentials.url(), mCredentials.login(), mCredentials.password());
        setMethodName(method);
    }

    public static CloudRequestCredentials credentials() {
        return mCredentials;
    }

    public String getMethodName() {
        return mMethod;
    }

    public void setMethodName(String value) {
        mMethod = value;
    }

    protected void populateParams() {
        super.populateParams();

        try {
            // Keys already present are kept, so callers can preset the method name, API version or
            // session id; a failure here is printed and the remaining params are still added.
            if (params().get("methodName") == null) {
                params().put("methodName", mMethod);
            }
            if (params().get("apiVersion") == null) {
                params().put("apiVersion", 5);
            }
            if (params().get("session_id") == null) {
                String sessionId = SettingsWrapper.getSessionID();
                putParam("session_id", sessionId);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // Each call consumes a new sequence id, so populating the same request twice gives two
        // different seq_id values.
        putParam("seq_id", String.valueOf(SettingsWrapper.nextApiSequenceID()));
        putParam("version", ThisApp.context().getString(Features.getAppVersionName()));
        putParam("country", SettingsWrapper.getCountry());
        // The locale value is the language and the locale details joined by a comma.
        putParam("locale", SettingsWrapper.getLanguage() +","+ SettingsWrapper.getLocaleDetails());
    }

    protected SmartStreamBuffer readJSONAsBuffer(String url, SmartStreamBuffer jsonParams) {

        SmartStreamBuffer result = super.readJSONAsBuffer(url, jsonParams);

        // Test hook: a non-empty response is replaced by its first half, so 101 characters become
        // 50; null or empty results pass through.
        if (CloudSync.isTestCorrupted) {
            if ((result != null) && (result.size() > 0)) {
                String text = result.asString();
                text = text.substring(0, (int) (((double) text.length()) / 2));
                result = new SmartStreamBuffer();
                result.put(text);
            }
        }

        return result;
    }

    public static class CloudRequestCredentials {
        /**
         * Each URL is built from the current API root setting on every call, and barcode requests
         * share the JSON endpoint.
         */
        public String url() {
            return apiRootUrl() + "json.php";
        }
        public String barcodeUrl() {
            return url();
        }
        public String appParamsUrl() {
            return apiRootUrl() + "csv/app_params.csv";
        }

        public String login() {
            return "api";
        }

        public String password() {
            return "YOUR_API_PASSWORD";
        }

        public String apiRootUrl() {
            return SettingsNew.apiUrl().get();
        }
    }

}
