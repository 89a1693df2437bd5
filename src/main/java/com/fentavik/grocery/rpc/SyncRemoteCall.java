/*
 * Builds and sends XML-RPC requests to the sync server for accounts, lists, items, aisles, devices
 * and backups. Each public API method stores the server method name in _currentMethod, clears and
 * refills the shared _params map, then calls run(). run() hands off to the base class transport
 * and then checks the response's "result" field. prepareParams adds session, sequence, version and
 * locale fields, and getStringToSign joins the session and sequence ids for signing. Because the
 * method name, parameters and last result are instance state, one instance serves one call at a
 * time, and a response must be read before the next call replaces it.
 */
package com.fentavik.grocery.rpc;

import android.text.TextUtils;

import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.R;
import com.fentavik.grocery.models.AccountModel;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.MightyRunnable;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.SecurityUtils;

import java.util.Date;
import java.util.Map;

import org.xmlrpc.android.XMLRPCClient;

/**
 * Implements OnErrorMessageProvider so a MightyRunnable can report the message that run() stores
 * in _errorMessage after a failure.
 */
public class SyncRemoteCall extends AbsRemoteCall implements MightyRunnable.OnErrorMessageProvider {

	protected static final String SERVER_URL = "https://api3.sync-host.example/sync/4.3/sync.php";
	protected static final String SERVER_URL_DEV = "https://dev.sync-host.example/sync/4.3/sync.php";

    /**
     * When non-null, prepareParams sends this session id instead of the one stored in
     * SettingsWrapper.
     */
    private String _overrideSessionId = null;

	/**
	 * Cleared at the start of every run() and set only when that run fails.
	 */
	protected String _errorMessage;
	/**
	 * Every API method sets this before filling _params, and getMethodName returns it to name the
	 * request.
	 */
	protected String _currentMethod;

    /**
     * Base for background tasks that make sync calls; it creates a single SyncRemoteCall on first
     * use and registers it as the runnable's error message provider.
     */
    public abstract static class SyncMightyRunnable extends MightyRunnable {
        protected SyncRemoteCall _request = null;

        /**
         * Later calls reuse the same instance, so the error provider always points at the object
         * that made the most recent request.
         */
        protected SyncRemoteCall getRemoteCall() {
            if (_request == null) {
                _request = new SyncRemoteCall();
                setErrorMessageProvider(_request);
            }
            return _request;
        }
    }


    // api calls

    public boolean checkForChanges(String accountUID) {
        // Sends the revision info from putInfoParams so the server can compare state, and adds the
        // cloud registration id only when one is stored.
        _currentMethod = "check_for_changes";
        // Clearing drops keys left over from the previous call on this shared map; without it, a
        // stale list_uid or records entry would go out with this request.
        _params.clear();
        _params.put("account_uid", accountUID);

        putInfoParams(_params, accountUID);

        String registrationId = SettingsWrapper.getCloudRegistrationId();
        if (!TextUtils.isEmpty(registrationId)) {
            _params.put("registration_id", registrationId);
        }

        boolean success = run();

        return success;
    }

    public boolean registerDevice(String accountUID, String regId, String operation) {
        _currentMethod = "register_device";
        _params.clear();
        _params.put("account_uid", accountUID);
        _params.put("registration_id", regId);
        _params.put("operation", operation);
        return run();
    }

    public boolean selectBackups(String accountUID) {
        _currentMethod = "select_backups";
        _params.clear();
        _params.put("account_uid", accountUID);
        return run();
    }

    public boolean commitBackup(String accountUID, String backupUID) {
        _currentMethod = "commit_backup";
        _params.clear();
        _params.put("account_uid", accountUID);
        _params.put("backup_uid", backupUID);
        return run();
    }

    public boolean deleteBackup(String accountUID, String backupUID) {
        _currentMethod = "delete_backup";
        _params.clear();
        _params.put("account_uid", accountUID);
        _params.put("backup_uid", backupUID);
        return run();
    }

