/*
 * Drives the app through its screens and checks the database underneath. Accounts are created,
 * made current, renamed, wiped and deleted. Backups are created, shared, restored and deleted from
 * Settings, the daily backup fires from the main looper's repeating tasks, and the backup agent is
 * driven as Android's backup and restore would drive it. Many app steps finish on other threads,
 * so the tests poll with waitUntil before they assert. The agent's static restore flags live
 * beyond one test, so @After resets them.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.SettingsSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupDataOutput;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.fentavik.grocery.activities.AccountEditActivity;
import com.fentavik.grocery.activities.AccountsActivity;
import com.fentavik.grocery.activities.more.SettingsActivity;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.lib.GenericUtils;
import com.taltalio.lib.SettingsNew;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Local accounts (Settings, Accounts, the account editor) and backups (Settings' Backups, the daily one, the backup agent). */
@RunWith(RobolectricTestRunner.class)
public class AccountsBackupsTest extends AppHarness {
    @After
    public void forgetTheBackupAgentsRestore() {
        // Flags of the process, which Android would start afresh: the next test's database, opening as its Application
        // starts (before any test code runs), would act on them.
        TaltaLioBackupAgentData.isBackupAgentAttemptedRestore = false;
        // This flag is also set inside the agent test, so it is reset here too in case that test
        // fails before it clears it.
        TaltaLioBackupAgentData.isAllowBackupAgentRestore = false;
    }

    @Test
    public void aSecondLocalAccountIsCreatedMadeCurrentRenamedAndDeleted() {
        Activity list = startWithLocalAccount();
        // the hidden debug switch of the item lookup, the only way a single local account offers another one
        click(list, R.id.ButtonAddTop);
        type(list, R.id.EditItemLookup, "D!on");
        // Opened after the lookup text is typed, so that the Accounts screen starts with the
        // switch already on.
        AccountsActivity accounts = openFromSettings(list, "Accounts");

        tapOverflow(accounts, "Debug: Create local account");
        // The overflow entry starts the editor, which already holds a default name.
        AccountEditActivity edit = followNextStarted();
        assertEquals("My account", text(edit, R.id.EditName));
        tapField(edit, R.id.EditName);
        typeAndOk("Second");
        assertEquals("Second", text(edit, R.id.EditName));
        pressBack(edit);
        assertEquals(Arrays.asList("My account", "Second"), rowNames(accounts));

        // The row's checkbox makes that account the current one, and orm().account() then reads
        // that account.
        tapInRow(accounts, "Second", R.id.ImageButtonCheckbox);
        assertEquals("Second", orm().account().name().get());
        // the new account has its own lists
        assertEquals(1L, (long) orm().countOf(ListEntity.class).where("name = ? AND account_id = ?", "Groceries", orm().account().getId()).get());

        tapRow(accounts, "Second");
        AccountEditActivity second = followNextStarted();
        tapOverflow(second, "Delete local account");
        answer(AlertDialog.BUTTON_POSITIVE);
        // Deletion finishes off the main thread, so each effect is polled for: the row count, the
        // editor closing, the current account falling back, and the list refreshing.
        assertTrue(waitUntil(() -> orm().countOf(AccountEntity.class).get() == 1));
        assertTrue(waitUntil(second::isFinishing));
        assertEquals("My account", orm().account().name().get());
        assertTrue(waitUntil(() -> rowNames(accounts).equals(Arrays.asList("My account"))));
    }

    /** The backup files in the app's backup folder on external storage. */
    static List<String> backupFiles() {
        String[] names = new File(orm().backupService().fileManager().getBackupFolderPath()).list();
        // File.list returns null when the folder does not exist yet, which here counts as no
        // backups.
        return names == null ? Collections.emptyList() : Arrays.asList(names);
    }

    static boolean hasItem(String name) {
        return orm().countOf(ItemEntity.class).where("name = ?", name).get() > 0;
    }

