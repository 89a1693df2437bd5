/*
 * Builds and interprets one sync_changes request for an account. The setters add flags, and
 * prepareRequest then adds the session, account credentials, revision markers, an optional device
 * record and, when sending local changes, the buffered change stream. The response is expected in
 * multiple parts. CloudSyncChangesResult reads revision codes, flags and counts from the JSON and
 * gathers the streamed change records through the ORM's cloud service only once. The setters must
 * run before prepareRequest to take effect.
 */
package com.fentavik.sync.tasks;

import android.text.TextUtils;

import com.taltalio.lib.JSONCollection;
import com.fentavik.grocery.ClientConsts;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.sync.CloudService;
import com.fentavik.sync.register.CloudRegisterDeviceRunnable;
import com.renvatro.main.EntityFields;
import com.renvatro.main.HashMapOfEntityList;

import org.json.JSONObject;

public class CloudSyncChangesTask extends AbsCloudTask<CloudSyncChangesTask.CloudSyncChangesResult> implements ClientConsts.CloudConsts, ModelFields.TaltaLioTableNames, SyncConsts {
    boolean mIsForceSync;

    private AccountEntity account;
    private boolean isSendingLocalChanges;
    private CloudService.LocalChanges localChanges;

    public CloudSyncChangesTask(MightyORM db, AccountEntity account) {
        super(db, "sync_changes", CloudSyncChangesResult.class);
        this.account = account;
        ((CloudSyncChangesResult)result).oldCloudRevisionCode = account.cloudRevisionCode().getLong(0L);
        // The result needs the ORM because changeRecords hands each part to its cloud service.
        result.setORM(db);
    }

    public void setIsForceSync(boolean isForceSync) {
        mIsForceSync = isForceSync;
        // Passing false only clears the field, which ax_local selection reads; an is_force_sync
        // param added earlier stays in the request.
        if (isForceSync) {
            request.putParam("is_force_sync", true);
        }
    }

    public void setIsWillApplyChanges(boolean isWillApply) {
        if (isWillApply) {
            request.putParam("is_will_apply", true);
        }
    }

    public void setIsReceiveChanges(boolean isReceiveChanges) {
        // The flag is inverted: only false adds is_dont_send_records, and true adds nothing.
        if (!isReceiveChanges) {
            request.putParam("is_dont_send_records", true);
        }
    }

    public void setIsSendingLocalChanges(boolean isSendingLocalChanges) {
        // prepareRequest reads localChanges only while this flag is true, and then the flag
        // overrides the revision params.
        this.isSendingLocalChanges = isSendingLocalChanges;
    }

    public void setLocalChanges(CloudService.LocalChanges localChanges) {
        this.localChanges = localChanges;
    }

    @Override
    protected void prepareRequest() {
        super.prepareRequest();


        String sessionId = SettingsWrapper.getSessionID();
        request.putParam("session_id", sessionId);

        request.putParam("account_uid", account.uid().get());
        request.putParam("auth_token", account.authToken().get());
        boolean isPending = account.isPending().getBool();
        if (isPending) {
            request.putParam("is_pending", true);
        }
        // ax_cloud is the stored cloud revision; a freshly signed-in account sends 0.
        String axCloud = account.cloudRevisionCode().get();
        request.putParam(CLOUD_AX_CLOUD, axCloud);

        long localRev = RevisionManager.getCurrentRevision();
        String axLocal = account.localRevisionCode().get();
        // Example: with current local revision 120 and stored localRevisionCode 100, a normal sync
        // sends ax_local 100, while a pending or forced sync sends 120. local_rev is 120 either
        // way, and the block below replaces both with the values from localChanges when sending.
        if (isPending || mIsForceSync) {
            request.putParam(CLOUD_AX_LOCAL, localRev);
            request.putParam("local_rev", localRev);
        } else {
            request.putParam(CLOUD_AX_LOCAL, axLocal);
            request.putParam("local_rev", localRev);
        }
        if (isSendingLocalChanges) {
            request.putParam(CLOUD_AX_LOCAL, localChanges.axLocal);
            request.putParam("local_rev", localChanges.localRev);
            request.putParam("is_apply_changes", true);
        }
        // The response is then read part by part through nextPartial in changeRecords.
        request.setIsExpectingMultipartResult(true);

        CloudRegisterDeviceRunnable.CloudRegisterDeviceService registerDeviceService = new CloudRegisterDeviceRunnable.CloudRegisterDeviceService();
        JSONObject deviceInfoParam = registerDeviceService.getDeviceRegistrationRecordIfNeeded(account);
        if (deviceInfoParam != null) {
            request.putParam("device", deviceInfoParam);
        }

        // The stream is attached only when local changes exist and sending is on; the inner check
        // repeats the outer one.
        if (localChanges != null && isSendingLocalChanges) {
            if (isSendingLocalChanges) {
                request.putStream(localChanges.buffer.get());
            }
        }
    }

