/*
 * Moves per-account changes between the local database and the cloud. For upload, it collects
 * every row whose revision_code lies past the account's local revision into a LocalChanges buffer
 * of newline-prefixed JSON partials. For download, it applies cloud changes, arriving as JSON
 * partials from a sync task or inside a push message, in a fixed order: parse rows into
 * EntityFromCloud carriers, delete cemetery rows, merge the account row, give each record an id,
 * swap uid references for ids, save, then advance the account's cloud revision. Database work runs
 * inside orm().inTransaction, and the instance keeps per-table reference and future-id caches
 * between calls.
 */
package com.fentavik.sync;

import android.text.TextUtils;

import com.taltalio.lib.HashMapOfSet;
import com.taltalio.lib.JSONCollection;
import com.taltalio.lib.SmartStreamBuffer;
import com.fentavik.grocery.ClientConsts;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.JSONUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.Timing;
import com.fentavik.sync.tasks.CloudSyncChangesTask;
import com.fentavik.sync.tasks.SyncConsts;
import com.renvatro.cursors.SweetSelector;
import com.renvatro.cursors.SweetSelectorEntityList;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityFields;
import com.renvatro.main.EntityList;
import com.renvatro.main.HashMapOfEntityList;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;
import com.renvatro.main.Transaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudService extends MightyORMService
	implements ClientConsts.CloudDeviceRegisterConsts, ModelFields.AccountModelFields,
	ModelFields.TaltaLioTableNames, SyncConsts, EntityFields {

	/**
	 * Outcome of processGCMMessage: fail and success each log their message through MightyLog and
	 * set the flag.
	 */
	public static class ProcessGCMMessageResult {
		boolean success;
		/**
		 * Set only when the caller should run a full sync of this account uid, because the message
		 * had no changes or they could not be applied; otherwise it stays null.
		 */
		String forceUpdateAccountUID;

		public boolean isSuccess() {
			return success;
		}

		public String forceUpdateAccountUID() {
			return forceUpdateAccountUID;
		}

		public void fail(String message) {
			MightyLog.e(message);
			this.success = false;
		}

		public void success(String message) {
			MightyLog.g(message);
			this.success = true;
		}
	}

	/**
	 * Result of collectLocalChangesForAccount: the buffer holds one "\n" plus JSON text per
	 * fetched batch, and count totals rows across all tables, including tables that were only
	 * counted after the buffer overloaded.
	 */
	public static class LocalChanges implements ClientConsts.CloudConsts {
		public SmartStreamBuffer buffer = new SmartStreamBuffer();
		public long axLocal;
		public long localRev;
		public long count;
		public boolean isAccountChanged;
		public EntityList<Entity> entitiesForTest;

		@Override
		public String toString() {
			// Prints the revision window as "(axLocal,localRev]", the half-open range the changes
			// selector uses.
			return "[" + count() + "] Rev. (" + axLocal + "," + localRev + "], small: " + isSmallChange();
		}

		public boolean hasChanges() {
			return count > 0;
		}

		/**
		 * Small means the buffer never hit its limit and its size() is under 4000, the same figure
		 * setLocalChangesLimit uses as a cap.
		 */
		public boolean isSmallChange() {
			return !buffer.isOverloaded() && buffer.size() < 4000L;
		}

		public long count() {
			return count;
		}
	}

	/**
	 * Untyped carrier for one received row: auto-save is off, the table name is set per row, json
	 * keeps the raw row for reading uid reference fields, and referenceUIDs maps each reference
	 * field to a uid. extractReferences fills that map and replaceUIDwithIDs reads it. saveRecords
	 * copies the carrier's changes into a real entity of entityClass.
	 */
	public static class EntityFromCloud extends Entity {
		public JSONObject json;
		public Class<? extends Entity> entityClass;
		public Entity sample;
		public Map<String, String> referenceUIDs = new HashMap<>();

		public EntityFromCloud(RenvaTro orm) {
			super(orm);
			setIsAutoSaveEntity(false);
		}

		@Override
		public String toString() {
			return super.toString() + (TestHelper.isToStringFull ? "\nJSON: " + json : "");
		}

		/**
		 * Set by extractChangeRecords. getTableName returns it, so grouping and referencesOf work
		 * for any received table.
		 */
		private String tableName;

		@Override
		public String getTableName() {
			return tableName;
		}

		public void setTableName(String tableName) {
			this.tableName = tableName;
		}

		/**
		 * Returns a plain SweetField for any key, so the carrier can hold columns of whichever
		 * table it stands for.
		 */
		@Override
		protected SweetField fieldInstance(String key) {
			return new SweetField(this, key);
		}
	}

	public static class IncompleteJSONResponse extends Exception {
		private static final long serialVersionUID = 8935978640337666573L;
	}

	public static final String LOCAL_CHANGES = "local_changes";

	/**
	 * Message handed to the buffer together with the limit when localChangesLimit is positive.
	 */
	private String localChangesLimitFallback = "Local changes are over limit";
	/**
	 * Per table, the map from reference field to referenced table, filled lazily by referencesOf.
	 */
	private Map<String, Map<String, String>> cachedReferences = new HashMap<String, Map<String, String>>();
	/**
	 * Per table, the last id handed out by futureIdOf; kept on the instance between calls.
	 */
	Map<String, Long> futureTableIds = new HashMap<String, Long>();
	/**
	 * Zero means collectLocalChangesForAccount sets no buffer limit.
	 */
	protected long localChangesLimit;
	/**
	 * Static, so setIgnoreGCMMessages affects every instance at once.
	 */
	protected static boolean mIgnoreGCMMessages;

	public CloudService(RenvaTro orm) {
		super(orm);
	}

	public void setIgnoreGCMMessages(boolean ignore) {
		mIgnoreGCMMessages = ignore;
	}

	/**
	 * Sums the account row, counted if its revision_code is above local_revision_code, and the
	 * changed rows of each syncable class; the result is 0 if the account no longer exists.
	 */
	public Promise<Long> countOfLocalChangesForAccount(final AccountEntity accountId) {
		return orm().inTransaction(new MightyORM.MightyTransactionRunnable<Long>("Get size of local changes") {
			@Override
			public void run() {
				long result = 0;
				// Every query here names account_id itself, so the transaction's own account
				// filter is switched off.
				transaction().setIsFilterByAccount(false);
				AccountEntity account = orm().selectOne(AccountEntity.class, accountId.getId()).get();
				if (account == null) {
					promise().set(0L);
					return;
				}
				long lastLocalRevisionCode = account.localRevisionCode().getLong(0);
				long newLocalRevisionCode = RevisionManager.getCurrentRevision();

				Entity sample = orm().sampleOf(AccountEntity.class);
				SweetSelector<Entity> selector = getChangesSelectorFor(sample, account, lastLocalRevisionCode,
						newLocalRevisionCode);
				result += selector.countOf().get();

				for (Class<? extends Entity> type : orm().syncableClasses()) {
					sample = orm().sampleOf(type);
					long recCount = getChangesSelectorFor(sample, account, lastLocalRevisionCode, newLocalRevisionCode)
							.countOf().get();
					result += recCount;
				}
				promise().set(result);
			}
		});
	}

	/**
	 * Resolves the same total as countOfLocalChangesForAccount, but reads the account's revision
	 * without a null check, so the account must exist.
	 */
	public Promise<Long> listOfLocalChangesForAccount(final AccountEntity accountId) {
		return orm().inTransaction(new MightyORM.MightyTransactionRunnable<Long>("Get size of local changes") {
			@Override
			public void run() {
				long result = 0;
				transaction().setIsFilterByAccount(false);
				AccountEntity account = orm().selectOne(AccountEntity.class, accountId.getId()).get();
				long lastLocalRevisionCode = account.localRevisionCode().getLong(0);
				long newLocalRevisionCode = RevisionManager.getCurrentRevision();

				Entity sample = orm().sampleOf(AccountEntity.class);
				SweetSelector<Entity> selector = getChangesSelectorFor(sample, account, lastLocalRevisionCode,
						newLocalRevisionCode);
				result += selector.countOf().get();

				for (Class<? extends Entity> type : orm().syncableClasses()) {
					sample = orm().sampleOf(type);
					long recCount = getChangesSelectorFor(sample, account, lastLocalRevisionCode, newLocalRevisionCode)
							.countOf().get();
					result += recCount;
				}
				promise().set(result);
			}
		});
	}

	/**
	 * Picks the changed-rows condition. The account sample matches its own row when revision_code
	 * > local_revision_code, ignoring the range arguments. A last revision <= 0 (never synced)
	 * takes every row of the account. Otherwise it takes the half-open range: with last 10 and new
	 * 15, rows with revision_code 11 through 15 match.
	 */
	protected SweetSelectorEntityList<Entity> getChangesSelectorFor(Entity sample, AccountEntity account,
			long lastLocalRevisionCode, long newLocalRevisionCode) {
		String condition;
		Object[] args;
		if (sample instanceof AccountEntity) {
			condition = "_id = ? AND revision_code > local_revision_code";
			args = new Object[] { account.id() };
		} else if (lastLocalRevisionCode <= 0) {
			condition = "account_id = ?";
			args = new Object[] { account.id() };
		} else {
			condition = "account_id = ? AND revision_code > ? AND revision_code <= ?";
			args = new Object[] { account.id(), lastLocalRevisionCode, newLocalRevisionCode };
		}
		SweetSelectorEntityList<Entity> result = new SweetSelectorEntityList<Entity>(orm(), sample.getClass());
		result.where(condition, args);
		return result;
	}

	/**
	 * true caps the buffer at 4000; false stores 0, which leaves the buffer without a limit.
	 */
	public void setLocalChangesLimit(boolean value) {
		this.localChangesLimit = value ? 4000L : 0;
	}

	public Promise<LocalChanges> collectLocalChangesForAccount(AccountEntity accountId) {
		return collectLocalChangesForAccount(accountId, false);
	}

	/**
	 * Serializes the account row first (after prepareForSync), then each syncable class, into one
	 * LocalChanges. When the current revision is not above the stored local revision, it returns
	 * an empty result with only the two revisions set. Once the buffer overloads, later tables are
	 * only counted, so count stays the full total while the buffer stays capped.
	 */
	public Promise<LocalChanges> collectLocalChangesForAccount(final AccountEntity accountId,
			final boolean isCollectTestEntities) {
		return orm().inTransaction(new MightyORM.MightyTransactionRunnable<LocalChanges>("Collect local changes") {
			// Receives every batch written by savePartial, but is attached to the result only when
			// isCollectTestEntities is true.
			EntityList<Entity> entitiesForTest = new EntityList<>();

			@Override
			public void run() {
				transaction().setIsFilterByAccount(false);
				LocalChanges result = new LocalChanges();
				if (localChangesLimit > 0) {
					result.buffer.setLimit(localChangesLimit, localChangesLimitFallback);
				}
				AccountEntity account = orm().selectOne(AccountEntity.class, accountId.getId()).get();
				long axLocal = account.localRevisionCode().getLong(0);
				long localRev = RevisionManager.getCurrentRevision();
				result.axLocal = axLocal;
				result.localRev = localRev;

				// Example: stored local revision 7 and current revision 7 skip collection
				// entirely, leaving count 0 and hasChanges() false.
				if (localRev > axLocal) {
					Timing t = new Timing();
					EntityList<AccountEntity> accounts = orm()
							.select(AccountEntity.class)
							.where("_id = ? AND revision_code > local_revision_code", account.id()).get();
					for (AccountEntity acc : accounts) {
						acc.prepareForSync();
					}
					// Tells the caller whether the account row itself goes up with this upload.
					result.isAccountChanged = accounts.size() > 0;
					savePartial(result, orm().sampleOf(AccountEntity.class), accounts);
					List<String> logTokens = new ArrayList<String>();

					for (Class<? extends Entity> type : orm().syncableClasses()) {
						Entity sample = orm().sampleOf(type);
						SweetSelectorEntityList<Entity> selector = getChangesSelectorFor(sample, accountId, axLocal,
								localRev);
						// Overloaded: only a count query runs, so the log and count still cover
						// this table without growing the buffer.
						if (result.buffer.isOverloaded()) {
							// For logging.
							long count = selector.countOf().get();
							result.count += count;
							logTokens.add(sample.getTableName() + ":" + count);
						} else {
							// The fetchable list is read in batches of 30 by savePartial, which
							// also closes it.
							EntityList<? extends Entity> selection = selector.fetchable(true).get();
							if (selection.sizeTotal() > 0) {
								logTokens.add(sample.getTableName() + ":" + selection.sizeTotal());
							}
							savePartial(result, sample, selection);
						}

						if (GenericUtils.isDebugBuild()) {
							MightyLog.g("Collected: %s", sample.getClass().getSimpleName());
						}
					}

					MightyLog.g("Collect%s%s local changes %s B in %s: %s",
							result.buffer.isOverloaded() ? " OVERLOADED" : "",
							result.buffer.isInMemory() ? " in-memory" : " on-disk", result.buffer.size(), t, logTokens);

					if (isCollectTestEntities) {
						result.entitiesForTest = entitiesForTest;
					}

				}
				promise().set(result);
			}

			// Adds the table's full sizeTotal to count up front, then writes each batch of up to
			// 30 rows as JSON grouped by table name. It stops when fetch returns false or the
			// buffer reports overload. A JSONException is printed and ends this table's writing;
			// the finally block always closes the selection.
			private void savePartial(final LocalChanges result, Entity sample,
					final EntityList<? extends Entity> selection) {
				result.count += selection.sizeTotal();

				final String tableName = sample.getTableName();
				try {
					for (;;) {
						if (!selection.fetch(30)) {
							break;
						}

						JSONUtils utils = new JSONUtils();
						Map<String, EntityList<Entity>> groupedEntities = selection.groupedByTableName(true);
						JSONObject json = utils.asJSONObject(groupedEntities);

						// Batches of record_cemetery go out bare; every other table's batch is
						// wrapped as {"local_changes": ...}.
						if (!TextUtils.equals(tableName, "record_cemetery")) {
							JSONObject json2 = new JSONObject();
							json2.putOpt(LOCAL_CHANGES, json);
							json = json2;
						}

						// Each partial is preceded by a newline, so the buffer is one JSON object
						// per line.
						result.buffer.put("\n");

						String jsonString = json.toString();
						result.buffer.put(jsonString);

						if (isCollectTestEntities) {
							entitiesForTest.addAll(selection);
						}

						// Checked after each write, so once the limit is crossed, the remaining
						// batches of this table are skipped.
						if (result.buffer.isOverloaded()) {
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					selection.close();
				}
			}
		});
	}

	/**
	 * Delete all local data for account.
	 */
	public void deleteAllData(final AccountEntity account) {
		// Deletes every syncable table's rows for this account directly through storage, then
		// rebuilds the full-text index and drops undo history and cached options, which could
		// still refer to the deleted rows.
		orm().inTransaction(new MightyORM.MightyTransactionRunnable<LocalChanges>("Delete all account data") {
			@Override
			public void run() {

				for (Class<? extends Entity> type : orm().syncableClasses()) {
					Entity sample = orm().sampleOf(type);
					orm().storage().delete(sample.getTableName(), "account_id = ?", new Object[] { account.id() });
				}
				orm().productService().fullTextIndexForceUpdate();
				orm().clearUndo();
				orm().clearCachedOptions();
			}
		});
	}

	/**
	 * Checks in order: ignore flag, message validity, session id, account-update type. Pending
	 * accounts with the message's uid are only refreshed. Otherwise any carried changes are
	 * applied incrementally, and when there are no changes or they fail to apply,
	 * forceUpdateAccountUID asks for a full sync. Every path after the type check reports success.
	 */
	protected ProcessGCMMessageResult processGCMMessage(String messageData) {
		MightyLog.i("CloudService: Process GCM message.");
		final ProcessGCMMessageResult result = new ProcessGCMMessageResult();

		if (mIgnoreGCMMessages) {
			result.fail("CloudService: Message is ignored in tests.");
		} else {
			final MightyGcmService.MightyCloudMessage msg = new MightyGcmService.MightyCloudMessage(messageData);
			if (!msg.isValid()) {
				result.fail("CloudService: Received invalid message.");
			} else {
				String thisSessionId = SettingsWrapper.getSessionID();
				// Messages stamped with a session other than the stored one are dropped.
				if (!TextUtils.equals(msg.sessionId(), thisSessionId)) {
					result.fail("CloudService: Ignore GCM message due to session_id.");
				} else if (!msg.isAccountUpdate()) {
					result.fail("CloudService: Ignore GCM message because it's not accountUpdate.");
				} else {
					EntityList<AccountEntity> accounts = orm().select(AccountEntity.class)
							.where("uid = ?", msg.accountUID()).get();
					boolean shouldReturn = false;
					for (AccountEntity account : accounts) {
						if (account.status().isPending()) {
							MightyLog.g("CloudService: Updating pending account [%s]", account.formatLoginAndId());
							orm().notifyDataChange(account);
							shouldReturn = true;
						}
					}
					// A pending account only gets a data-change notification; changes in the
					// message are not applied in this case.
					if (shouldReturn) {
						result.success("CloudService: Refresh Pending account.");
					} else if (msg.hasChanges()) {
						boolean appliedChanges = onReceivedIncrementalChanges(msg);
						if (appliedChanges) {
							result.success("CloudService: Applied incremental change.");
						} else {
							result.success("CloudService: Incremental change didn't work. Force sync account.");
							result.forceUpdateAccountUID = msg.accountUID();
						}
					} else {
						result.success("CloudService: Force sync of account.");
						result.forceUpdateAccountUID = msg.accountUID();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Applies the message only to accounts whose cloud_revision_code equals the message's
	 * fromRevision. Example: local 40 with message (40,42] applies; local 39 matches nothing and
	 * returns false, which makes the caller request a full sync. It blocks on get() for the
	 * transaction result.
	 */
	protected boolean onReceivedIncrementalChanges(final MightyGcmService.MightyCloudMessage msg) {
		boolean appliedChanges = orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Process GCM message") {
			@Override
			public void run() {

				EntityList<AccountEntity> accounts = orm()
						.select(AccountEntity.class)
						.where("uid = ? AND cloud_revision_code = ?", msg.accountUID(), msg.fromRevision())
						.get();
				boolean matchingAccounts = accounts.size() > 0 ? true : false;
				if (matchingAccounts) {
					MightyLog.g("CloudService: Apply GCM incremental change: (%s,%s]", msg.fromRevision(),
							msg.toRevision());
					for (AccountEntity account : accounts) {
						applyChangesFromCloud(account, msg.changes(), msg.fromRevision(), msg.toRevision());

						AccountEntity.ListSyncStatus status = new AccountEntity.ListSyncStatus();
						account.updateListSyncStatus(status);
						orm().listService().updateStatsForAccount(account.getId());
					}
				}
				promise().set(matchingAccounts);
			}
		}).get();
		return appliedChanges;
	}

	/**
	 * When true, the public applyChangesFromCloud throws IncompleteJSONResponse before reading any
	 * partial, driving it through its rollback path.
	 */
	public static boolean mSimulateInvalidDataReceivedCrash = false;

	/**
	 * Applies the received cloud changes to the account, partial by partial.
	 */
	public Promise<Boolean> applyChangesFromCloud(final CloudSyncChangesTask.CloudSyncChangesResult receivedChanges,
			final AccountEntity accountId) {
		// Optionally wipes the account first, then applies each partial's "cloud_changes" with the
		// same (old, axCloud] range. The stream must end on JSONCollection.eof; ending on null, or
		// any exception, rolls back the transaction and resolves false. closeResults runs on every
		// path.
		return orm().inTransaction(new MightyORM.MightyTransactionRunnable<Boolean>("Apply changes from cloud") {
			@Override
			public void run() {
				transaction().setIsFilterByAccount(false);
				if (receivedChanges.isForceWipeOut()) {
					orm().accountService().wipeOutAccountData(accountId, false);
					MightyLog.i("Apply changes from Cloud: wiped out account data via CloudService.");
				}

				AccountEntity account = orm().selectOne(AccountEntity.class, accountId.getId()).get();
				long oldCloudRevision = account.cloudRevisionCode().getLong(0);
				long newCloudRevision = receivedChanges.axCloud();

				try {
					// Without undo support, this transaction records no undo and the existing undo
					// history is cleared.
					if (!receivedChanges.canUndo()) {
						transaction().setIsAllowUndo(false);
						orm().clearUndo();
					}

					JSONObject json;
					if (mSimulateInvalidDataReceivedCrash) {
						MightyLog.e(">>> Simulate sync CRASH");
						throw new IncompleteJSONResponse();
					}

					// Every partial gets the same oldCloudRevision, so the private overload's
					// early-return check passes for each one even though the first partial already
					// advanced the account's cloud revision.
					while ((json = receivedChanges.nextPartial()) != null && json != JSONCollection.eof) {
						JSONObject changes = json.optJSONObject("cloud_changes");
						applyChangesFromCloud(account, changes, oldCloudRevision, newCloudRevision);
					}

					// Reaching null instead of eof means the stream stopped before its end marker.
					if (json != JSONCollection.eof) {
						throw new IncompleteJSONResponse();
					}

					orm().listService().updateStatsForAccount(account.getId());
					promise().set(true);

				} catch (Exception e) {
					e.printStackTrace();
					rollback();
					promise().set(false);
				} finally {
					receivedChanges.closeResults();
				}
			}
		});
	}

	/**
	 * Applies one change set. The transaction flags are set even when it returns early because
	 * oldCloudRevision >= newCloudRevision.
	 */
	private void applyChangesFromCloud(final AccountEntity account, JSONObject changes, long oldCloudRevision,
			long newCloudRevision) {
		final Transaction transaction = orm().transaction();
		final long oldLocalRevision = account.localRevisionCode().getLong(0);

		transaction.setIsReceivedFromCloud(true);
		transaction.setIsBulkChange(true);
		transaction.setIsFilterByAccount(false);

		if (oldCloudRevision >= newCloudRevision) {
			return;
		}

		Timing t = new Timing();
		HashMapOfEntityList<String, EntityFromCloud> records = extractChangeRecords(changes);
		t.checkpoint();
		records.forEach(new EntityList.ForEach<EntityFromCloud>() {
			@Override
			public void foreach(EntityFromCloud rec) {
				// Every row is stamped with this account and its old local revision; the changes
				// selector takes only revision_code above local_revision_code, so, as set here,
				// these rows stay out of the next upload's range.
				rec.setField("account_id", account.id().get());
				rec.setField("revision_code", oldLocalRevision);
			}
		});
		t.checkpoint();

		boolean hasCemeteryRecords = false;

		// Cemetery and account rows are handled specially and then removed, so the generic id,
		// reference and save steps see only ordinary tables.
		EntityList<EntityFromCloud> cemetery = records.get("record_cemetery");
		if (cemetery != null) {
			deleteCemeteryRecords(account, cemetery);
			records.remove("record_cemetery");
			hasCemeteryRecords = true;
		}

		EntityList<EntityFromCloud> accounts = records.get("accounts");
		if (accounts != null) {
			applyAccountChanges(account, accounts);
			records.remove("accounts");
		}
		t.checkpoint();

		// Must run before collectIDsForUIDs: the uids received in this batch, with their existing
		// or future ids, are what the reference lookup excludes.
		Map<String, Long> idFromUID = ensureIdsOfReceivedRecords(account, records);
		t.checkpoint();

		Set<String> arrivedUIDs = idFromUID.keySet();
		// Rows that arrived again are cleared from the cemetery, so they are not treated as
		// deleted.
		orm().cemeteryService().clearCemeteryRecords(arrivedUIDs, account.getId());
		t.checkpoint();

		collectIDsForUIDs(account, records, idFromUID);
		t.checkpoint();

		replaceUIDwithIDs(records, idFromUID);
		t.checkpoint();

		// Save all
		saveRecords(records);
		t.checkpoint();

		AccountEntity.AccountService accountService = orm().accountService();
		account.updateAxCloud(newCloudRevision);
		if (account.status().isPending()) {
			account.status().updateOk();
		}
		t.checkpoint();

		// Deletions may have removed the current shopping list, so one is ensured with revision
		// changes allowed.
		if (hasCemeteryRecords) {
			RevisionManager.setAllowChangingRevision(true);
			accountService.ensureCurrentShoppingList(account);
		}

		MightyLog.g("Applied changes from cloud in %s via Cloud Service", t);
	}

	/**
	 * Adds ids for referenced uids that are not part of this batch, with one query per referenced
	 * table. Example: an item pointing at list uid L1 that was not received looks up lists with
	 * uid L1 and maps L1 to the stored id.
	 */
	private void collectIDsForUIDs(final AccountEntity account, HashMapOfEntityList<String, EntityFromCloud> records,
			final Map<String, Long> idFromUID) {

		HashMapOfSet<String, String> referenceUIDs = extractReferences(records);

		referenceUIDs.removeValues(idFromUID.keySet());

		// Collect ids for UIDs
		for (String tableName : referenceUIDs.keySet()) {
			Set<String> uids = referenceUIDs.get(tableName);
			Class<? extends Entity> entityClass = orm().classByTableName.get(tableName);
			EntityList<? extends Entity> recs = orm()
					.select(entityClass)
					.where("account_id = ? AND uid IN (??1)", account.id(), uids)
					.get();
			for (Entity e : recs) {
				idFromUID.put(e.uid().get(), e.getId());
			}
		}
	}

	/**
	 * Writes the resolved id into each reference field. An unknown uid leaves the field null; it
	 * throws in tests or debug, and is only logged otherwise.
	 */
	private void replaceUIDwithIDs(HashMapOfEntityList<String, EntityFromCloud> records,
			final Map<String, Long> idFromUID) {
		records.forEach(new EntityList.ForEach<EntityFromCloud>() {
			@Override
			public void foreach(EntityFromCloud rec) {
				for (Map.Entry<String, String> entry : rec.referenceUIDs.entrySet()) {
					String fieldName = entry.getKey();
					String uid = entry.getValue();
					Long id = idFromUID.get(uid);
					rec.field(fieldName).set(id);
					if (id == null) {
						String msg = "ID not found for UID: " + uid + ", [" + rec.tableName + "." + fieldName + "]";
						boolean shouldCrash = TestHelper.isInTests() || SettingsWrapper.isDebug();
						if (shouldCrash) {
							throw new RuntimeException(msg);
						} else {
							MightyLog.e("SYNC ERROR: " + msg);
						}
					}
				}
			}
		});
	}

	/**
	 * Builds a real entity of the record's class without defaults and copies the received changes.
	 * For non-new records it also copies the original values that ensureIdsOfReceivedRecords
	 * filled from the stored row.
	 */
	private void saveRecords(HashMapOfEntityList<String, EntityFromCloud> records) {
		records.forEach(new EntityList.ForEach<EntityFromCloud>() {
			@Override
			public void foreach(EntityFromCloud rec) {
				Entity entity = orm().newEntity(rec.entityClass);
				entity.setIsSkipSetDefaults(true);
				entity.changes().putAll(rec.changes());
				if (!rec.isNew()) {
					entity.original().putAll(rec.original());
				}
				orm().transaction().save(entity);
			}
		});
	}

	/**
	 * For each reference field of a record's table, reads the uid-valued json field named by
	 * uidReferenceFieldFor. A non-empty uid is recorded under the referenced table and on the
	 * record; empty or missing values are skipped.
	 */
	private HashMapOfSet<String, String> extractReferences(HashMapOfEntityList<String, EntityFromCloud> records) {
		final HashMapOfSet<String, String> referenceUIDs = new HashMapOfSet<String, String>();
		records.forEach(new EntityList.ForEach<EntityFromCloud>() {
			@Override
			public void foreach(EntityFromCloud rec) {
				Entity sample = rec.sample;
				for (Map.Entry<String, String> pair : referencesOf(rec.getTableName()).entrySet()) {
					String refTable = pair.getValue();
					String referenceField = pair.getKey();
					String referenceFieldUID = sample.uidReferenceFieldFor(referenceField);
					String referenceUIDValue = rec.json.optString(referenceFieldUID);

					if (!TextUtils.isEmpty(referenceUIDValue)) {
						referenceUIDs.putValue(refTable, referenceUIDValue);
						rec.referenceUIDs.put(referenceField, referenceUIDValue);
					}
				}
			}
		});
		return referenceUIDs;
	}

	/**
	 * Per table, one query loads the stored rows matching the received uids. A match replaces the
	 * record's original with the stored values; a miss gets the next future id. It then maps each
	 * record's uid to the id it now carries, and a uid that repeats within a batch keeps the last
	 * record's id.
	 */
	private Map<String, Long> ensureIdsOfReceivedRecords(AccountEntity account,
			HashMapOfEntityList<String, EntityFromCloud> records) {

		for (String tableName : records.keySet()) {
			Class<? extends Entity> entityClass = orm().classByTableName.get(tableName);
			EntityList<EntityFromCloud> recs = records.get(tableName);
			Set<String> uids = recs.distinct("uid");
			EntityList<? extends Entity> existingList = orm().select(entityClass)
					.where("account_id = ? AND uid IN (??1)", account.id(), uids).get();

			for (EntityFromCloud e : recs) {
				Entity existing = existingList.findByUID(e.uid().get());
				if (existing != null) {
					e.original().clear();
					e.original().putAll(existing.values());
				} else {
					long id = futureIdOf(tableName);
					e.setFutureId(id);
				}
			}
		}

		final Map<String, Long> idFromUID = new HashMap<>();
		records.forEach(new EntityList.ForEach<EntityFromCloud>() {
			@Override
			public void foreach(EntityFromCloud rec) {
				idFromUID.put(rec.<String> field("uid").get(), rec.getId());
			}
		});
		return idFromUID;
	}

	/**
	 * The stamping step also put account_id on the account row, so it is removed before the fields
	 * are copied onto the local account. Settings are restored only for the current account.
	 */
	private void applyAccountChanges(AccountEntity account, EntityList<EntityFromCloud> accounts) {
		if (TestHelper.isInTests()) {
			if (accounts.size() != 1) {
				throw new RuntimeException("Should be exactly 1 account record.");
			}
		}

		for (EntityFromCloud rec : accounts) {
			rec.removeField("account_id");
			account.setIsReceivedFromCloud(true);
			account.copyFieldsUnsafe(rec.values());

			orm().transaction().save(account);
			if (account.isCurrent().getBool()) {
				orm().preferencesService().restoreSettingsFromAccount(account);
			}
		}
	}

	/**
	 * Groups cemetery rows by table_name into sets of uids, then deletes per table.
	 */
	private void deleteCemeteryRecords(AccountEntity account, EntityList<EntityFromCloud> cemeteryRecords) {
		HashMapOfSet<String, String> cemetery = new HashMapOfSet<String, String>();
		for (EntityFromCloud e : cemeteryRecords) {
			String tableName = e.<String> field("table_name").get();
			String uid = e.<String> field("uid").get();
			cemetery.putValue(tableName, uid);
		}

		deleteCemeteryRecords(account, cemetery);
	}

	/**
	 * Deletes each matching row of this account through the transaction, marked as received from
	 * the cloud.
	 */
	private void deleteCemeteryRecords(AccountEntity account, HashMapOfSet<String, String> cemetery) {
		for (String tableName : cemetery.keySet()) {
			Class<? extends Entity> cls = orm().classByTableName.get(tableName);
			Set<String> uids = cemetery.get(tableName);
			String condition = "account_id = ? AND uid IN (??1)";
			Object[] args = { account.id(), uids };

			EntityList<? extends Entity> listing = orm().select(cls).where(condition, args).get();
			for (Entity e : listing) {
				e.setIsReceivedFromCloud(true);
				orm().transaction().delete(e);
			}
		}
	}

	/**
	 * Extract parsed fields from changes records
	 */
	public HashMapOfEntityList<String, EntityFromCloud> extractChangeRecords(JSONObject changes) {
		HashMapOfEntityList<String, EntityFromCloud> result = new HashMapOfEntityList<String, EntityFromCloud>();
		extractChangeRecords(result, changes);
		return result;
	}

	/**
	 * Each key of changes is a table name whose value is an array of rows. Unknown tables throw in
	 * tests and are skipped otherwise. Local-only columns are excluded from what a row may set,
	 * and accounts accept only getAcceptableFieldsFromCloud. Each row becomes one EntityFromCloud,
	 * grouped under its table name.
	 */
	public void extractChangeRecords(HashMapOfEntityList<String, EntityFromCloud> result, JSONObject changes) {
		for (Iterator<String> it = changes.keys(); it.hasNext();) {
			String tableName = it.next();

			Class<? extends Entity> entityClass = orm().classByTableName.get(tableName);
			if (entityClass == null) {
				if (TestHelper.isInTests()) {
					throw new RuntimeException("Entity class not found for table: " + tableName);
				} else {
					continue;
				}
			}

			Set<String> tableFields = new LinkedHashSet<String>(orm().tableColumns(tableName));
			tableFields.removeAll(Arrays.asList("_id", "revision_code", "account_id", "group_sort",
					"is_hidden", "is_outdated", "is_anylist", "is_ignore_anylist"));

			if (TextUtils.equals("accounts", tableName)) {
				tableFields.clear();
				tableFields.addAll(orm().sampleOf(AccountEntity.class).getAcceptableFieldsFromCloud());
			}

			JSONArray tableRows = changes.optJSONArray(tableName);
			for (int i = 0; i < tableRows.length(); i++) {
				JSONObject row = tableRows.optJSONObject(i);
				EntityFromCloud e = orm().newEntity(EntityFromCloud.class);
				e.setTableName(tableName);
				e.setColumns(tableFields);
				e.changes().populateWith(row, tableFields, true);
				e.entityClass = entityClass;
				e.sample = orm().sampleOf(entityClass);
				e.json = row;
				result.put(tableName, e);
			}
		}
	}

	/**
	 * Cached per table, so each table's sample is asked for its references only once per instance.
	 */
	protected Map<String, String> referencesOf(String tableName) {
		Map<String, String> result = cachedReferences.get(tableName);
		if (result == null) {
			Class<? extends Entity> entityClass = orm().classByTableName.get(tableName);
			result = orm().sampleOf(entityClass).references();
			cachedReferences.put(tableName, result);
		}
		return result;
	}

	/**
	 * On the first call for a table, reads MAX(_id) across all accounts and adds 1; later calls
	 * add 1 to the cached value. Example: max 120 gives 121, then 122.
	 */
	private long futureIdOf(String tableName) {
		Class<? extends Entity> entityClass = orm().classByTableName.get(tableName);
		Long futureId = futureTableIds.get(tableName);
		if (futureId == null) {
			long id = orm().valueOf("MAX(_id)", entityClass).setIsFilterByAccount(false).<SweetField> get()
					.getLong(0);
			futureId = id + 1;
		} else {
			futureId += 1;
		}
		futureTableIds.put(tableName, futureId);
		return futureId;
	}
}