    static boolean isChecked(String name) {
        // get(0) throws if no item has that name, and with duplicates only the first one is
        // checked.
        return orm().select(ItemEntity.class).where("name = ?", name).get().get(0).isChecked().getBool();
    }

    /** Settings' Backups row, then an entry of its popup. */
    static void backups(SettingsActivity settings, String entry) {
        tapRow(settings, "Backups");
        choose(entry);
    }

    @Test
    public void aBackupIsCreatedListedSharedRestoredAndDeleted() {
        Activity list = startWithLocalAccount();
        addByLookup(list, "Milk");
        SettingsActivity settings = openSettings(list);

        backups(settings, "Create backup");
        // Polled, because the confirmation dialog appears only after the backup is written in the
        // background.
        assertTrue(waitUntil(() -> showing() != null && "Backup created. The last 5 backups are kept.".equals(message(showing()))));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, backupFiles().size());
        // The name is the prefix, eight digits, a dash, six digits, and .zip.
        assertTrue(backupFiles().get(0).matches("mg-backup-\\d{8}-\\d{6}\\.zip"));

        // data changed after the backup
        tapDrawer(settings, "Groceries");
        // The drawer entry starts a fresh list activity, which replaces the earlier one for the
        // later steps.
        list = followNextStarted();
        addByLookup(list, "Bread");
        tapInRow(list, "Milk", R.id.ImageButtonCheckbox);
        assertTrue(isChecked("Milk"));
        settings = openSettings(list);

