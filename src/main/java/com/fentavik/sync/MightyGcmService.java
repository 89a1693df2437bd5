/*
 * Manages push-message registration. It keeps one shared instance, stores the registration id in
 * settings and registers or unregisters through GcmService. Whenever the id changes, onRegistered
 * marks every account as unregistered inside a transaction and then syncs those accounts so the
 * server learns the new id. MightyCloudMessage parses a push payload as JSON and exposes its
 * fields.
 */
package com.fentavik.sync;

import android.text.TextUtils;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.services.GcmService;
import com.renvatro.main.EntityList;

import java.util.List;

import org.json.JSONObject;

public class MightyGcmService {

	public static class MightyCloudMessage {

		/**
		 * If parsing fails, json stays null and every accessor would throw, so callers should
		 * check isValid before reading any field.
		 */
		public MightyCloudMessage(String msg) {
			message = msg;
			try {
				json = new JSONObject(message);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		String message;
		JSONObject json;
		
		public boolean isValid() {
			// optString returns "" for a missing key, so a payload without account_uid counts as
			// invalid.
			return json != null && !TextUtils.isEmpty(accountUID());
		}
		
		public boolean isAccountUpdate() {
			return TextUtils.equals(action(), "accountUpdate");
		}
		
		public boolean isTest() {
			return TextUtils.equals(action(), "test");
		}
		
		public boolean hasChanges() {
			return changes() != null;
		}
		
		public String action() { return json.optString("action"); }
		public String accountUID() { return json.optString("account_uid"); }
		public String sessionId(){ return json.optString("session_id"); }
		/**
		 * optLong returns 0 when the key is missing or not numeric; toRevision behaves the same
		 * way.
		 */
		public long fromRevision(){ return json.optLong("from_revision"); }
		public long toRevision(){ return json.optLong("to_revision"); }
		/**
		 * Returns null when "changes" is absent or is not an object, which is what hasChanges
		 * tests.
		 */
		public JSONObject changes() { return json.optJSONObject("changes"); }
		
	}

	public MightyORM orm() {
        return TaltaLioApp.orm();
    }

	public static MightyGcmService instance() {
		return mInstance;
	}
	
	/**
	 * Created eagerly; the private constructor leaves instance() as the only way to get it.
	 */
	static MightyGcmService mInstance = new MightyGcmService();
	
	private MightyGcmService() {
	}
	
	public String getGcmRegistrationId() {
		return SettingsWrapper.getGCMRegistrationId();
	}
	
	public boolean isRegistered() {
		// clearGcmRegistrationId stores "", which makes this return false.
		return !TextUtils.isEmpty(getGcmRegistrationId());
	}
	
	public void clearGcmRegistrationId() {
		MightyLog.i("MightyGcmService: Clear GCM Registration");
		SettingsWrapper.setCloudRegistrationId("");
	}
	
	public Promise<String> register() {
		MightyLog.i("Mighty GCM Service: register.");
		final Promise<String> promise = GcmService.instance().registerUntilSuccess("sender@mail.example");
		// Once registration succeeds, the new id is stored and the accounts are resynced. The
		// caller gets a separate promise chained to the registration result.
		promise.thenASAP(new Promise.PromisedRunnable<String>() {@Override public void run() { onRegistered(promise().get()); }});
		
		Promise<String> resultPromise = new Promise<String>();
		resultPromise.chainOf(promise);
		
		return resultPromise;
	}
	
	public Promise<Boolean> unregister() {
		MightyLog.i("Mighty GCM Service: unregister.");
		// The stored id is cleared and the accounts are resynced before the platform unregister
		// even starts, whatever its outcome.
		onRegistered("");
		GcmService gcmService = GcmService.instance();
		Promise<Boolean> promise = gcmService.unregisterUntilSuccess();
		
		Promise<Boolean> resultPromise = new Promise<Boolean>();
		resultPromise.chainOf(promise);
		
		return resultPromise;
	}

	protected void onRegistered(String newRegId) {
		SettingsWrapper.setCloudRegistrationId(newRegId);
        //mark all as not registered and run syncing again to notify server about the new Registration Id
        Promise<EntityList<AccountEntity>> promise = orm().inTransaction(new MightyORM.MightyTransactionRunnable<EntityList<AccountEntity>>("Trigger accounts to register on Cloud") {
            @Override
            public void run() {
                // The registered flag is reset inside the transaction and awaited before the
                // select, so the accounts passed on are read after the reset.
                orm().accountService().updateIsRegistered(false, null).awaitSafe();
                EntityList<AccountEntity> accounts =  orm().select(AccountEntity.class).get();
                promise().set(accounts);
            }
        });
        promise.then(new Promise.PromisedRunnable<EntityList<AccountEntity>>() {
            @Override
            public void run() {
                // Runs after the transaction sets its result and sends the id of every selected
                // account to sync.
                List<Long> accountIds = promise().get().asIdListing();
                TaltaLioApp.app().sync().syncAccounts(accountIds);
                MightyLog.d("Mighty GCM Service: notified Cloud about new regId.");
            }
        });
	}	

}
