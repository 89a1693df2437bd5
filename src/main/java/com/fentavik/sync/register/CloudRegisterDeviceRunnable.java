/*
 * Builds a "register_device" cloud request that adds or removes this device's push registration
 * for one account, and supplies the device description record that other tasks also attach. The
 * constructor does all the work: it reloads the account, decides whether the task may run,
 * normalises the operation and fills the request, and the inherited run step then sends it.
 * CloudRegisterDeviceService builds the device JSON, and the result type exposes the returned
 * device list.
 */
package com.fentavik.sync.register;

import android.os.Build;
import android.text.TextUtils;

import com.fentavik.grocery.ClientConsts;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.Rx;
import com.fentavik.sync.MightyGcmService;
import com.fentavik.sync.tasks.AbsCloudTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudRegisterDeviceRunnable extends AbsCloudTask<CloudRegisterDeviceRunnable.CloudRegisterDeviceTaskResult> implements
        ClientConsts.CloudDeviceRegisterConsts {
    public CloudRegisterDeviceRunnable(MightyORM orm, AccountEntity account, String operation) {
        super(orm, "register_device", CloudRegisterDeviceTaskResult.class);
        
        // Reloads so that the checks below use the stored account state, not the copy passed in.
        AccountEntity accountReloaded = orm().reloaded(account).get();
        
        // When the account is gone or its status forbids push registration, canRun is cleared and
        // no parameters are set, so the inherited run sends nothing and ends in onFailed.
        if(accountReloaded == null || !accountReloaded.status().isCanRegisterForGCM()) { //WELL, WE EVEN CANNOT TALK
            canRun = false;
            return;
        }

        boolean isActive = accountReloaded.isActive().getBool();
        
        // An "add" for an inactive account becomes "remove". This check runs before the
        // "force_add" mapping, so "force_add" becomes "add" even for an inactive account, and any
        // other operation string passes through unchanged.
        if(TextUtils.equals("add", operation) && !isActive) {
            operation = "remove";
        }
        
        if(TextUtils.equals("force_add", operation)) {
            operation = "add";
        }
        
        request.putParam("account_uid", accountReloaded.uid().get());
        request.putParam("operation", operation);

        CloudRegisterDeviceService service = new CloudRegisterDeviceService();
        JSONObject deviceRecord = service.getDeviceRegistrationRecord(accountReloaded);
        request.putParam("device", deviceRecord);
    }

    @Override
    protected void onSuccess() {
    }

    @Override
    protected void onFailed() {
        super.onFailed();
    }

    public static class CloudRegisterDeviceTaskResult extends com.fentavik.sync.tasks.AbsCloudTask.CloudTaskResult {
        public JSONArray devices() {
            if(json == null)
                return null;
            else
                return json.optJSONArray("devices");
        }
        
        public JSONObject device() {
            // Returns the first device of the list, or null when the JSON, the list or its first
            // element is missing.
            JSONArray devices = devices();
            if(devices == null)
                return null;
            else
                return devices.optJSONObject(0);
        }
    }
    
    public static class CloudRegisterDeviceService {
        
        public JSONObject getDeviceRegistrationRecordIfNeeded(AccountEntity account) {
            // A record is built when there is no account or the account is not yet registered;
            // otherwise null is returned.
            boolean isNeedRegister = account == null || !account.isRegistered().getBool();
            JSONObject deviceRecord = isNeedRegister ? getDeviceRegistrationRecord(account) : null;
            return deviceRecord;
        }
        
        JSONObject getDeviceRegistrationRecord(AccountEntity account) {
            JSONObject deviceJSONObject = new JSONObject();
            String registrationId = MightyGcmService.instance().getGcmRegistrationId();
            try {
                deviceJSONObject.put("registration_id", registrationId);
                deviceJSONObject.put("device_name", Build.MODEL);
                deviceJSONObject.put("device_os", Build.VERSION.SDK_INT);
                deviceJSONObject.put("app_version", Rx.about().appVersionFull());
                deviceJSONObject.put("version_code", GenericUtils.getManifestVersionCode());
                // A null account yields false for both flags.
                deviceJSONObject.put("is_owner", account != null ? account.isOwner().getBool() : false);
                deviceJSONObject.put("is_active", account != null ? account.isActive().getBool() : false);
            } catch(JSONException e) {
                e.printStackTrace();
            }
            return deviceJSONObject;
        }
        
      
    }

}