        backups(settings, "Share backup");
        // The popup lists backups newest first, and the first entry's label begins with "Last
        // backup" and a line break.
        String listed = popupItems().get(0);
        assertTrue(listed, listed.startsWith("Last backup\n"));
        choose(listed);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The share sheet is a chooser intent, and the actual ACTION_SEND intent travels inside it
        // as EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The stream URI ends in the file's name, which ties the share to the one backup on disk.
        assertEquals(backupFiles().get(0), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        backups(settings, "Restore backup");
        choose(popupItems().get(0));
        answer(AlertDialog.BUTTON_POSITIVE); // "Restore this backup? Your current data will be replaced."
        assertTrue(waitUntil(() -> showing() != null && "The backup was restored.".equals(message(showing()))));
        answer(AlertDialog.BUTTON_POSITIVE);
        // The restore brings back the state at backup time: Milk unchecked again, and Bread, added
        // later, gone.
        assertFalse(isChecked("Milk"));
        assertFalse(hasItem("Bread"));

        backups(settings, "Restore backup");
        // "Delete all" sits in the same popup as the backups, and confirming it empties the
        // folder.
        choose("Delete all");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, backupFiles().size());
    }

    @Test
    public void theDailyAutomaticBackupIsMadeOnceADay() {
        startWithLocalAccount();
        assertEquals("none at install", 0, backupFiles().size());
        // a day and an hour since the last automatic backup
        SettingsNew.lastEmergencyBackupTimestamp().set(System.currentTimeMillis() - 25 * 3600 * 1000L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61)); // the app's repeating tasks run every minute
        assertTrue(waitUntil(() -> backupFiles().size() == 1));

        // A second minute passes with the timestamp now recent, so the file count must stay at
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        idle(1000);
        assertEquals("not again the same day", 1, backupFiles().size());
    }

    /** The text of every entry of a backup zip. */
    static String unzip(byte[] zip) throws java.io.IOException {
        // Joins every entry's text, so one contains() check covers the whole archive whichever
        // entry holds the data.
        StringBuilder text = new StringBuilder();
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            while (in.getNextEntry() != null)
                text.append(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    /** The state file Android passes the agent (left open: closing one needs java.io opened to Robolectric). */
    static ParcelFileDescriptor state(File file) throws java.io.IOException {
        // MODE_CREATE makes the file on first use, and every later call reopens the same state
        // file.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    @Test
    @Config(shadows = ShadowFileBackupHelperBase.class)
    public void theBackupAgentHandsItsFileToAndroidAndTakesItBack() throws Exception {
        Activity list = startWithLocalAccount();
        addByLookup(list, "Milk");
        File agentFile = new File(orm().backupService().fileManager().getBackupAgentPathFileName());
        File stateFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup-state");
        // Passed to onRestore as the version of the app that made the data.
        int versionCode = GenericUtils.getManifestVersionCode();

        // Android's backup pass: the agent makes its file, hands it over, and removes it
        TaltaLioBackupAgent agent = Robolectric.buildBackupAgent(TaltaLioBackupAgent.class).create().get();
        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // No old state is passed, as on a first backup.
        agent.onBackup(null, out, state(stateFile));
        List<BackupDataEntity> entities = shadowOf(out).getEntities();
        assertEquals(1, entities.size());
        // The single entity's key is "files:backup.zip", and its data is the zip itself.
        assertEquals("files:backup.zip", entities.get(0).key());
        assertTrue(unzip(entities.get(0).data()).contains("Milk"));
        // The agent's working file is gone once the data has been handed over.
        assertFalse(agentFile.exists());
        assertTrue(SettingsNew.lastBackupAgentBackupTimestamp().hasValue());

        // Android's restore: outside the app's controlled restore it is only noted
        addByLookup(list, "Bread");
        // Rebuilt from the key and bytes the backup produced, so the restore gets exactly what was
        // saved.
        BackupDataEntity saved = BackupDataEntity.create(entities.get(0).key(), entities.get(0).data());
        agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(saved).build(), versionCode, state(stateFile));
        // Without permission the attempt is only flagged and nothing is written to disk.
        assertTrue(TaltaLioBackupAgentData.isBackupAgentAttemptedRestore);
        assertFalse(agentFile.exists());

        // within it (AndroidBackupManager.forceRestoreBackup opens that window) the file comes back, and the app
        // restores its data from it
        TaltaLioBackupAgentData.isAllowBackupAgentRestore = true;
        agent.onRestore(BackupDataInputBuilder.newBuilder().addEntity(saved).build(), versionCode, state(stateFile));
        // Closed at once, so no later call in this test counts as allowed.
        TaltaLioBackupAgentData.isAllowBackupAgentRestore = false;
        // The file comes back byte for byte, before the app applies it.
        assertArrayEquals(saved.data(), java.nio.file.Files.readAllBytes(agentFile.toPath()));
        // Applying the file replaces the data, so Bread, added after the backup, is gone, and the
        // file is removed afterwards.
        orm().backupService().restoreFromBackupAgent().get();
        assertTrue(hasItem("Milk"));
        assertFalse(hasItem("Bread"));
        assertFalse(agentFile.exists());
    }

    @Test
    public void wipingOutALocalAccountLeavesItsEssentialsOnly() {
        AccountsActivity accounts = openFromSettings(startWithLocalAccount(), "Accounts");
        // A new local account starts with 12 products.
        assertEquals(12, orm().countOf(ProductEntity.class).get().intValue());
        long listsBefore = orm().countOf(ListEntity.class).get();

        tapRow(accounts, "My account");
        AccountEditActivity edit = followNextStarted();
        tapOverflow(edit, "Wipe out local data");
        answer(AlertDialog.BUTTON_POSITIVE);
        // The wipe runs in the background, so this polls until no products remain. Lists, the
        // Groceries list and the single account all survive.
        assertTrue(waitUntil(() -> orm().countOf(ProductEntity.class).get() == 0));
        assertEquals(listsBefore, (long) orm().countOf(ListEntity.class).get());
        assertEquals(1L, (long) orm().countOf(ListEntity.class).where("name = ?", "Groceries").get());
        assertEquals(1L, (long) orm().countOf(AccountEntity.class).get());
    }
}