    /**
     * list_uid is sent only when non-null, and expected_revision_code only when the revision is
     * positive, so 0 leaves that key out.
     */
    public boolean pushAisles(String accountUID, String listUID, String customizedListsEnum, Object records, long newCloudRevision) {
        _currentMethod = "push_aisles";
        _params.clear();
        _params.put("account_uid", accountUID);
        if (listUID != null)
            _params.put("list_uid", listUID);
        if (newCloudRevision > 0)
            _params.put("expected_revision_code", String.valueOf(newCloudRevision));        
        _params.put("records", records);
        _params.put(FIELD_CUSTOMIZED_LISTS_ENUM, customizedListsEnum);
        return run();
    }

    /**
     * A page holding fewer records than this ends the paged pull loops.
     */
    public static final long MAX_PAGE_SIZE = 25;

    /**
     * Fetches one page: with a list UID the request names that list, and without one it sends the
     * prev and new revision range instead, so the two are never sent together.
     */
    public boolean pullAisles(String accountUID, String listUID, int page, long prevCloudRevision, long newCloudRevision) {
        _currentMethod = "pull_aisles";
        _params.clear();
        _params.put("account_uid", accountUID);
        if (listUID != null)
            _params.put("list_uid", listUID);
        else {
            _params.put("prev_revision_code", String.valueOf(prevCloudRevision));        
            _params.put("new_revision_code", String.valueOf(newCloudRevision));
        }
        _params.put("page", String.valueOf(page));
        return run();
    }

    /**
     * Requests pages 0 to 999 and merges each page's "records" map into records, stopping at a
     * missing map or a short page. With distinct keys, pages of 25, 25 and 7 records stop after
     * page 2 with 57 entries added. A failed page returns false at once, leaving the earlier pages
     * merged in records.
     */
    public boolean pullAisles(String accountUID, String listUID, Map<String, Object> records, long prevCloudRevision, long newCloudRevision) {
        for (int page = 0; page < 1000; page++) {
            if (!pullAisles(accountUID, listUID, page, prevCloudRevision, newCloudRevision)) {
                return false;
            } else {
                // _result holds the response of the single-page call just made and must be read
                // here, before the next page request replaces it.
                Map<String, Object> page_records = (Map<String, Object>) _result.get("records");
                if (page_records == null) {
                    break;
                }
                // A key repeated on a later page overwrites the value from an earlier page.
                records.putAll(page_records);
                // A page of exactly 25 records triggers one more request, which may come back
                // short, empty or without records.
                if (page_records.size() < MAX_PAGE_SIZE) {
                    break;
                }
            }
        }
        return true;
    }


    public boolean selectLists(String accountUID) {
        _currentMethod = "select_lists";
        _params.clear();
        _params.put("account_uid", accountUID);

        putInfoParams(_params, accountUID);

        return run();
    }

    public boolean pushItems(String accountUID, String listUID, Object records, long newCloudRevision) {
        _currentMethod = "push_items";
        _params.clear();
        _params.put("account_uid", accountUID);
        if (listUID != null)
            _params.put("list_uid", listUID);
        if (newCloudRevision > 0)
            _params.put("expected_revision_code", String.valueOf(newCloudRevision));        
        _params.put("records", records);
        return run();
    }

    public boolean pullItems(String accountUID, String listUID, int page, long prevCloudRevision, long newCloudRevision) {
        _currentMethod = "pull_items";
        _params.clear();
        _params.put("account_uid", accountUID);
        if (listUID != null)
            _params.put("list_uid", listUID);
        else {
            _params.put("prev_revision_code", String.valueOf(prevCloudRevision));        
            _params.put("new_revision_code", String.valueOf(newCloudRevision));
        }
        _params.put("page", String.valueOf(page));
        return run();
    }

    /**
     * Uses the same paging as the map-filling pullAisles, with at most 1000 requests per call.
     */
    public boolean pullItems(String accountUID, String listUID, Map<String, Object> records, long prevCloudRevision, long newCloudRevision) {
        for (int page = 0; page < 1000; page++) {
            if (!pullItems(accountUID, listUID, page, prevCloudRevision, newCloudRevision)) {
                return false;
            } else {
                Map<String, Object> page_records = (Map<String, Object>) _result.get("records");
                if (page_records == null) {
                    break;
                }
                records.putAll(page_records);
                if (page_records.size() < MAX_PAGE_SIZE) {
                    break;
                }
            }
        }
        return true;
    }

