/*
 * Robolectric tests of cloud accounts: sign-up, sign-in, sync, account status, deletion from the
 * cloud, sign-out, password restore and the app parameters. Each test uses a fresh address from
 * uniqueEmail, so accounts on the shared StandIns.sync() server do not collide. A test drives the
 * app through the step classes and checks both sides: the device's database through orm() and the
 * server's records through StandIns.sync(). Tests that need a second device call OtherDevice.run,
 * which runs a step in another JVM against the same server.
 */
package com.fentavik.grocery;

import static com.fentavik.grocery.AppHarness.*;
import static com.fentavik.grocery.CloudSteps.*;
import static com.fentavik.grocery.ShoppingSteps.*;
import static com.fentavik.grocery.SettingsSteps.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.fentavik.grocery.activities.AccountEditActivity;
import com.fentavik.grocery.activities.HomeActivity;
import com.fentavik.grocery.activities.HomeWelcomeController;
import com.fentavik.grocery.activities.ShoppingListActivity;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.taltalio.lib.AppParamsTaltaLio;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import servers.StandIns;

/** Cloud accounts and sync through the sync server's stand-in (stubs/servers/SyncServer). */
@RunWith(RobolectricTestRunner.class)
public class CloudTest extends AppHarness {
    @Test
    public void signUpCreatesACloudAccountAndSignInOnAnotherDeviceBringsItsLists() {
        String email = uniqueEmail("ann");
        Activity list = signUp(email, "secret1");

        // A successful sign-up opens the current shopping list.
        assertTrue(list instanceof ShoppingListActivity);
        AccountEntity account = orm().account();
        assertTrue(account.status().isOnline());
        assertEquals(email, account.email().get());
        assertTrue(StandIns.sync().hasAccount(email));
        ListEntity groceries = orm().selectOne(ListEntity.class, orm().currentListId()).get();
        // Upload runs after sign-up returns, so the test waits until the server holds as many list
        // rows for this account as the device holds lists.
        assertTrue("the lists went up", waitUntil(() -> StandIns.sync().rows(email, "lists").size() == orm().countOf(ListEntity.class).get()));
        idle(300);
        // A null here shows the sign-up started only the one screen already taken, even after the
        // extra idle.
        assertNull("the list opens once, after the account is saved and synced", peekNextStarted());

        // The other device receives the login, the list's uid and name, and this device's list
        // count as system properties, and its step checks them after signing in.
        OtherDevice.run("signInBringsTheLists", "cloud.login=" + email, "cloud.password=secret1",
                "cloud.list.uid=" + groceries.uid().get(), "cloud.list.name=Groceries",
                "cloud.list.count=" + orm().countOf(ListEntity.class).get());
    }

    @Test
    public void syncNowBringsAnItemAddedAndOneDeletedOnTheOtherDevice() {
        String email = uniqueEmail("bob");
        Activity list = signUp(email, "secret1");
        addByLookup(list, "Milk");
        addByLookup(list, "Eggs");
        // Both items must be on the server before the other device signs in, so that its step
        // finds them there.
        assertTrue("the items went up", waitUntil(() -> serverItems(email).containsAll(Arrays.asList("Milk", "Eggs"))));

        OtherDevice.run("signInAddBreadDeleteMilkAndSync", "cloud.login=" + email, "cloud.password=secret1");
        // After the other device's step the server holds Eggs and then Bread: Milk was deleted and
        // Bread was added.
        assertEquals(Arrays.asList("Eggs", "Bread"), serverItems(email));

        tapOverflow(list, "Sync now");
        // Sync now must pull both changes. The wait ends only when Bread's row shows and Milk's
        // row is gone.
        assertTrue(waitUntil(() -> row(list, "Bread") != null && row(list, "Milk") == null));
        assertNotNull(row(list, "Eggs"));
        // countItems reads the database, so Milk was deleted there too, not only from the screen.
        assertEquals(0, countItems("Milk"));
    }

    @Test
    public void theAccountScreenAsksTheCloudForTheStatusAndShowsTheAccountWasDeleted() {
        String email = uniqueEmail("dan");
        Activity list = signUp(email, "secret1");
        // The account is removed only on the server. The device still holds it as online.
        StandIns.sync().deleteAccount(email); // as its owner did on another device

        AccountEditActivity edit = openAccount(list, email);

        // Opening the account screen must make the app ask the server, show the deleted-account
        // instructions and set the account's status to error.
        assertTrue(waitUntil(() -> edit.getString(R.string.msg_account_instuctions_deleted).equals(text(edit, R.id.InstructionsText))));
        assertTrue(orm().account().status().isError());
    }

