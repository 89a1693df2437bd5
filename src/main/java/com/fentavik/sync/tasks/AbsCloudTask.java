/*
 * Base for single-call cloud tasks: a subclass names the cloud method, fills request parameters in
 * its constructor and may override the success and failure hooks. Running the task adds the common
 * session parameters, sends the request, judges the reply through the result object, calls the
 * matching hook and then resolves the promise with the result and its success flag.
 */
package com.fentavik.sync.tasks;

import android.text.TextUtils;

import com.fentavik.grocery.ClientConsts;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.sync.CloudRequest;
import com.fentavik.sync.MultiPartJSONRequest;

import org.json.JSONObject;

public class AbsCloudTask<T extends AbsCloudTask.CloudTaskResult> extends AbsRunnableWithPromise<T> implements ClientConsts.CloudConsts {
    protected CloudRequest request;
    protected T result;
    /**
     * Subclass constructors clear this to skip sending; the result then has no JSON and counts as
     * failed.
     */
    protected boolean canRun = true;
    protected int _titleResId = 0;
    protected int _successResId = 0;
    protected int _errorResId = 0;
    protected boolean _toastSuccessMessage = true;
    
    public AbsCloudTask(MightyORM orm, String methodName, Class<? extends CloudTaskResult> resultClazz) {
        super(orm);
        request = new CloudRequest(methodName);
        try {
            // Needs a public no-argument constructor on the result class; if creation fails, the
            // trace is printed and result stays null. The class passed in must match T for the
            // unchecked cast to hold.
            result = (T)resultClazz.newInstance();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public Promise<T> promise() {
        // Reads the title and toast fields at call time, so values that subclass constructors set
        // after super(...) are applied.
        Promise<T> promise = super.promise();
        promise.setTaskTitleId(_titleResId);
        promise.setSuccessMessageToast(_toastSuccessMessage);
        return promise;
    }
    
    /**
     * Runs at the start of each run, even when canRun is false.
     */
    protected void prepareRequest() {
        String sessionID = SettingsWrapper.getSessionID();
        request.putParam("session_id", sessionID);
        request.putParam("seq_id", String.valueOf(SettingsWrapper.nextApiSequenceID()));
        request.putParam("version", ThisApp.context().getString(Features.getAppVersionName()));
        request.putParam("country", SettingsWrapper.getCountry());
        request.putParam("locale", SettingsWrapper.getLanguage() + "," + SettingsWrapper.getLocaleDetails());
    }
    
    public CloudRequest request() {
        return request;
    }
    
    protected final boolean validateResult() {
        if(result.isSuccess()) {
            return true;
        } else {
            MightyLog.e("ERROR [%s]: %s via AbsCloudTask", request.getMethodName(), result);
            return false;
        }
    }
    
    protected void onSuccess() {
    }

    protected void onFailed() {
    }
    
    @Override
    public void internalRun() {
        prepareRequest();
        if(canRun) {
            // The request is stored on the result only here, so nextPartial and closeResults work
            // only after a call that was actually sent.
            result.json = request.readJSON();
            result.request = request;
        }
        // The hooks run before the promise is resolved, so anything they store on the result, such
        // as a created account, is in place when listeners read it.
        boolean success = validateResult();
        if(success) {
            onSuccess();
        } else {
            onFailed();
        }
        if(_successResId > 0) {
            promise().setSuccessMsg(Rx.string(_successResId));
        }
        if(_errorResId > 0) {
            promise().setErrorMsg(Rx.string(_errorResId));
        }
        promise().setErrorDetailsMsg(result.userMessage());
        promise().set(result, result.isSuccess());
    }
    
    public static class CloudTaskResult implements ClientConsts.CloudConsts {
        public JSONObject json;
        String userMessage;
        public Timing timing = new Timing();
        public boolean isProcessSuccess = true; //THE TASK PROCESSOR CAN STILL SAY FAILURE (LOCAL LOGIC ERROR)
        public MultiPartJSONRequest request;

        @Override
        public String toString() {
            return "isSuccess: " + this.isSuccess() + ", JSON: " + json;
        }

        public boolean isSuccess() {
            // True only when JSON exists, its "result" field equals "OK" and isProcessSuccess is
            // still true. For example, {"result":"OK"} with isProcessSuccess set to false counts
            // as a failure.
            return !(this.json == null || !TextUtils.equals("OK", json.optString("result"))) && isProcessSuccess;
        }
        
        public String message() {
            return json != null ? json.optString("message") : null;
        }
        
        public String userMessage() {
            // An explicitly set message wins. Otherwise the reply's "user_message" is used (empty
            // text when absent), and only when there is no reply at all does the
            // connection-problem string appear.
            return userMessage != null ? userMessage : (json != null ? json.optString("user_message") : Rx.string(R.string.msg_error_internet_connection_problem)); 
        }
        
        public String errorCode() {
            return json != null ? json.optString("error_code") : null;
        }
        
        public boolean isDeletedAccount() {
            // Each of these checks compares the reply's "error_code" with one fixed code and is
            // false when there is no reply.
            return json != null && TextUtils.equals(errorCode(), "noaccount");
        }
        
        public boolean isNeedSignIn() {
            return json != null && TextUtils.equals(errorCode(), "needsignin");
        }
        
        public boolean isAccountNeedsUpgradeOnCloud() {
            return json != null && TextUtils.equals(errorCode(), "upgradecloud");
        }

        public JSONObject nextPartial() throws Exception {
            return request.nextPartial();
        }

        public void closeResults() {
            request.closeResults();
        }

    }
}