    public boolean deleteList(String accountUID, String listUID) {
        _currentMethod = "delete_list";
        _params.clear();
        _params.put("account_uid", accountUID);
        _params.put("list_uid", listUID);
        return run();
    }

    /**
     * parents and children are sent only when non-empty, while name, list type and parent UID are
     * always put. The system flag goes out as a decimal string.
     */
    public boolean pushList(String accountUID, String listUID, String name, String parentUID, String parents, String children, String listType, long isSystem) {
        _currentMethod = "push_list";
        _params.clear();
        _params.put("account_uid", accountUID);

        _params.put("list_uid", listUID);
        _params.put("parent_uid", parentUID);
        _params.put("name", name);
        _params.put("listtype", listType);
        _params.put("is_system", String.valueOf(isSystem));
        putParamSafe(_params, "parents", parents);
        putParamSafe(_params, "children", children);
        
        return run();
    }

    public boolean backupRecords(String accountUID, String backupUID, String tableName, Object records) {
        _currentMethod = "backup_record";
        _params.clear();
        _params.put("account_uid", accountUID);
        _params.put("backup_uid", backupUID);
        _params.put("table_name", tableName);
        _params.put("records", records);
        return run();
    }

    public boolean downloadBackup(String accountUID, String backupUID, String tableName, int page) {
        _currentMethod = "download_backup";
        _params.clear();
        _params.put("account_uid", accountUID);
        _params.put("backup_uid", backupUID);
        _params.put("table_name", tableName);
        _params.put("page", String.valueOf(page));
        return run();
    }

    public boolean restorePassword(String login, boolean useMail) {
        _currentMethod = "restore_password";
        _params.clear();
        _params.put("login", login);
        // The flag is inverted: useMail true sends no_email "0", and false sends "1".
        _params.put("no_email", useMail ? "0" : "1");
        return run();
    }

    /**
     * An empty login sends name_clear "1" instead of a name value.
     */
    public boolean createAccount(String login) {
        _currentMethod = "create_account";
        _params.clear();
        putClearableParam(_params, "name", login);
        return run();
    }

    public boolean deleteAccount(String accountUID) {
        _currentMethod = "delete_account";
        _params.clear();
        _params.put("account_uid", accountUID);
        return run();
    }
    
    /**
     * Each of the four fields either sets a value or asks the server to clear it. The two
     * passwords are hashed with SecurityUtils.md5 before the emptiness check.
     */
    public boolean updateAccount(String accountId, String email, String name, String password, String guestPassword) {
        _currentMethod = "update_account";
        _params.clear();
        _params.put("account_uid", accountId);

        putClearableParam(_params, "email", email);
        putClearableParam(_params, "name", name);
        putClearableParam(_params, "password", SecurityUtils.md5(password));
        putClearableParam(_params, "guest_password", SecurityUtils.md5(guestPassword));

        return run();
    }

    public boolean login(String login, String password) {
        _currentMethod = "login";
        _params.clear();
        _params.put("login", login);
        // Only the md5 hash of the password is placed in the request parameters.
        _params.put("password", SecurityUtils.md5(password));
        return run();
    }

    public boolean createBackup(String accountId) {
        _currentMethod = "create_backup";
        _params.clear();
        _params.put("account_uid", accountId);
        return run();
    }


    // an empty value is sent as "<key>_clear" so the server clears the field
    private void putClearableParam(Map<String, Object> params, String key, String val) {
    	if (TextUtils.isEmpty(val))
    		params.put(key + "_clear", "1");
    	else
    		params.put(key, val);
    }
    
    /**
     * Leaves the key out entirely when the value is null or empty, unlike putClearableParam, which
     * sends a clear flag.
     */
    private void putParamSafe(Map<String, Object> params, String key, String val) {
    	if (!TextUtils.isEmpty(val))
    		params.put(key, val);
    }

	/**
	 * The URL is read from getServerURL each time a client is built, so changing the dev-server
	 * setting affects the next client created.
	 */
	protected XMLRPCClient newXMLRPCClient() {
		XMLRPCClient client = new XMLRPCClient(
				getServerURL(),
				"api",
				"YOUR_API_PASSWORD"
		);
		return client;
	}

	protected String getServerURL() {
		if (SettingsWrapper.isDevServer())
			return SERVER_URL_DEV;
		else
			return SERVER_URL;
	}