    @Test
    public void deleteFromTheCloudKeepsTheListsOnThisDevice() {
        String email = uniqueEmail("eve");
        Activity list = signUp(email, "secret1");
        addByLookup(list, "Milk");
        AccountEditActivity edit = openAccount(list, email);

        tapOverflow(edit, "Delete from the cloud");
        // The positive button confirms the deletion.
        answer(AlertDialog.BUTTON_POSITIVE);

        assertTrue(waitUntil(() -> !StandIns.sync().hasAccount(email)));
        // After deletion the account stays on the device as a local one, and its items stay with
        // it.
        assertTrue(waitUntil(() -> orm().account().status().isLocal()));
        assertEquals(1, countItems("Milk"));
        assertTrue(waitUntil(() -> edit.getString(R.string.msg_account_instuctions_local).equals(text(edit, R.id.InstructionsText))));
    }

    @Test
    public void signOutRemovesTheAccountFromThisDeviceAndThePasswordCanBeRestored() {
        String email = uniqueEmail("fay");
        Activity list = signUp(email, "secret1");
        // The sign-up counted as one sign-in on the server. Signing out must bring that count back
        // to 0.
        assertEquals(1, StandIns.sync().signIns(email));
        AccountEditActivity edit = openAccount(list, email);

        tapOverflow(edit, "Sign out");
        answer(AlertDialog.BUTTON_NEGATIVE); // no: sign out, do not keep it as a local account
        // The second dialog confirms the sign-out.
        answer(AlertDialog.BUTTON_POSITIVE);

        assertTrue(waitUntil(() -> orm().countOf(AccountEntity.class).get() == 0));
        assertEquals(0, StandIns.sync().signIns(email));
        // With no account left the app starts Home, whose delegate must become the welcome
        // controller.
        HomeActivity home = followNextStarted();
        assertTrue(waitUntil(() -> home.delegate() instanceof HomeWelcomeController));

        click(home, R.id.SignIn);
        click(home, R.id.ForgotPassword);
        typeAndOk(email);
        assertMessageShows(home.getString(R.string.msg_restore_password_successful));
        // The newest outbox entry has the restore address as its first element.
        assertEquals(email, StandIns.sync().outbox().get(StandIns.sync().outbox().size() - 1)[0]);
    }

    /** Settings > Accounts > the account's row: its account screen. */
    static AccountEditActivity openAccount(Activity list, String name) {
        tapRow(openFromSettings(list, "Accounts"), name);
        return followNextStarted();
    }

    /**
     * Lists the names of the account's item rows on the server, in the order rows returns them.
     * optString gives "" for a row that has no name.
     */
    static List<String> serverItems(String email) {
        List<String> names = new ArrayList<>();
        for (JSONObject item : StandIns.sync().rows(email, "items"))
            names.add(item.optString("name"));
        return names;
    }

    @Test
    public void appParamsRefreshReadsTheServersCsv() {
        // The servers start before the app, so the parameter set next is already there when the
        // app reads its parameters.
        StandIns.start();
        // nanoTime makes the URL unique to this run, so the wait below passes only once the app
        // has read this test's value.
        String tutorial = StandIns.syncApiUrl() + "help/tutorial-" + System.nanoTime();
        StandIns.sync().setAppParam("tutorial_read_url", tutorial);

        HomeActivity home = startApp();

        assertTrue(waitUntil(() -> tutorial.equals(AppParamsTaltaLio.tutorialReadUrl())));
        click(home, R.id.Tutorial);
        // The Tutorial button must ask Android to view that URL.
        Intent opened = peekNextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(tutorial, opened.getDataString());
    }

    @Test
    public void signInWithCredentialsTheCloudDoesNotKnowShowsItsAnswerAndStaysOnTheWelcomePage() {
        // An address that no account uses, with a wrong password.
        HomeActivity home = signIn(uniqueEmail("nobody"), "wrong");

        assertMessageShows("Wrong login or password.");
        assertTrue(home.delegate() instanceof HomeWelcomeController);
        assertEquals(0, orm().countOf(AccountEntity.class).get().intValue());
        // No new screen and no saved account: the failed sign-in left the app on the welcome page.
        assertNull(peekNextStarted());
    }
}
