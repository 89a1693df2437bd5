package com.fentavik.grocery.db;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.AnalyticsConsts;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.ShoppingListEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.renvatro.main.RenvaTro;

/**
 * Creates a new account and all its essential entities: lists, default aisle etc.
 */
public class AccountCreateService extends MightyORMService implements AnalyticsConsts, ModelFields.ListModelFields {

    /**
     * When false, the product import step is skipped; the lists and units are still created.
     */
    public boolean isImportProducts = true;

    public AccountCreateService(RenvaTro orm) {
        super(orm);
    }

    public void setIsImportProducts(boolean isImportProducts) {
        this.isImportProducts = isImportProducts;
    }

    /**
     * Sets the default localized name and an ok status. Subclasses may override it to set other
     * fields.
     */
    protected void populateAccountFields(AccountEntity accountEntity) {
        accountEntity.name().set(Rx.string(R.string.title_default_account));
        accountEntity.status().setOk();
    }

    public Promise<AccountEntity> createAccount() {
        return orm().inTransaction(new MightyORM.MightyTransactionRunnable<AccountEntity>("Create account") {
            @Override
            public void run() {
                // Undo is turned off and the undo history cleared, so creating the account cannot
                // be undone step by step.
                transaction().setIsAllowUndo(false);
                orm().clearUndo();
                SettingsNew.resetAccountSettingsToDefaults();
                AccountEntity account = orm().newEntity(AccountEntity.class, new RenvaTro.EntityCreator<AccountEntity>() {
                    @Override
                    public void populate(AccountEntity accountEntity) {
                        populateAccountFields(accountEntity);
                    }
                }).get();

                populateEssentialData(account);
                promise().set(account);

                Analytics.trackAction("Cloud Action", "Create account");
            }
        });
    }

    /**
     * The "anylist" system list has no aisle config.
     */
    public ListEntity createAnyList() {
        return orm().newEntity(ListEntity.class, new RenvaTro.EntityCreator<ListEntity>() {
            @Override
            public void populate(ListEntity list) {
                list.name().set(Rx.string(R.string.title_any_list));
                list.isSystem().set(true);
                list.listtype().set("anylist");
                list.aisleConfigId().setNull();
            }
        }).get();
    }

    public ListEntity createFavoritesList() {
        return orm().newEntity(ListEntity.class, new RenvaTro.EntityCreator<ListEntity>() {
            @Override
            public void populate(ListEntity list) {
                list.name().set(Rx.string(R.string.title_favorites));
                list.isSystem().set(true);
                list.listtype().set("favorites");
            }
        }).get();
    }

    public ShoppingListEntity createGroceryList() {
        return orm().newEntity(ShoppingListEntity.class, new RenvaTro.EntityCreator<ShoppingListEntity>() {
            @Override
            public void populate(ShoppingListEntity list) {
                list.setName(Rx.string(R.string.title_groceries));
                list.setField("order_idx", Integer.valueOf(-1024));
            }
        }).get();
    }

    public void populateEssentialData(AccountEntity account) {
        // Rows created later in this transaction are tagged with this account id, which is why it
        // is set before anything else.
        orm().transaction().setAccountId(account.getId());
        account.setIsReceivedFromCloud(true);
        orm().transaction().forceIncrementRevisionCode();

        orm().unitsService().importUnits().awaitSafe();
        createAnyList();
        // Cleared after the any list exists and again after the current list is set, so later
        // cached reads such as anyListId() below see the new rows.
        orm().clearCachedOptions();
        createFavoritesList();
        ListEntity list = createGroceryList();
        orm().pantryService().createPantryList();
        orm().todoService().createTodoList();

        // The grocery list, not a system list, becomes the account's current list.
        account.currentListId().set(Long.valueOf(list.getId()));
        orm().clearCachedOptions();
        orm().aisleService().createOtherAisleEntity(account.getId());

        if (isImportProducts) {
            orm().productImportService().importProducts();
        }

        // Awaited, so the surrounding transaction finishes only after the aisles of the any list
        // are sorted.
        orm().aisleService().sortByName(orm().anyListId()).awaitSafe();
    }
}
