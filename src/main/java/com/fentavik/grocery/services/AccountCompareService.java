/*
 * Compares the stored records of two accounts and reports what differs between them. Records are
 * matched across accounts by uid within each table: an unmatched record lands in extraA or extraB,
 * and a matched pair whose field values differ gets per-side deltas in deltaA and deltaB.
 * compareAccountsIncremental walks the syncable classes in batches inside one transaction and
 * stops at the first class that shows differences. compareAccounts first collects every syncable
 * record of both accounts through AccountData and then compares whole tables. Both paths feed the
 * same AccountCompareResult.compare.
 */
package com.fentavik.grocery.services;

import android.text.TextUtils;

import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.entities.AisleEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Timing;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityFields;
import com.renvatro.main.EntityList;
import com.renvatro.main.EntityValues;
import com.renvatro.main.HashMapOfEntityList;
import com.renvatro.main.RenvaTro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccountCompareService extends MightyORMService implements EntityFields {

	public AccountCompareService(RenvaTro orm) {
		super(orm);
	}

	public Promise<AccountCompareResult> compareAccountsIncremental(final AccountEntity accountA, final AccountEntity accountB) {
		return orm().inTransaction(new MightyORM.MightyTransactionRunnable<AccountCompareResult>("Compare records between accounts") {

			@Override
			public void run() {
				// Account filtering is switched off so that rows of both accounts can be read in
				// one transaction; each query picks its account through its own account_id
				// condition.
				transaction().setIsFilterByAccount(false);

				AccountCompareResult result = new AccountCompareResult();
				// Makes compare strip "updated" and "created" from the syncable values, so records
				// that differ only in those fields count as equal.
				result.isCompareSyncable = true;

				for (Class<? extends Entity> entityClass : orm().syncableClasses()) {
					EntityList<? extends Entity> accountEntitiesA = orm().select(entityClass).where("account_id = ?", accountA.id()).fetchable(true).get();
					EntityList<? extends Entity> accountEntitiesB = orm().select(entityClass).where("account_id = ?", accountB.id()).fetchable(true).get();

					// A and B are read ten at a time, and each pair of batches is compared as it
					// arrives; B is fetched in step with A whether or not B still has rows.
					while ((accountEntitiesA.fetch(10))) {
						MightyLog.i("Compare " + accountEntitiesA.size() + " of " + entityClass.getSimpleName());
						accountEntitiesB.fetch(10);
						result.compare(accountEntitiesA, accountEntitiesB);
					}

					// Once A has run out, one more B batch is checked, and every record in it goes
					// to extraB because compare is given no A side.
					if ((accountEntitiesB.fetch(10))) {
						result.compare(null, accountEntitiesB);
					}

					// Stops at the first class with differences, so a non-equal result only holds
					// the differences from that class.
					if (!result.isEqual()) break;
				}
				promise().set(result);
			}
		});
	}

	/**
	 * Runs synchronously: each awaitSafe blocks until that account's records are collected, and
	 * the three checkpoints time collecting A, collecting B and the comparison.
	 */
	public AccountCompareResult compareAccounts(AccountEntity accountA, AccountEntity accountB) {
		Timing t = new Timing();

		AccountData accountDataA = new AccountData(orm());
		accountDataA.collectFromAccount(accountA).awaitSafe();
		t.checkpoint();

		AccountData accountDataB = new AccountData(orm());
		accountDataB.collectFromAccount(accountB).awaitSafe();
		t.checkpoint();

		AccountCompareResult result = accountDataA.compareWith(accountDataB);
		t.checkpoint();

		MightyLog.i("Account compare in " + t);

		return result;
	}

	/**
	 * Snapshot of one account's records, kept in records as syncable copies grouped by table name,
	 * ready for compareWith.
	 */
	public static class AccountData extends MightyORMService implements ModelFields.TaltaLioTableNames {
		public HashMapOfEntityList<String, Entity> records = new HashMapOfEntityList<String, Entity>();
		/**
		 * Tables whose row ids are mapped to uids before the snapshot is taken.
		 */
		public final Class<?>[] referencedEntityClasses = new Class<?>[] { ListEntity.class, AisleEntity.class };

		public AccountData(RenvaTro orm) {
			super(orm);
		}

		public Promise<Boolean> collectFromAccount(final AccountEntity account) {
			return orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Collect records from account") {

				@Override
				public void run() {
					transaction().setIsFilterByAccount(false);

					List<String> ignoreTables = new ArrayList<String>(Arrays.asList("options"));
					List<String> ignoreFields = new ArrayList<String>(Arrays.asList("updated"));

					// Keys are the table name, a hyphen and the row id, and values are the uid;
					// for example, an aisle with id 7 is stored under the aisle table's name
					// followed by "-7".
					Map<String, String> uidReferenceCache = new HashMap<String, String>();
					for (Class<?> entityClass : referencedEntityClasses) {
						Entity entity = orm().newEntity((Class<? extends Entity>) entityClass);
						EntityList<?> allEntities = orm().select((Class<? extends Entity>) entityClass).where("account_id = ?", account.getId()).get();
						for (Entity item : allEntities) {
							uidReferenceCache.put(entity.getTableName() + "-" + item.id().get(), item.uid().get());
						}
					}

					// Rows of the options table are skipped and the updated field is removed from
					// every copy, so neither can show up as a difference.
					for (Class<?> entityClass : orm().internalSyncableEntityClasses) {
						Entity entity = orm().newEntity((Class<? extends Entity>) entityClass);
						if (ignoreTables.contains(entity.getTableName())) continue;
						EntityList<?> accountEntities = orm().select((Class<? extends Entity>) entityClass).where("account_id = ?", account.getId()).get();
						for (Entity item : accountEntities) {
							// Hands the item the id-to-uid map before syncable() builds its copy.
							item.setUIDCache(uidReferenceCache);
							Entity itemCopy = item.syncable();
							records.put(entity.getTableName(), itemCopy);

							for (String ignoreField : ignoreFields) {
								itemCopy.removeField(ignoreField);
							}

							// Every collected copy must carry a uid, since compare matches records
							// only by uid.
							if (itemCopy.uid().isNull()) {
								throw new RuntimeException("Lost inheritance form SyncWithCloud? UID is null for: " + item.toStringFull());
							}
						}
					}
				}
			});
		}

		/**
		 * Collects account B now, blocking until that is done, and then compares this snapshot
		 * against it.
		 */
		public AccountCompareResult compareWith(AccountEntity accountB) {
			AccountData accountDataB = new AccountData(orm());
			// Waits until B's records are collected before the comparison runs.
			accountDataB.collectFromAccount(accountB).awaitSafe();
			return compareWith(accountDataB);
		}

		public AccountCompareResult compareWith(AccountData accountDataB) {
			AccountCompareResult result = new AccountCompareResult();
			for (Class<?> entityClass : orm().internalSyncableEntityClasses) {
				Entity entity = orm().newEntity((Class<? extends Entity>) entityClass);
				// Both sides are looked up by the same table name, so each entity class lines up
				// A's list with B's.
				EntityList<Entity> entityListA = records.get(entity.getTableName());
				EntityList<Entity> entityListB = accountDataB.records.get(entity.getTableName());
				result.compare(entityListA, entityListB);
			}
			return result;
		}
	}

	/**
	 * Accumulates differences over any number of compare calls; its lists and maps only grow.
	 */
	public static class AccountCompareResult {
		public boolean isCompareSyncable = false;
		public EntityList<Entity> extraA = new EntityList<Entity>();
		public EntityList<Entity> extraB = new EntityList<Entity>();
		public Map<Entity, EntityValues> deltaA = new LinkedHashMap<Entity, EntityValues>();
		public Map<Entity, EntityValues> deltaB = new LinkedHashMap<Entity, EntityValues>();

		public boolean isEqual() {
			return getDifferenceCount() == 0;
		}

		/**
		 * deltaB is left out because compare always puts entries into deltaA and deltaB together
		 * under the same key, so the two maps hold the same count.
		 */
		public long getDifferenceCount() {
			return extraA.size() + extraB.size() + deltaA.size();
		}

		@Override
		public String toString() {
			List<String> tokens = new ArrayList<String>();

			if (extraA.size() > 0) {
				tokens.add("Extra A [" + extraA.size() + "]:");
				tokens.add(extraA.toStringFull());
			}

			if (extraB.size() > 0) {
				tokens.add("Extra B [" + extraB.size() + "]:");
				tokens.add(extraB.toStringFull());
			}

			if (deltaA.size() > 0) {
				tokens.add("Total delta: " + deltaA.keySet().size());
				for (Entity item : deltaA.keySet()) {
					tokens.add("Delta for " + item.toStringFull());
					tokens.add("A: " + deltaA.get(item).toString());
					tokens.add("B: " + deltaB.get(item).toString());
					// Caps the report. With no extras, the header takes one token and each delta
					// takes three, so the loop stops after the 17th delta at 52 tokens.
					if (tokens.size() >= 50) break;
				}
			}

			return tokens.size() > 0 ? TextUtils.join("\n", tokens) : "Equal";
		}
		
		/**
		 * Either argument may be null, meaning that side has no records: if both are null nothing
		 * is added, and if one is null the whole other list goes to the extras. Otherwise each A
		 * entity is looked up by uid in B; missing ones go to extraA, and a pair with unequal
		 * values records deltaWith in both directions. A last pass puts each B entity with no uid
		 * match in A into extraB. Example: A holds uids 1 and 2, and B holds 2 and 3 with
		 * different values on 2. The result is extraA [1], extraB [3] and one delta entry keyed by
		 * A's entity 2.
		 */
		public void compare(EntityList<? extends Entity> entityListA, EntityList<? extends Entity> entityListB) {
			if (entityListA == null && entityListB == null) return;
			if (entityListA != null && entityListB == null) extraA.addAll(entityListA); else 
			if (entityListA == null && entityListB != null) extraB.addAll(entityListB); else {
				// Built before findByUID is called on either list.
				entityListA.buildUIDCache();
				entityListB.buildUIDCache();

				for (Entity entityA : entityListA) {
					Entity entityB = entityListB.findByUID(entityA.uid().get());
					if (entityB == null) {
						extraA.add(entityA);
						continue;
					}

					EntityValues validFieldsA;
					EntityValues validFieldsB;

					// Syncable values are compared only when isCompareSyncable is set, which
					// compareAccountsIncremental does; otherwise the raw values are compared.
					if (isCompareSyncable) {
						validFieldsA = entityA.syncable().values();
						validFieldsB = entityB.syncable().values();

						// TODO Still need to clean up those fields?
						cleanupForCompare(validFieldsA);
						cleanupForCompare(validFieldsB);
						
					} else {
						validFieldsA = entityA.values();
						validFieldsB = entityB.values();
					}

					if (!validFieldsA.equals(validFieldsB)) { // TODO Only save updated values?

						EntityValues diffA = validFieldsA.deltaWith(validFieldsB);
						EntityValues diffB = validFieldsB.deltaWith(validFieldsA);

						// Stored only when deltaWith finds at least one differing value on either
						// side.
						if (diffA.size() > 0 || diffB.size() > 0) {
							deltaA.put(entityA, diffA);
							// Both maps are keyed by entityA, so toString can read deltaB with a
							// key taken from deltaA.
							deltaB.put(entityA, diffB);
						}
					}
				}

				for (Entity entityB : entityListB) {
					Entity entityA = entityListA.findByUID(entityB.uid().get());
					if (entityA == null) {
						extraB.add(entityB);
					}
				}
			}
		}

		private void cleanupForCompare(EntityValues validFieldsA) {
			validFieldsA.remove("updated"); 
			validFieldsA.remove("created");
		}
	}
}
