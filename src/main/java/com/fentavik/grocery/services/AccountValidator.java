/*
 * Repairs stored data for each account whose status is valid for use. For each such account it
 * runs two steps, each in its own transaction carrying that account's id. First, items and
 * products whose aisle has a parent aisle are moved to that parent. Then products with list_id -1
 * are given the ORM's any-list id. Each step saves at most 500 records per run, and
 * ValidateAccountScheduler triggers the whole pass on a repeating interval once the ORM is ready.
 */
package com.fentavik.grocery.services;

import android.support.v4.util.LongSparseArray;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.entities.AisleEntity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.app.RepeatingRunnable;
import com.renvatro.cursors.CursorBrowser;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

public class AccountValidator extends MightyORMService {
	public Promise<Boolean> validateAll() {
		return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Validate all accounts") {

			@Override
			public void run() {
				Promise<EntityList<AccountEntity>> accounts = orm().select(AccountEntity.class).promise();
				validateAccounts(accounts.get());
			}
		});
	}

	/**
	 * Accounts whose status is not valid for use are skipped entirely.
	 */
	protected void validateAccounts(EntityList<AccountEntity> accounts) {
		for (final AccountEntity account : accounts) {
			if (account.status().isValidForUse()) {
				// For each account, the aisle step runs before the product step.
				orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Validate aisles") {
					@Override
					public void run() {
						transaction().setAccountId(account.getId());
						ValidateAisles service = new ValidateAisles();
						service.moveItemsToParentAisles();
					}
				});

				orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Validate products") {
					@Override
					public void run() {
						transaction().setAccountId(account.getId());
						ValidateProducts service = new ValidateProducts();
						service.validateListId();
					}
				});
			}
		}
	}

	public static class ValidateProducts extends MightyORMService {

		public ValidateProducts() {
		}

		public Promise<Boolean> validateListId() {
			return orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Update list_id of products") {
				@Override
				public void run() {
					// Changes made by this step are not recorded for undo.
					transaction().setIsAllowUndo(false);

					CursorBrowser<AbsItemEntity> productsWOList = orm().select(AbsItemEntity.class).from(ProductEntity.class)
							.where("list_id = -1").asBrowser();

					// The cursor is closed in finally so it is released even if a save throws.
					try {
						replaceListIdWithAnyList(productsWOList);
					} finally {
						productsWOList.close();
					}
				}

				private void replaceListIdWithAnyList(CursorBrowser<AbsItemEntity> products) {
					int saved = 0;
					for (AbsItemEntity product : products) {
						product.listId().set(orm().anyListId());
						transaction().save(product);
						MightyLog.g("Updated product list_id to anylist_id: %s", product.name().get());
						// At most 500 products are updated per run; any that remain keep list_id
						// -1 until the next validation.
						if ((++saved) >= 500) break;
					}
				}
			});
		}
	}

	public static class ValidateAisles extends MightyORMService {
		public ValidateAisles() {
		}

		public Promise<Boolean> moveItemsToParentAisles() {
			return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Move items to parent aisles") {
				@Override
				public void run() {
					transaction().setIsAllowUndo(false);

					// Maps each child aisle id to its parent id. It is filled before any item is
					// scanned, so each lookup needs no query.
					LongSparseArray<Long> aisleToParent = new LongSparseArray<Long>();
					CursorBrowser<AisleEntity> aislesToFix = orm().select(AisleEntity.class).where("parent_id IS NOT NULL").asBrowser();
					try {
						for (AisleEntity aisle : aislesToFix) {
							aisleToParent.put(aisle.getId(), aisle.parentId().getLong(0));
						}
					} finally {
						aislesToFix.close();
					}

					// Items and products are scanned separately, each through its own cursor that
					// is closed in finally.
					CursorBrowser<AbsItemEntity> itemsInParentAisles = orm().select(AbsItemEntity.class).from(ItemEntity.class)
							.where("aisle_id IN  (SELECT _id FROM aisles WHERE parent_id IS NOT NULL)").asBrowser();
					try {
						replaceAisleIfPossible(itemsInParentAisles, aisleToParent);
					} finally {
						itemsInParentAisles.close();
					}

					CursorBrowser<AbsItemEntity> productsInParentAisles = orm().select(AbsItemEntity.class).from(ProductEntity.class)
							.where("aisle_id IN  (SELECT _id FROM aisles WHERE parent_id IS NOT NULL)").asBrowser();
					try {
						replaceAisleIfPossible(productsInParentAisles, aisleToParent);
					} finally {
						productsInParentAisles.close();
					}
				}

				private void replaceAisleIfPossible(CursorBrowser<AbsItemEntity> items, LongSparseArray<Long> aisleToParent) {
					int saved = 0;
					for (AbsItemEntity item : items) {
						long aisleId = item.aisleId().getLong(0);
						// A null result means the item's aisle is not in the map, so the item is
						// left unchanged.
						Long newAisle = aisleToParent.get(aisleId);
						if (newAisle != null) {
							item.aisleId().set(newAisle);
							transaction().save(item);
							MightyLog.g("Moved item to parent: %s", item.name().get());
						}
						// The counter rises for every visited row, saved or not, so each scan
						// stops after 500 rows.
						if ((++saved) >= 500) break;
					}
				}
			});
		}
	}

	public static class ValidateAccountScheduler extends RepeatingRunnable {
		public MightyORM orm() {
			return TaltaLioApp.orm();
		}

		public ValidateAccountScheduler() {
			// Starts from the last stored validation timestamp. The interval is 60,000 ms (one
			// minute) in debug builds and 86,400,000 ms (one day) otherwise.
			super(SettingsNew.lastValidateAccountTimestamp(), (GenericUtils.isDebugBuild() ? (1000 * 60 * 1) : (1000 * 60 * 60 * 24)));
		}

		@Override
		protected void internalRun() {
			// Without a ready ORM the run is skipped, and nothing is validated until the next
			// interval.
			if (!orm().isReadyToGo()) {
				MightyLog.g("Skipping Validate account because there is no account via ValidateAccountScheduler");
				return;
			}

			MightyLog.g("Started account validation");
			AccountValidator service = new AccountValidator();
			service.validateAll();
			MightyLog.g("Finished account validation");
		}
	}
}