	@Override
	protected String getMethodName() {
		return _currentMethod;
	}

	@Override
	protected String getStringToSign(Map<String, Object> params) {
		// Joins session_id, a literal "a" and seq_id: session "s1" and seq "42" give "s1a42". A
		// missing key appends the text "null", so the params must already be filled.
		return new StringBuilder().
				append(params.get("session_id")).
				append("a").
				append(params.get("seq_id")).
				toString();
	}

	protected void prepareParams(Map<String, Object> aParams) {
		// An override set with overrideSessionId takes priority over the stored session.
		aParams.put("session_id", _overrideSessionId == null ? SettingsWrapper.getSessionID() : _overrideSessionId);
		// Takes the next API sequence id from SettingsWrapper for every request.
		aParams.put("seq_id", String.valueOf(SettingsWrapper.nextApiSequenceID()));
		aParams.put("version", DatabaseHelper.getContext().getString(Features.getAppVersionName()));
		aParams.put("country", SettingsWrapper.getCountry());
		// Sent as language and locale details joined by a comma.
		aParams.put("locale", new StringBuilder().
				append(SettingsWrapper.getLanguage()).
				append(",").
				append(SettingsWrapper.getLocaleDetails()).
				toString());
	}

    public void overrideSessionId(String sessionId) {
        _overrideSessionId = sessionId;
    }

	@Override
	public boolean run() {
		// Clearing first stops a successful call from reporting an error left from an earlier one.
		clearError();

        String logMsg = "Calling server: " + _currentMethod;
        MightyLog.t("sync", logMsg);

		// When this returns false, no server message is read, and the error falls back to the
		// connection problem text.
		boolean res = super.run();

        MightyLog.t("sync", logMsg);

		String errorMessage = null;
		if (res) {
			// A call succeeds only when "result" is exactly "1"; any other value, such as "0",
			// fails and takes the server's error_message.
			String status = getValue("result");
			res = TextUtils.equals(status, "1");
			if (!res)
				errorMessage = getValue("error_message");
		}
		if (!res) {
			// Falls back to the connection problem string when the server sent no message.
			if (TextUtils.isEmpty(errorMessage))
                errorMessage = DatabaseHelper.getContext().getString(R.string.msg_error_internet_connection_problem);
            setError(errorMessage);
		} else {
            errorMessage = DatabaseHelper.getContext().getString(R.string.title_success);
        }
        // Records the call time and then either the success title or the error text, on two lines
        // with " - " prefixes, as the last sync status.
        SettingsWrapper.setLastSyncStatus(new StringBuilder().
                append(" - ").
                append(FormatHelper.formatDateTime(new Date())).
                append("\n").
                append(" - ").
                append(errorMessage).
                toString());

		return res;
	}

	private void clearError() {
		_errorMessage = null;
	}

	private void setError(String aMsg) {
		_errorMessage = aMsg;
	}

	@Override
	public String getErrorMessage() {
		return _errorMessage;
	}

    public static final String FIELD_CUSTOMIZED_LISTS_ENUM = "customized_lists_enum";

    public static final String DEVICE_ADD = "add";
    public static final String DEVICE_REMOVE = "remove";

   	/**
   	 * Adds the local revision, the cloud revision and the synced list count as numbers, not
   	 * strings, unlike the page and revision params elsewhere.
   	 */
   	public void putInfoParams(Map<String, Object> _params, String accountUID) {

        long cloudRevision = AccountModel.getCloudRevisionCode(accountUID);
        long syncListCount = AccountModel.getSyncedListsCount(accountUID);

        _params.put("app_local_revision_code", RevisionManager.getCurrentRevision());
        _params.put("app_cloud_revision_code", cloudRevision);
        _params.put("app_sync_list_count", syncListCount);
    }

    /**
     * Parses "revision_code" from the last response with FormatHelper.parseLong.
     */
    public long getRevisionCode() {        
    	return FormatHelper.parseLong(getValue("revision_code"));
    }

    public String getErrorCode() {
        return getValue("error_code");
    }

    /**
     * Gives the same "result" field that run() checks, parsed as a number.
     */
    public long getResult() {
    	return FormatHelper.parseLong(getValue("result"));
    }
}
