/*
 * Lists the user's accounts by loading AccountEntity records through the shared listing provider,
 * and after the queries finish returns home if the ORM reports it is not ready. Its overflow menu
 * offers cloud creation when the only account is local, or local creation otherwise, plus sign-in,
 * password restore and, in debug builds, debug entries. Checking a row makes that account current
 * and clears the other activities. Deleting goes through DeleteAccountUI instead of a list
 * removal, and the context menu never offers Delete. The content controller is rebuilt after a
 * listing update when the theme no longer matches.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.taltalio.lib.TaltaLioMenu;
import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.db.AdapterProvider;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.services.DebugServiceUI;
import com.fentavik.grocery.ui.DesignThemeManager;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;
import com.fentavik.sync.ui.AccountUI;
import com.fentavik.sync.ui.DeleteAccountUI;
import com.renvatro.main.Entity;

public class AccountsActivity extends AbsListingEntityActivity<AccountEntity> 
{
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected AdapterProvider onCreateAdapterProvider()
    {
        return new AccountsAdapterProvider();
    }

    class AccountsAdapterProvider extends BaseAdapterProvider
    {
        public Class<? extends Entity> getEntityClass() { return AccountEntity.class; }
        
        @Override
        protected void onFinishedQueries()
        {
            super.onFinishedQueries();
            // Runs after the base provider's own finish handling; requestIsReadyToGo resolves a
            // Boolean, and false sends the user to the home screen.
            orm().requestIsReadyToGo().then(new Promise.PromisedRunnable<Boolean>() { public void run()
            {
                if (!promise().get()) TaltaLioApp.transitionFrom(AccountsActivity.this.activity()).toHome();
            }});
        }
    }
    
    @Override
    protected ContentController.ContentViewLayoutProvider getLayoutProvider()
    {
        return new ContentController.ContentViewLayoutProvider() { public int getFragmentLayoutResId() { return R.layout.listing_accounts_fragment; } };
    }

    @Override
    protected OverflowMenuController getOverflowMenuProvider()
    {
        return new AccountsOverflowMenuController(activity(), orm());
    }
    
    class AccountsOverflowMenuController extends OverflowMenuController
    {
        public AccountsOverflowMenuController(Activity activity, MightyORM orm)
        {
            super(activity, orm);
        }

        @Override
        protected void onPrepareOverflowMenu(TaltaLioMenu menu)
        {
            final AccountUI partial = new AccountUI(activity());

            // Nothing, not even the debug entries, is added while no account is loaded.
            if (AccountsActivity.this.entityList().size() > 0)
            {
                final AccountEntity account = AccountsActivity.this.entityList().get(0).as(AccountEntity.class);

                // One account with local status gets cloud creation for it and sign-in with that
                // account; two accounts get local creation and sign-in with null.
                final boolean isOneLocalAccount = AccountsActivity.this.entityList().size() == 1 && account.status().isLocal(); 
                if (isOneLocalAccount) menu.add(R.string.title_create_account_on_cloud).icon(R.attr.accountActionCreateOnCloud).action(new Runnable() { public void run() { partial.createAccountOnCloud(account); }});
                else                   menu.add(R.string.command_create_account_)     .icon(R.attr.accountActionCreateLocal).action(new Runnable() { public void run() { partial.createLocalAccount(); }});
                
                menu.add(R.string.command_log_into_account_).icon(R.attr.accountActionSignIn).action(new Runnable() { 
                    public void run() { partial.signInToAccount(isOneLocalAccount ? account : null); } });
                
                menu.add(R.string.title_restore_password).icon(R.attr.accountActionRestorePassword).action(new Runnable() { public void run() { partial.restorePassword(); }});
                
                if (SettingsNew.isDebug().get()) 
                {
                    DebugServiceUI service = new DebugServiceUI(activity());
                    // Debug entries are appended only when the debug setting is on.
                    service.populateAccountsDebugMenu(menu);
                }
            }
        }
    }
    
    //------------------------------------------------------------------------------------------------------
    // System operations
    //------------------------------------------------------------------------------------------------------

    @Override
    protected void onListingUpdated()
    {
        super.onListingUpdated();

        // The controller remembers the theme it was built with; a mismatch with the current theme,
        // e.g. after the user switched themes, rebuilds it.
        if (contentController().getThemeId() != DesignThemeManager.getCurrentTheme())
        {
            this.createContentController();
        }
    }

    @Override
    protected void onCheckEntity(Entity e)
    {
        final AccountEntity account = e.as(AccountEntity.class);
        // Non-account entities, for which as() returns null, and accounts whose status is old are
        // ignored.
        if (account != null && !account.status().isOld())
        {
            account.uiUpdate("Set current account", new Runnable() { public void run() 
            {
                account.isCurrent().set(true);
                // Inside the same uiUpdate, the account becomes current and then every stacked
                // activity except this one is cleared.
                ThisApp.activityStack().clearExcept(activity());
            }});    
        }
    }
    
    @Override
    protected void internalCreateContextMenu(ContextMenu menu, Entity entity)
    {
        super.internalCreateContextMenu(menu, entity);

        @SuppressWarnings("unused")
        AccountEntity account = entity.as(AccountEntity.class);
    }
    
    @Override
    protected boolean isAvailableMenuItem(MenuItem item, Entity e)
    {
        boolean result = true;
        
        // Delete is hidden for every account row; other items follow the base rules.
        if (item.getItemId() == R.id.MenuItemDelete) result = false;
        else result = super.isAvailableMenuItem(item, e);

        return result;
    }
    
    @Override public void onResume()
    {
        super.onResume();
    }
 
    private DeleteAccountUI uiDeleteAccount(AccountEntity account)
    {
        return new DeleteAccountUI(activity(), account);
    }
    
    /**
     * Replaces the base removal entirely: no list removal or transaction happens here, and
     * DeleteAccountUI.deleteLocalAccount does the work; non-account entities do nothing.
     */
    public void onDeleteEntity(final Entity entity)
    {
        final AccountEntity account = entity.as(AccountEntity.class);
        if (account != null)
        {
            DeleteAccountUI ui = uiDeleteAccount(account);
            ui.deleteLocalAccount();
        }
    }
    
    //------------------------------------------------------------------------------------------------------
    // Commands
    //------------------------------------------------------------------------------------------------------
    
    protected void onSignOutClick(final AccountEntity account)
    {
        DeleteAccountUI ui = uiDeleteAccount(account);
        // Sign-out goes through the same DeleteAccountUI helper as deletion.
        ui.signOut();
    }
    
    protected void onDeleteFromCloudClick(final AccountEntity account)
    {
        DeleteAccountUI ui = uiDeleteAccount(account);
        ui.deleteFromCloud(true);
    }
    
    @Override
    public String getHelpLinkText() { return "cloud-sync-list-and-backup"; }
}
