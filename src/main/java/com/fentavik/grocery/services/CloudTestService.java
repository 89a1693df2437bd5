/*
 * Runs cloud round-trip tests on accounts provided by a test backend. Each backend call is a
 * CloudTestAccountTask that names a remote method and carries an MD5 passcode from settings. It
 * runs in the background through the app's CloudSync, and its JSON reply is read through
 * GetTestAccountTaskResult and TestAccount. downloadBackupFromAccount is the main path: it
 * restores an account's backup locally, detaches the restored cloud accounts, checks health,
 * pushes the data as a new cloud account, then signs in again to pull it back. It compares the two
 * copies and the record counts and reports status, details and timings to the backend. Download,
 * restore and health failures are reported as ERROR and then thrown.
 */
package com.fentavik.grocery.services;

import android.text.TextUtils;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.entities.AisleEntity;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.SecurityUtils;
import com.fentavik.lib.Timing;
import com.fentavik.sync.BackupService;
import com.fentavik.sync.CloudSync;
import com.fentavik.sync.tasks.AbsCloudTask;
import com.fentavik.sync.tasks.AbsRunnableWithPromise;
import com.fentavik.sync.tasks.CloudCreateAccountTask;
import com.fentavik.sync.tasks.CloudSigninToAccountTask;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;
import com.renvatro.main.SweetBackup;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloudTestService extends MightyORMService {
  public CloudTestService(RenvaTro orm) {
    super(orm);
  }

  /**
   * The plain value is sent when signing in again. The other value is written to the created
   * account's password field before its first sync.
   */
  final String PASSWORD_TESTO = "test"+"o";
  final String PASSWORD_TESTO_MD5 = "699c977be98c0fea8e13b1c38cb2826d";

  /**
   * Calls the backend method get_test_account; the reply's account object is read through
   * account().
   */
  public Promise<GetTestAccountTaskResult> requestTestAccount() {
    AbsCloudTask<GetTestAccountTaskResult> task = new CloudTestService.CloudTestAccountTask<GetTestAccountTaskResult>(orm(), "get_test_account", GetTestAccountTaskResult.class);
    Promise<GetTestAccountTaskResult> result = inBackground(task);
    return result;
  }
  
  public Promise<AbsCloudTask.CloudTaskResult> updateTestAccount(long backendId, Map<String, String> changes) {
    AbsCloudTask<AbsCloudTask.CloudTaskResult> task = new CloudTestService.CloudTestAccountTask<AbsCloudTask.CloudTaskResult>(orm(), "update_test_account", AbsCloudTask.CloudTaskResult.class);
    // account_id names the backend test record; each entry in changes is then added as its own
    // request parameter.
    task.request().putParam("account_id", backendId);
    
    // send changed test fields to cloud
    for( Map.Entry<String, String> pair : changes.entrySet() ) {
      task.request().putParam(pair.getKey(), pair.getValue());
    }
    
    Promise<AbsCloudTask.CloudTaskResult> result = inBackground(task);
    return result;
  }
  
  /**
   * Wraps a single field change in a one-entry map for the map-based overload.
   */
  public Promise<AbsCloudTask.CloudTaskResult> updateTestAccount(long backendId, String param, String value) {
    Map<String, String> changes = new HashMap<String, String>();
    changes.put(param, value);
    return updateTestAccount(backendId, changes);
  }

  /**
   * Keys the query by the account's uid rather than the backend id; the number is read with
   * count().
   */
  public Promise<GetTestAccountTaskResult> getCloudRecordCount(AccountEntity account) {
    AbsCloudTask<GetTestAccountTaskResult> task = new CloudTestService.CloudTestAccountTask<CloudTestService.GetTestAccountTaskResult>(orm(), "get_record_count", CloudTestService.GetTestAccountTaskResult.class);
    task.request().putParam("account_uid", account.uid().get());
    
    Promise<GetTestAccountTaskResult> result = inBackground(task);
    return result;
  }

  /**
   * Same task shape as getCloudRecordCount, calling downgrade_account for the account's uid.
   */
  public Promise<GetTestAccountTaskResult> downgradeAccount(AccountEntity account) {
    AbsCloudTask<GetTestAccountTaskResult> task = new CloudTestService.CloudTestAccountTask<CloudTestService.GetTestAccountTaskResult>(orm(), "downgrade_account", CloudTestService.GetTestAccountTaskResult.class);
    task.request().putParam("account_uid", account.uid().get());
    
    Promise<GetTestAccountTaskResult> result = inBackground(task);
    return result;
  }

  /**
   * Throws when the backend reports no success. The account JSON is logged before the backup test
   * starts.
   */
  public void downloadBackupFromFirstTestAccount() {
    final Promise<GetTestAccountTaskResult> result = requestTestAccount();
    if( !result.get().isSuccess() ) throw new RuntimeException("Could not receive test account.");
    
    MightyLog.i("Test account:\n" + result.get().json);

    CloudTestService.TestAccount account = result.get().account();
    
    downloadBackupFromAccount(account);
  }

  /**
   * @param acc
   * @return true if no errors found during sync (errors are reported to server).
   */
  public boolean downloadBackupFromAccount(CloudTestService.TestAccount acc) {
    // Stays true when the account has no backup and becomes false only on a content or
    // record-count difference. The download, restore and health failures throw instead of
    // returning false.
    boolean isEqual = true;
    MightyLog.i("------ TEST USER ACCOUNT: " + acc.getAccountLogin() + " ---------");
    final String accountUID = acc.getAccountUID();
    final String accountLogin = acc.getAccountLogin();
    final long accountIdOnCloud = acc.getAccountId();
    // Started before the TESTING status is sent; its value is reported as timing_total only on the
    // path where a backup exists.
    Timing timingTotal = new Timing();
      // test status here
      updateTestAccount(accountIdOnCloud, TEST_STATUS, "TESTING").awaitSafe();

      final BackupService backupService = new BackupService(orm());
      
      // A missing backup is reported as NOBACKUP and the method returns true, so that account
      // counts as passed.
      final Promise<Boolean> existsTask = backupService.s3().isS3BackupAvailable(accountUID);
      if( ! existsTask.get() ) { // there is no backup for this account yet
        isEqual = true;
        String msg = "Backup does not exist for this account";
        updateTestAccount(accountIdOnCloud, TEST_DETAILS, msg).awaitSafe();
        updateTestAccount(accountIdOnCloud, TEST_STATUS, "NOBACKUP").awaitSafe();
      } else {
        // The same name is passed to restoreBackup, so both calls refer to one file. For example,
        // backend id 42 and login demo give testDownloadOf-42-demo.zip.
        String fileName = String.format("testDownloadOf-%s-%s.zip", accountIdOnCloud, accountLogin);
        final Promise<SweetBackup.BackupSet> zipTask = backupService.downloadBackupFromS3(accountUID, fileName);
        final SweetBackup.BackupSet zipFile = zipTask.get();
        // The failure is written to the backend before the exception, so the test record shows
        // ERROR instead of TESTING.
        if( zipFile == null ) {
          String msg = "Could not download backup for: "+accountLogin;
          updateTestAccount(accountIdOnCloud, TEST_DETAILS, msg).awaitSafe();
          updateTestAccount(accountIdOnCloud, TEST_STATUS, "ERROR").awaitSafe();
          throw new RuntimeException(msg);
        }
        
        Timing timingRestore = new Timing();
        final Promise<Boolean> restoreTask = backupService.restoreBackup(fileName);
        if( ! restoreTask.get() ) {
          String msg = "Could not restore backup for: "+accountLogin;
          updateTestAccount(accountIdOnCloud, TEST_DETAILS, msg).awaitSafe();
          updateTestAccount(accountIdOnCloud, TEST_STATUS, "ERROR").awaitSafe();
          throw new RuntimeException(msg);
        } 
        
        updateTestAccount(accountIdOnCloud, "timing_restore_backup", timingRestore.toStringSec());

        // disconnect all non-local accounts restored from the backup
        orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Disconnect accounts") { 
          public void run() {
            final EntityList<AccountEntity> accounts = (EntityList<AccountEntity>) orm().select(AccountEntity.class).get();
            accounts.forEach(new EntityList.ForEach<AccountEntity>() { @Override
            public void foreach(AccountEntity e) {
              // Local accounts are kept. Every other restored account is made inactive, loses auto
              // backup and is disconnected. It is then renamed from its login and role: an owner
              // with login demo becomes "Disconnected from demo(Owner)".
              if( ! e.status().isLocal() ) { // disconnect only cloud or backup accounts
                e.isActive().set(false);
                e.isAutoBackup().set(false);

                // Login and owner flag are read from the original entity first, and the new name
                // is written to the entity that disconnectAccount returns.
                final String login = e.login().get();
                final boolean isOwner = e.isOwner().getBool();
                final AccountEntity acc = (AccountEntity) orm().accountService().disconnectAccount(e).get();
                acc.name().set("Disconnected from "+login+"("+(isOwner?"Owner":"Guest")+")");
                acc.email().set("testbackups@example.com");
              }
            }});
          }
        }).awaitSafe();

        final AccountHealth health = new AccountHealth(orm());
        final boolean isHealthOk = health.diagnoseAll().get();
        if( ! isHealthOk ) {
          String msg = "Account health is not OK after restore.";
          // Uses the literal that TEST_DETAILS also holds.
          updateTestAccount(accountIdOnCloud, "test_details", msg).awaitSafe();
          updateTestAccount(accountIdOnCloud, TEST_STATUS, "ERROR").awaitSafe();
          throw new RuntimeException(msg);
        }

        final long aisleCount = orm().countOf(AisleEntity.class).get();
        // Throws without a status update, so the backend record keeps the TESTING status set at
        // the start.
        if( aisleCount >= 1000 ) {
          throw new RuntimeException("This account has more than 1000 aisles: "+aisleCount);
        }

        // This count includes the restored accounts that were just disconnected.
        updateTestAccount(accountIdOnCloud, "account_count", String.valueOf(orm().countOf(AccountEntity.class).get()));

        // The current account's total record count is the baseline later compared with the count
        // the cloud reports.
        AccountEntity account = (AccountEntity) orm().selectOne(AccountEntity.class, orm().accountId()).get();
        long localRecordCount = account.getTotalRecordCount(); 
        updateTestAccount(accountIdOnCloud, "record_count", String.valueOf(localRecordCount));
        
        // do upload to cloud to see if upload works OK
        Timing timingPush = new Timing();

        // The created cloud account gets the test address instead of the restored one.
        account.email().set("testbackups@example.com");
        // commit internal transaction before creating real cloud transaction
        orm().commitUITransaction();
        
        // The account returned by createAccount replaces the local reference; the password is then
        // set on it and committed before the first sync.
        account = ((CloudCreateAccountTask.CloudCreateAccountTaskResult) sync().createAccount(account).get()).account;
        account.password().set(PASSWORD_TESTO_MD5);
        orm().commitUITransaction();
        
        sync().syncAccountNow(account).awaitSafe();
        
        // keep pushed account, then disconnect it and sign in again
        // to simulate new device signin
        final AccountEntity originalAccount = account;

        // Login is captured before disconnecting so the same account can be signed into again.
        final String login = account.login().get();
        
        updateTestAccount(accountIdOnCloud, "timing_push", timingPush.toStringSec());
        
        Timing timingPull = new Timing();
        
        // Disconnecting and signing in again makes a second local copy, pulled from the cloud; its
        // name gets " pulled" so the two copies differ in the UI.
        sync().disconnectAccount(originalAccount).awaitSafe();
        
        final CloudSigninToAccountTask.CloudSigninToAccountTaskResult result = (CloudSigninToAccountTask.CloudSigninToAccountTaskResult) sync().signinToAccount(login, PASSWORD_TESTO).get();
        final AccountEntity pulledAccount = result.account();
        pulledAccount.name().set(pulledAccount.name().get()+" pulled");
        sync().syncAccountNow(pulledAccount).awaitSafe();
        
        updateTestAccount(accountIdOnCloud, "timing_pull", timingPull.toStringSec()).awaitSafe();
        
        // compare with test account # 1
        // records count
        // all content at the same time
        Timing timingCompare = new Timing();
        String testStatus = "OK";
        List<String> testDetails = new ArrayList<String>();
        
        final AccountCompareService service = new AccountCompareService(orm());
        // Compares the pushed account, now disconnected, with the pulled one; a difference sets
        // DIFF and adds the compare text to the details.
        final AccountCompareService.AccountCompareResult compareResult = service.compareAccountsIncremental(originalAccount, pulledAccount).get();
        if( ! compareResult.isEqual() ) {
          MightyLog.i("Account compare: NOT equal!\n"+compareResult);
          testStatus = "DIFF";
          testDetails.add(compareResult.toString());
          isEqual = false;
        } else {
          MightyLog.i("Account compare: EQUAL!");
        }
        
        final GetTestAccountTaskResult cloudResult = getCloudRecordCount(pulledAccount).get();
        long cloudRecordCount = cloudResult.count();
        // The local baseline from before the push must equal what the cloud counts for the pulled
        // account's uid; for example, 1200 local and 1180 on the cloud gives DIFF.
        if( localRecordCount != cloudRecordCount ) {
          testStatus = "DIFF";
          testDetails.add(String.format("Record count is different in app %d vs %d on cloud", localRecordCount, cloudRecordCount));
          isEqual = false;
        }
        
        // store results back to cloud -- positive or negative -- anyway
        updateTestAccount(accountIdOnCloud, "timing_compare", timingCompare.toStringSec());
        updateTestAccount(accountIdOnCloud, TEST_STATUS, testStatus);
        // testDetails is never null here, so details are always sent; with no differences the
        // joined text is empty.
        if( testDetails != null ) updateTestAccount(accountIdOnCloud, TEST_DETAILS, TextUtils.join("\n", testDetails));
            
        if( isEqual ) {
          // The pulled cloud account is deleted only when every check passed; after a DIFF it
          // stays on the cloud.
          sync().deleteAccount(pulledAccount, false).awaitSafe();
        }
      
        updateTestAccount(accountIdOnCloud, "timing_total", timingTotal.toStringSec());
        // Runs last, after all reports, on the path where a backup existed.
        orm().clearUndo().awaitSafe();
      }
    return isEqual;
  }

  static final String TEST_STATUS = "test_status";
  static final String TEST_DETAILS = "test_details";
  
  /**
   * Both helpers go through the app's CloudSync instance, not through this service's ORM.
   */
  private CloudSync sync() {
    return TaltaLioApp.app().sync();
  }
  
  private <T> Promise<T> inBackground(AbsRunnableWithPromise<T> task) {
    return TaltaLioApp.app().sync().inBackground(task);
  }
  
  /**
   * Each test request carries passcode, the MD5 of a settings value read when the task is built,
   * with an empty default.
   */
  public static class CloudTestAccountTask<T extends AbsCloudTask.CloudTaskResult> extends AbsCloudTask<T> {
    public CloudTestAccountTask(MightyORM orm, String methodName, Class<? extends AbsCloudTask.CloudTaskResult> cls) {
      super(orm, methodName, cls);
      
      String passcode = SettingsWrapper.getSettingString("passLJKJDFwesdfcode", "");
      request().putParam("passcode", SecurityUtils.md5(passcode));
    }
  }

  public static class GetTestAccountTaskResult extends AbsCloudTask.CloudTaskResult {

    /**
     * Wraps the reply's account object, which is null when the key is missing.
     */
    public TestAccount account() {
      return new TestAccount(json.optJSONObject("account"));
    }

    /**
     * A missing accounts array yields an empty list instead of null.
     */
    public List<TestAccount> accounts() {
      List<TestAccount> result = new ArrayList<TestAccount>();
      JSONArray accounts = json.optJSONArray("accounts");
      if( accounts != null ) {
        for( int i = 0; i < accounts.length(); i++ ) result.add( new TestAccount(accounts.optJSONObject(i)) );
      }
      return result;
    }

    /**
     * Returns 0 when count is absent or not numeric.
     */
    public long count() {
      return json.optLong("count");
    }
  }
  
  /**
   * Read-only view over one account object from the test backend, read with opt getters, so
   * missing keys yield 0 or an empty string.
   */
  public static class TestAccount {
    private JSONObject mObj;
    
    public TestAccount(JSONObject obj) {
      mObj = obj;
    }
    
    public JSONObject account() { return mObj; }

    public long getAccountId() {
      return account().optLong("_id");
    }
    
    public String getAccountLogin() {
      return account().optString("login");
    }

    public String getAccountUID() {
      return account().optString("uid");
    }

    /**
     * An explicit JSON null maps to an empty string, rather than the text that optString would
     * give for it.
     */
    public String getTestStatus() {
      return (account().isNull("test_status") ? "" : account().optString("test_status"));
    }

    public String getTimingTotal() {
      return (account().optString("timing_total"));
    }

    public String getRecordCount() {
      return account().optString("record_count");
    }
  }
}