    public static class CloudSyncChangesResult extends CloudTaskResult implements ModelFields.AccountModelFields, ModelFields.TaltaLioTableNames, EntityFields {
        HashMapOfEntityList<String, CloudService.EntityFromCloud> _changeRecords;
        public long oldCloudRevisionCode;
        private MightyORM _orm;

        public MightyORM orm() {
            return _orm;
        }

        public void setORM(MightyORM orm) {
            this._orm = orm;
        }

        @Override
        public String toString() {
            // Shows "ERROR" in place of the revision pair when no JSON arrived.
            String oldAndNewCloudRevisionCode = (json == null) ? "ERROR" : (oldCloudRevisionCode + "," + axCloud());
            return ("CheckForChangesResult CLOUD rev. (" + oldAndNewCloudRevisionCode + "] received in [" + timing + "]\n") + (json == null ? null : json.toString());
        }

        public boolean isChangesAccepted() {
            // Only the exact string "1" counts as accepted. This and the other readers below that
            // use json directly require a non-null json.
            return TextUtils.equals("1", json.optString("changes_accepted"));
        }

        public boolean isAnyChangesOnCloud() {
            return changesSize() > 0;
        }

        public double timing() {
            // Returns -1.0 with no JSON; with JSON but no timing field, optDouble yields NaN.
            return json == null ? -1.0 : json.optDouble("timing");
        }

        public String authToken() {
            // Returns null both when there is no JSON and when auth_token is absent.
            return json != null ? json.optString("auth_token", null) : null;
        }

        public long changesSize() {
            return json.optLong("changes_size");
        }

        public boolean canUndo() {
            // Example: 50 changes can be undone, 51 cannot; a missing changes_size reads as 0, so
            // it counts as undoable.
            return changesSize() <= 50;
        }

        public long axCloud() {
            return json.optLong(CLOUD_AX_CLOUD);
        }

        public long axLocal() {
            return json.optLong(CLOUD_AX_LOCAL);
        }

        public boolean isRevisionJump() {
            // errorCode comes from the base result; only "revisionjump" counts.
            return TextUtils.equals(errorCode(), "revisionjump");
        }

        public boolean isForceWipeOut() {
            return json.optBoolean("force_wipe_out");
        }

        public boolean isAccountUpgraded() {
            return json.optBoolean("is_upgraded");
        }

        /**
         * Lets callers tell a missing is_registered apart from false, since isRegistered defaults
         * to false.
         */
        public boolean hasIsRegistered() {return json.has("is_registered");}
        public boolean isRegistered() {return json.optBoolean("is_registered", false);}


        public HashMapOfEntityList<String, CloudService.EntityFromCloud> changeRecords() {
            // The parts are read and parsed only on the first call, and later calls return the
            // cached map.
            if (_changeRecords == null) {
                HashMapOfEntityList<String, CloudService.EntityFromCloud> hm = new HashMapOfEntityList<>();
                try {
                    JSONObject json;
                    // Reads parts until nextPartial returns null or the JSONCollection.eof
                    // sentinel, compared by identity.
                    while ((json = nextPartial()) != null && json != JSONCollection.eof) {
                        JSONObject changeRecords = json.optJSONObject(CLOUD_CHANGES_PARAM);
                        // Each part's cloud_changes object is merged into the same map.
                        orm().cloudService().extractChangeRecords(hm, changeRecords);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception discards every record gathered so far, and null is returned.
                    hm = null;
                } finally {
                    // The results are closed whether parsing succeeded or not, so the parts cannot
                    // be read again.
                    closeResults();
                }
                this._changeRecords = hm;
            }
            return _changeRecords;
        }
    }

}
