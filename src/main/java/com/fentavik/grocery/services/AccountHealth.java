/*
 * Checks one account's rows in the local database for consistency problems and either reports them
 * or repairs them. Each Doctor subclass supplies examine(), which decides whether the account is
 * healthy and often collects the offending rows as fetchable lists or cursor browsers, and fix(),
 * which repairs them. performExam drives one doctor, and HealthChart sorts the doctors into good
 * and bad sets. diagnose and fix run every doctor inside an ORM transaction with account filtering
 * switched off, so queries can see rows of every account. Doctors cache their verdict, so the
 * doctor set has to be rebuilt with clearDoctors before an account is examined again.
 */
package com.fentavik.grocery.services;

import android.text.TextUtils;

import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyEntity;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.db.AccountCreateService;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.entities.AisleEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.OptionsOldEntity;
import com.fentavik.grocery.entities.UnitEntity;
import com.fentavik.grocery.models.ListTypeModel;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.TestHelper;
import com.renvatro.cursors.CursorBrowser;
import com.renvatro.cursors.SweetSelector;
import com.renvatro.cursors.SweetSelectorCondition;
import com.renvatro.cursors.SweetSelectorRawQuery;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityFields;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;
import com.renvatro.main.Transaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountHealth extends MightyORMService implements EntityFields {

	/**
	 * Caps sampling: each fetchable list is read in batches of this size, and each browser
	 * contributes at most this many rows. Integrity also reads this many rows for its details.
	 */
	static final long FETCH_SAMPLES = 10;
	
	public AccountHealth(RenvaTro orm) {
		super(orm);
	}
	
	/**
	 * Holds the outcome of one run. Both sets keep the order in which populate visited the
	 * doctors.
	 */
	public static class HealthChart {
		Set<Doctor> good = new LinkedHashSet<>();
		Set<Doctor> bad = new LinkedHashSet<>();
		
		/**
		 * An empty chart is not good. At least one doctor must have passed and none may have
		 * failed.
		 */
		public boolean isGood() {
			return bad.size() == 0 && good.size() > 0;
		}
		
		@Override
		public String toString() {
			return  bad.size() == 0 ? "All is good: " + good.size() : "Account health problems:\n" + bad.toString() + "\nGood: " + good.toString();
		}
		
		/**
		 * Runs the doctors in the set's iteration order. Doctors that already hold a verdict from
		 * an earlier run are not examined again; performExam returns their cached result.
		 */
		public void populate(Set<Doctor> doctors, AccountEntity account, boolean fix) {
			for (Doctor d : doctors) {
				d.setAccount(account);
				MightyLog.g("Account Health Check: %s", d.name);
				if (d.performExam(fix)) {
					good.add(d);
				} else {
					bad.add(d);
				}
			}
		}
	}

	/**
	 * Inner, non-static class, so every doctor reaches the enclosing service's orm(). examine()
	 * fills the patient collections, and fix() may consume them.
	 */
	abstract class Doctor {
		public Doctor(String name) {
			this.name = name;
		}
		String name;
		AccountEntity account;
		/**
		 * Null means this doctor has not been examined yet. performExam only runs examine() while
		 * it is null.
		 */
		Boolean isOK;
		protected boolean isWillFix = false;
		/**
		 * Accumulates sizeTotal() or size() as each patient collection is added, including
		 * collections that were empty and closed.
		 */
		protected long mFetchablePatientsCount = 0;
		protected List<EntityList<? extends Entity>> sickLists = new ArrayList<EntityList<? extends Entity>>();
		protected List<CursorBrowser<? extends Entity>> sickBrowsers = new ArrayList<CursorBrowser<? extends Entity>>();
		/**
		 * Sample rows copied out of the patient collections for reporting. They are kept after
		 * closePatients so that toString can still print them.
		 */
		protected EntityList<Entity> sickSamples2 = new EntityList<Entity>();
		abstract protected boolean examine();
		public abstract void fix();
		
		public void setAccount(AccountEntity account) {
			this.account = account;
		}
		
		/**
		 * Every call first turns off account filtering on the current transaction, so examine and
		 * fix queries see all accounts. An account whose status is old passes without being
		 * examined, and isOK stays null. In fix mode, fix() runs only when examine failed, and the
		 * value returned is still the verdict from before the fix. In report mode, samples are
		 * taken first and the patient collections are closed afterwards.
		 */
		public final boolean performExam(boolean fix) {
			orm().transaction().setIsFilterByAccount(false);
			isWillFix = fix;
			if (isOK == null) {
				if (account.status().isOld()) {
					return true;
				}
				isOK = examine();
				if (isWillFix) {
					if (!isOK) {
						fix();
					}
				} else {
					pickSamplePatients();
					closePatients();
				}
			}
			return isOK;
		}
		
		/**
		 * Empty lists are closed right away so they do not hold a cursor. Only lists with rows are
		 * kept for sampling or fixing.
		 */
		protected void addPatients(EntityList<? extends Entity> patients) {
			long patientCount = patients.sizeTotal();
			mFetchablePatientsCount += patientCount;
			if (patientCount > 0) {
				sickLists.add(patients);
			} else {
				patients.close();
			}
		}
		
		protected void addPatients(CursorBrowser<? extends Entity> patients) {
			long patientCount = patients.size();
			mFetchablePatientsCount += patientCount;
			if (patientCount > 0) {
				sickBrowsers.add(patients);
			} else {
				patients.close();
			}
		}
		/**
		 * Re-reads the current sizes of the kept collections and the samples instead of relying on
		 * mFetchablePatientsCount.
		 */
		protected boolean hasPatients() {
			for (EntityList<? extends Entity> list : sickLists) {
				if (list.sizeTotal() > 0) {
					return true;
				}
			}
			for (CursorBrowser<? extends Entity> list : sickBrowsers) {
				if (list.size() > 0) {
					return true;
				}
			}
			if (sickSamples2.sizeTotal() > 0) {
				return true;
			}
			return false;
		}
		protected long patientCount() {
			return mFetchablePatientsCount + sickSamples2.sizeTotal();
		}
		/**
		 * Closes every list and browser but empties only sickLists. sickSamples2 is left for
		 * reporting.
		 */
		protected void closePatients() {  
			for (EntityList<? extends Entity> list : sickLists) {
				list.close();
			}
			for (CursorBrowser<? extends Entity> list : sickBrowsers) {
				list.close();
			}
			sickLists.clear();
		}
		
		/**
		 * Lists are pulled in batches of 100, and each batch is passed to the callback. An
		 * exception ends that list only; it is logged and the next list is tried. Each browser is
		 * walked once and always closed in finally. The samples are visited last.
		 */
		protected void forEachPatient(EntityList.ForEach<Entity> foreach) {
			for (EntityList<? extends Entity> patients : sickLists) {
				EntityList<Entity> fetched = (EntityList<Entity>) patients;
				try {
					while (fetched.fetch(100)) {
						fetched.forEach(foreach);
						MightyLog.g("Fixed %s records in doctor: %s", fetched.size(), name);
					}
				} catch (Exception e) {
					MightyLog.e("Health exception for [%s]\n%s", name, e);
				}
			}
			for (CursorBrowser<? extends Entity> patients : sickBrowsers) {
				try { patients.forEach(foreach); } catch (Exception e) {
					MightyLog.e("Health exception for [%s]\n%s", name, e);
				} finally { patients.close(); }
			}
			sickSamples2.forEach(foreach);
		}
		/**
		 * Fetching samples consumes the fetchable lists, so this is only allowed in report mode.
		 * As soon as 10 or more samples are held, the list loop returns, which also skips the
		 * browsers. Example: if the first list has 25 rows, the first fetch adds its batch and the
		 * second fetch sees 10 samples and returns.
		 */
		protected void pickSamplePatients() {
			if (isWillFix) { 
				throw new RuntimeException("Don't pick samples because fix won't work properly");
			}
			for (EntityList<? extends Entity> list : sickLists) {
				while (list.fetch(FETCH_SAMPLES)) {
					if (sickSamples2.size() >= FETCH_SAMPLES) {
						return;
					} else {
						sickSamples2.addAll((EntityList<Entity>) list);
					}
				}
			}
			for (CursorBrowser<? extends Entity> list : sickBrowsers) {
				int count = 0;
				for (Entity entity : (CursorBrowser<Entity>)list) {
					sickSamples2.add(entity);
					count++;
					if (count >= FETCH_SAMPLES) {
						break;
					}
				}
			}		
		}
		@Override
		public String toString() {
			String title;
			if (isOK == null) {
				title = "Unknown";
			} else if (isOK) {
				title = "OK";
			} else {
				title = "FAIL [" + patientCount() + "]";
			}
			return name + ": " + title + " @Account." + account.id().get() + " " + (sickSamples2.size() > 0 ? " " + sickSamples2.toString() : "" );
		}
	}
	
	/**
	 * Flags rows of every syncable type in this account whose uid is missing or too short, and
	 * rows that share a uid.
	 */
	class DoctorUID extends Doctor {
		public DoctorUID() {
			super("uid");
		}
		
		/**
		 * The LENGTH test treats any uid of fewer than 5 characters as blank. For example, "ab12"
		 * matches.
		 */
		final String filter_blank_uid_and_account = "account_id = ? AND (uid IS NULL OR LENGTH(uid) < 5)"; 
		
		@Override
		public boolean examine() {
			for (Class<? extends Entity> type : orm().syncableClasses()) {
				EntityList<? extends Entity> patients = orm().select(type).where(filter_blank_uid_and_account, account.getId()).fetchable(true).get();
				addPatients(patients);
			}
			examForDuplicateUIDs();
			return !hasPatients();
		}
		/**
		 * For each type, the blank-uid query is repeated until it returns nothing. Each pass gives
		 * every matched row a freshly generated uid, so the rows drop out of the filter. sickLists
		 * is cleared before each pass so that forEachPatient only walks the current list.
		 * Duplicates are searched for only after the blanks are filled, and every row in a
		 * duplicate group gets a new uid.
		 */
		@Override
		public void fix() {
			EntityList.ForEach<Entity> foreach = new EntityList.ForEach<Entity>() {
				@Override
				public void foreach(Entity e) {
					String uid = orm().generateUID(); 
					// The table name comes from the row itself because the callback receives rows
					// of every syncable type.
					String sql = String.format("UPDATE %s SET uid = ? WHERE _id = ?", e.getTableName());
					orm().execSQL(sql, uid, e.id());
				}
			};
			for (Class<? extends Entity> type : orm().syncableClasses()) {
				boolean hasRecords = true;
				while (hasRecords) {
					EntityList<? extends Entity> patients = orm().select(type).where(filter_blank_uid_and_account, account.getId()).fetchable(true).get();
					if (patients.sizeTotal() <= 0) {
						patients.close();
						break;
					}
					patients.setMaxFetchSize(100);
					sickLists.clear();
					addPatients(patients);
					forEachPatient(foreach);
				}
			}
			sickLists.clear();
			examForDuplicateUIDs();
			forEachPatient(foreach);
		}
		/**
		 * The subquery groups the whole table by uid and account_id. A uid therefore counts as
		 * duplicated when any one account holds it more than once, and the outer condition keeps
		 * only this account's rows with that uid.
		 */
		protected void examForDuplicateUIDs() {
			for (Class<? extends Entity> type : orm().syncableClasses()) {
				String tableName = orm().sampleOf(type).getTableName();
				String sql = "account_id = ? AND uid" + 
						" IN (SELECT uid FROM " + tableName + " GROUP BY " + 
						"uid, account_id HAVING COUNT(*) > 1)";
				EntityList<? extends Entity> patients = orm().select(type).where(sql, account.getId()).fetchable(true).get();
				addPatients(patients);
			}
		}
	}
	
	/**
	 * Looks at each reference field that a syncable type declares through referenceSamples(). It
	 * flags rows whose reference points at no existing _id, and rows that point at a row owned by
	 * another account.
	 */
	class DoctorIntegrity extends Doctor  implements ModelFields.TaltaLioTableNames {
		public DoctorIntegrity() {
			super("Integrity");
		}
		
		/**
		 * Keyed by the row's full string, so a row flagged by two checks keeps only the last
		 * message.
		 */
		Map<Object, String> details = new HashMap<>();
		
		@Override
		public String toString() {
			return super.toString() + "\nDetails: " + details.toString();
		}
		
		@Override
		public boolean examine() {
			for (Class<? extends Entity> type : orm().syncableClasses()) {
				final MightyEntity sample = orm().sampleOf(type).as(MightyEntity.class);
				for (Map.Entry<String, Entity> entry : sample.referenceSamples().entrySet()) {
					final String referenceFieldName = entry.getKey(); //"list_id"
					Entity referenceSample = entry.getValue();
					final String referenceTableName = referenceSample.getTableName(); //"lists"
					
					// Under SQL rules, a NULL reference makes NOT IN yield NULL, so rows with no
					// reference are not counted as dead links.
					String deadLinkSql = String.format("account_id = ? AND %s NOT IN (SELECT _id FROM %s)", 
							referenceFieldName, referenceTableName);
					SweetSelector<Entity> deadLinkSelector = new SweetSelectorCondition<Entity>(
							orm(), type, deadLinkSql, account.getId()).fetchable(true); 
					
					EntityList<? extends Entity> deadLinkPatients = deadLinkSelector.asFetchableList();
					String crossAccountSql = String.format("account_id = ? AND %s IN (SELECT _id FROM %s WHERE account_id <> ?)", 
							referenceFieldName, referenceTableName);
					SweetSelector<Entity> crossAccountSelector = new SweetSelectorCondition<Entity>(
							orm(), type, crossAccountSql, account.getId(), account.getId()).fetchable(true); 
					
					EntityList<Entity> crossAccountPatients = crossAccountSelector.asFetchableList();
					addPatients(deadLinkPatients);
					addPatients(crossAccountPatients);
					
					// A second list is built from the same selector for the details. This leaves
					// the list given to addPatients unfetched, so fix can still walk it.
					if (deadLinkPatients.sizeTotal() > 0) {
						EntityList<Entity> deadLinkSample = deadLinkSelector.asFetchableList();
						deadLinkSample.fetch(FETCH_SAMPLES);
						deadLinkSample.forEach(new EntityList.ForEach<Entity>() {
							@Override
							public void foreach(Entity rec) {
								details.put(rec.toStringFull(), "Dead link from [" + referenceFieldName + "] to [" + referenceTableName + "._id]");
							}
						});
					}
					if (crossAccountPatients.sizeTotal() > 0) {
						EntityList<Entity> crossAccountSample = crossAccountSelector.asFetchableList();
						crossAccountSample.fetch(FETCH_SAMPLES);
						crossAccountSample.forEach(new EntityList.ForEach<Entity>() {
							@Override
							public void foreach(Entity rec) {
								details.put(rec.toStringFull(), "Cross-account link from [" + referenceFieldName + "] to [" + referenceTableName + "._id]");
							}
						});
					}
				}
			}
			return !hasPatients();
		}

		/**
		 * The fixed deletes and the parent_id reset are not limited by account_id. They first drop
		 * orphaned meals, aisles, recipe items, history items, items and list links, then detach
		 * lists from missing parents. Aisle references left dangling in this account are pointed
		 * at the account's other aisle. Finally, each flagged row repairs its own references
		 * through fixReferences() and is saved.
		 */
		@Override
        public void fix() {
			orm().execSQL("DELETE FROM meals WHERE recipe_id NOT IN (" +
					"\tSELECT _id FROM recipes )");

	        orm().execSQL("DELETE FROM aisles WHERE list_id NOT IN (" +
	                "\tSELECT _id FROM lists )");
	        
			orm().execSQL("DELETE FROM recipe_items WHERE recipe_id NOT IN (" +
	                "\tSELECT _id FROM recipes )");
	        
	        orm().execSQL("DELETE FROM history_items WHERE receipt_id NOT IN (" +
	                "\tSELECT _id FROM receipts )");
	        
	        orm().execSQL("DELETE FROM items WHERE list_id NOT IN (" +
	                "\tSELECT _id FROM lists )");
	        
	        String sqlListLinks = "DELETE FROM list_links WHERE parent_id NOT IN (" +
	                "\tSELECT _id FROM lists ) OR child_id NOT IN (" +
	                "\tSELECT _id FROM lists )";
	        orm().execSQL(sqlListLinks);
	        
	        orm().execSQL("UPDATE lists SET parent_id = NULL " +
	                "WHERE parent_id IS NOT NULL   " + 
	                "AND parent_id NOT IN (" +
	                "\t   SELECT _id FROM lists )");
	        
	        // The aisle id returned here is bound as the first parameter of each UPDATE below, and
	        // the account id as the second.
	        long ensureOtherId = orm().aisleService().ensureOtherAisleEntity(account.getId()).getId();
	        String[] tables = new String[] {"recipe_items", "products", "items", "history_items"};
	        for (String tableName : tables) {
	        	String sql = "UPDATE " + tableName + " SET aisle_id = ? " +
	                "WHERE aisle_id IS NOT NULL " +
	                " AND aisle_id NOT IN (" +
	                "\tSELECT _id FROM aisles ) AND account_id = ?";
	        	orm().execSQL(sql, ensureOtherId, account.getId());
	        }

			forEachPatient(new EntityList.ForEach<Entity>() {
				@Override
                public void foreach(final Entity rec) {
					MightyEntity e = rec.as(MightyEntity.class);
					if (e != null) {
						e.fixReferences();
						orm().transaction().save(e);
					}
                }
			});
		}
	}

	/**
	 * Healthy when the account has at least one system unit.
	 */
	class DoctorUnits extends Doctor {
		public DoctorUnits() {
			super("Units");
		}
		
		@Override
		public boolean examine() {
			long unitSystem = orm().countOf(UnitEntity.class).where("is_system = 1 AND account_id = ?", account.id()).get();
			return unitSystem > 0;
		}

		/**
		 * Account filtering is on only while the units import runs and is awaited, and it is
		 * switched back off so the doctors that follow still see every account.
		 */
		@Override
		public void fix() {
			Transaction transaction = orm().transaction();
			transaction.setIsFilterByAccount(true);
			UnitEntity.UnitsService service = orm().unitsService();
			service.importUnits(service.getUnitsResId(), true).awaitSafe();
			transaction.setIsFilterByAccount(false);
		}
	}	

	/**
	 * Finds numeric columns stored as text that contain separators or stray characters, and
	 * rewrites them as decimals.
	 */
	class DoctorAsterisks extends Doctor implements ModelFields.ItemModelFields, ModelFields.TaltaLioTableNames, ModelFields.UnitsModelFields {
		public DoctorAsterisks() {
			super("Asterisks");
		}
		
		/**
		 * Adds up the matching rows over all tables. A single match in any table fails the exam.
		 */
		@Override
		public boolean examine() {
			long total = 0;
			for (String tableName : tables()) {
				String condition = formatCondition(tableName);
				long rowCount = orm().valueOf(String.format("SELECT COUNT(*) FROM %s WHERE %s", tableName, condition), account.id()).getLong(0L);
				total += rowCount;
			}
			return total == 0;
		}

		protected String[] tables() {
			return new String[]{"items", "products", "history_items", "recipe_items", "units"};
		}
		
		protected String[] replacements() {
			return new String[]{"*", "#", ",", " ", "/", "+", "-"};
		}
		
		protected String[] floatFields() {
			return new String[]{"quantity", "unit_price", "price", "tax_percent", "discount_amount", "consumption_rate", "reorder_qty", "increment", "base_ratio", "target_qty", "compare_price"};
		}
		
		/**
		 * For each listed numeric column that the table actually has, this ORs together several
		 * tests. The column may contain one of "*", "#", ",", space or "/". It may contain "+" or
		 * "-" after its first character. It may hold more than one dot. Or it may differ from its
		 * CAST to decimal. For example, "1.2.3" has length 5, minus 3 without the dots, which
		 * gives 2, so it matches.
		 */
		private String formatCondition(String tableName) {
			Collection<String> columns = orm().tableColumns(tableName);
			List<String> tokens = new ArrayList<String>();
			for (String column : floatFields()) {
				if (columns.contains(column)) {
					for (String asterisk : replacements()) {
						String token;
						if (TextUtils.equals(asterisk, "-")) {
							token = "SUBSTR(" + column + ", 2) LIKE '%" + asterisk + "%'";  // skip first character as it may be a minus
						} else if (TextUtils.equals(asterisk, "+")) {
							token = "SUBSTR(" + column + ", 2) LIKE '%" + asterisk + "%'";  // skip first character as it may be a plus
						} else {
							token = column + " LIKE '%" + asterisk + "%'";
						}
						tokens.add(token);
					}
					tokens.add(String.format("LENGTH(%s) - LENGTH(REPLACE(%s, '.', '')) > 1", column, column));
					
					tokens.add(column + " <> CAST(" + column + " AS decimal)");
				}
			}
			return "account_id = ? AND (" + TextUtils.join(" OR ", tokens) + ")";
		}
		
		/**
		 * Wraps the column in nested REPLACE calls that turn every replacement except "-" into
		 * ".". The first character is then kept, and "-" or "+" in the rest become ".". Example:
		 * "-2*5" becomes "-2.5", keeps "-", turns the rest "2.5" into "2.5", and casts to -2.5.
		 * The result is one assignment per numeric column present, joined by commas.
		 */
		private String formatUpdate(String tableName) {
			Collection<String> columns = orm().tableColumns(tableName);
			String head = "";
			String tail = "";
			for (String asterisk : replacements()) {
				if (!TextUtils.equals(asterisk, "-")) {  // minus is handled separately below
					head += "REPLACE(";
					tail += ", '" + asterisk + "', '.')";
				}
			}
			List<String> tokens = new ArrayList<String>();
			for (String column : floatFields()) {
				if (columns.contains(column)) {
					String columnExpr = head + column + tail;
					
					// first char may be a minus sign and is kept as is
					String decimalExpr = "SUBSTR(" + columnExpr + ", 1,1) || IFNULL(REPLACE(REPLACE(SUBSTR(" + columnExpr + ", 2), '-', '.'), '+', '.'), '')";
					String token = column + " = CAST(" + decimalExpr + " AS decimal)";
					tokens.add(token);
				}
			}
			return TextUtils.join(", ", tokens);
		}
		/**
		 * Only rows matching the exam condition are updated, but every numeric column of such a
		 * row is rewritten. A plain value like 12.5 comes through unchanged.
		 */
		@Override
		public void fix() {
			for (String tableName : tables()) {
				String condition = formatCondition(tableName);
				String sql	= String.format("UPDATE %s SET %s WHERE %s", tableName, formatUpdate(tableName), condition);
				orm().execSQL(sql , account.id());
			}
		}
	}
	
	/**
	 * Fails when an item has a name or details but no fullname.
	 */
	class DoctorFullname extends Doctor {
		public DoctorFullname() {
			super("Fullname");
		}
		@Override
		public boolean examine() {
			long quantity = orm().valueOf("SELECT COUNT(*) FROM items WHERE fullname IS NULL "
							+ " AND (name IS NOT NULL OR details IS NOT NULL)"
							+ " AND account_id = ?", account.id()).getLong(0L);
			return quantity == 0;
		}

		/**
		 * Builds fullname as the name, a newline, then the details, dropping whichever is NULL.
		 * For example, "Milk" and "2L" become "Milk\n2L", and a NULL name with "2L" becomes
		 * "\n2L".
		 */
		@Override
		public void fix() {
			orm().execSQL("UPDATE items SET fullname = IFNULL(name, '') || IFNULL('\n' || details, '')"
					+ " WHERE fullname IS NULL "
					+ " AND (name IS NOT NULL OR details IS NOT NULL)"
					+ " AND account_id = ?", account.id()).awaitSafe();
		}
	}
	
	class DoctorAnyList extends Doctor {
		public DoctorAnyList() {
			super("AnyList");
		}
		
		/**
		 * Healthy only with exactly one anylist-type list in the account and no aisle config on
		 * it. The size check comes first, so get(0) is never reached on an empty result. With no
		 * anylist at all, the code logs whether a list with id 1 exists.
		 */
		@Override
		public boolean examine() {
			EntityList<ListEntity> result = selectAnyLists();
			if (result.size() == 0) {
				ListEntity anylist = orm().selectOne(ListEntity.class, 1L).get();
				if (anylist != null) {
					MightyLog.e("Health: Anylist not found but there is List #1: %s", anylist.values());
				}
			}
			if (result.size() > 1) {
				addPatients(result);
			}
			return !hasPatients() && result.size() == 1 && result.get(0).aisleConfigId().isNull();
		}

		/**
		 * With no anylist, one is created while account filtering is on. Otherwise the first
		 * result keeps the role and loses its aisle config. Every extra becomes a shopping list
		 * with a recovered suffix on its name, so it no longer matches the anylist query.
		 */
		@Override
		public void fix() {
			EntityList<ListEntity> result = selectAnyLists();
			if (result.size() == 0) {
				orm().transaction().setIsFilterByAccount(true);
				AccountCreateService service = new AccountCreateService(orm());
				service.createAnyList();
				orm().transaction().setIsFilterByAccount(false);
			} else {
				ListEntity anylist = result.get(0);
				if (!anylist.aisleConfigId().isNull()) {
					anylist.aisleConfigId().setNull();
					orm().transaction().save(anylist);
				}
				for (int i = 1; i < result.size(); i++) {
					ListEntity e = result.get(i);
					e.listtype().set("shopping");
					String newName = e.name().get() + " " + Rx.string(R.string.sys_recovered);
					e.name().set(newName);
					orm().transaction().save(e);
				}
			}
		}
		
		private EntityList<ListEntity> selectAnyLists() {
			EntityList<ListEntity> result = orm().select(ListEntity.class)
					.where("(listtype = ?)" +
							" AND account_id = ?", "anylist", account.id())
					.get();
			return result;
		}
	}
	
	class DoctorAnyListAisles extends Doctor {
		public DoctorAnyListAisles() {
			super("AnyListAisles");
		}
		
		/**
		 * Aisles of the account's anylist must all be top level. Any aisle with a parent is a
		 * patient.
		 */
		@Override
		public boolean examine() {
			long anylistId = orm().listService().getAnylistId(account.getId());
			EntityList<AisleEntity> patients = orm().select(AisleEntity.class)
					.where("list_id = ? AND parent_id IS NOT NULL", anylistId)
					.fetchable(true).get();
			addPatients(patients);
			return !hasPatients();
		}

		@Override
		public void fix() {
			long anylistId = orm().listService().getAnylistId(account.getId());
			orm().execSQL("UPDATE aisles SET parent_id = NULL "
					+ "WHERE parent_id IS NOT NULL  "
					+ " AND list_id = ? "
					, anylistId);
		}
	}
	
	class DoctorMultipleChildrenOfAisles extends Doctor {
		public DoctorMultipleChildrenOfAisles() {
			super("MultipleChildrenOfAisles");
		}
		
		@Override
		public boolean examine() {
			EntityList<Entity> patients = selectDuplicateChildren();
			addPatients(patients);
			return !hasPatients();
		}

		/**
		 * Groups the account's child aisles by list and parent and keeps groups with more than one
		 * aisle. The account id is concatenated into the SQL as a number.
		 */
		protected EntityList<Entity> selectDuplicateChildren() {
			SweetSelectorRawQuery<Entity> selector = orm().rawQuery(Entity.class,
					"SELECT list_id, parent_id, COUNT(*) AS _count FROM "
					+   "aisles WHERE parent_id IS NOT NULL AND account_id = " + account.getId()
					+	" GROUP BY list_id, parent_id HAVING COUNT(*) > 1");
			return selector.fetchable(true).get();
		}

		/**
		 * Walks each duplicate group and keeps the parent of the first aisle returned. With no
		 * ORDER BY, that is whatever order the query yields. Example: three aisles under parent 7
		 * in list 3 leave one attached and two with a NULL parent.
		 */
		@Override
		public void fix() { // fix by leaving the first record as is but clearing parents for all the rest
			EntityList<Entity> patients = selectDuplicateChildren();
			patients.fetchAll();
			
			for (Entity e : patients) {
				Long listId = e.field("list_id").getLong();
				Long parentId = e.field("parent_id").getLong();
				EntityList<AisleEntity> aisles = orm().select(AisleEntity.class)
						.where("list_id = ? AND parent_id = ?", listId, parentId)
						.get();
				long count = 0;
				for (AisleEntity a : aisles) {
					count++;
					if (count != 1) {
						a.parentId().setNull();
						orm().transaction().save(a);
					}
				}
			}
		}
	}
	
	class DoctorFavoritesList extends Doctor {
		public DoctorFavoritesList() {
			super("FavoritesList");
		}
		
		/**
		 * Healthy only with exactly one system, top-level favorites list in this account. More
		 * than one marks every match as a patient.
		 */
		@Override
		public boolean examine() {
			boolean healthy = true;
			EntityList<ListEntity> result = selectSystemFavoritesList();
			if (result.sizeTotal() > 1) {
				addPatients(result);
			}
			healthy = result.size() == 1;
			return healthy;
		}

		/**
		 * Exactly one needs nothing. None creates the list with account filtering on. Extras after
		 * the first are turned into renamed shopping lists, which takes them out of the favorites
		 * query.
		 */
		@Override
		public void fix() {
			EntityList<ListEntity> result = selectSystemFavoritesList();
			if (result.size() == 1) { // all good
			} else if (result.size() == 0) {
				orm().transaction().setIsFilterByAccount(true);
				AccountCreateService service = new AccountCreateService(orm());
				service.createFavoritesList();
				orm().transaction().setIsFilterByAccount(false);
			} else {
				for (int i = 1; i < result.size(); i++) {
					ListEntity e = result.get(i);
					e.listtype().set("shopping");
					String newName = e.name().get() + " " + Rx.string(R.string.sys_recovered);
					e.name().set(newName);
					orm().transaction().save(e);
				}
			}
		}
		
		private EntityList<ListEntity> selectSystemFavoritesList() {
			EntityList<ListEntity> result = orm().select(ListEntity.class)
					.where("(listtype = ?)" +
							" AND account_id = ? AND is_system = 1 AND parent_id IS NULL", "favorites", account.id())
					.get();
			return result;
		}
	}
	class DoctorGroceriesList extends Doctor {
		public DoctorGroceriesList() {
			super("GroceriesList");
		}
		
		@Override
		public boolean examine() {
			ListEntity someList = selectGroceriesList();
			return someList != null;
		}

		/**
		 * Looks for any list whose type is among LISTTYPES_SHOPPING_AND_MASTER, passed through the
		 * ??1 placeholder. One match is enough to pass.
		 */
		private ListEntity selectGroceriesList() {
			ListEntity someList = orm().selectOne(ListEntity.class, 
					"listtype IN (??1) AND account_id = ?", 
					ListTypeModel.LISTTYPES_SHOPPING_AND_MASTER, account.id())
					.get();
			return someList;
		}

        @Override
		public void fix() {
			orm().transaction().setIsFilterByAccount(true);
			AccountCreateService service = new AccountCreateService(orm());
			service.createGroceryList();
			orm().transaction().setIsFilterByAccount(false);
		}
	}
	
	class DoctorOtherAisle extends Doctor {
		public DoctorOtherAisle() {
			super("OterAisle");
		}
		
		/**
		 * Healthy only with exactly one system aisle in the account. More than one marks them all
		 * as patients.
		 */
		@Override
		public boolean examine() {
			boolean healthy = true;
			EntityList<AisleEntity> others = orm().select(AisleEntity.class).where(
					"is_system = 1 AND account_id = ?", account.id()).get();
			if (others.size() > 1) {
				addPatients(others);
			}
			healthy = others.size() == 1;
			return healthy;
		}

		@Override
		public void fix() {
			orm().aisleService().ensureOtherAisleEntity(account.getId());
		}
	}
	
	class DoctorRevisionCode extends Doctor {
		public DoctorRevisionCode() {
			super("RevisionCode");
		}
		long maxRevisionCode = 0; 
		/**
		 * Takes the highest revision_code over all syncable tables and the account table's
		 * local_revision_code, and fails if it is ahead of the current revision. Example: items
		 * max 120, local 95, current 100 gives a maximum of 120, which is above 100, so the exam
		 * fails.
		 */
		@Override
		public boolean examine() {
			maxRevisionCode = 0;
			for (Class<? extends Entity> entityClass : orm().syncableClasses()) {
				long entityRevisionCode = orm().valueOf("MAX(revision_code)", entityClass).getLong(0L);  
				maxRevisionCode = Math.max(maxRevisionCode, entityRevisionCode);
			}
			long localRevision = orm().valueOf("local_revision_code", AccountEntity.class).getLong(0L);
			maxRevisionCode = Math.max(localRevision, maxRevisionCode);
			long currentRevision = RevisionManager.getCurrentRevision();
			return maxRevisionCode <= currentRevision;
		}

		/**
		 * Depends on maxRevisionCode stored by examine, which performExam always runs first.
		 */
		@Override
		public void fix() {
			RevisionManager.forceUseRevisionCode(maxRevisionCode);
		}
	}
	
	class DoctorOptions extends Doctor {
		public DoctorOptions() {
			super("Options");
		}
		@Override
		public boolean examine() {
			long quantity = orm().countOf(OptionsOldEntity.class).where("account_id = ?", account.id()).get();
			return quantity == 0;
		}

		/**
		 * Uses the transaction's account id, which diagnose and fix set to the examined account
		 * before any doctor runs.
		 */
		@Override
		public void fix() {
            Long accountId = orm().transaction().accountId();
            orm().delete(OptionsOldEntity.class, "account_id = ?", accountId);
		}
	}
	
	class DoctorLostRecords extends Doctor {
		public DoctorLostRecords() {
			super("LostRecords");
		}

		/**
		 * A failing exam switches on the static full-string flag before the rows are printed, and
		 * it stays set afterwards.
		 */
		@Override
		public String toString() {
			if (!isOK) {
				TestHelper.isToStringFull = true;
			}
			return super.toString();
		}
		
		/**
		 * Flags rows of every syncable type with no account or with an account id that no longer
		 * exists, using browsers instead of fetchable lists.
		 */
		@Override
		public boolean examine() {
			List<Long> existingAccountIds = orm().select(AccountEntity.class).get().asIdListing();
			for (Class<? extends Entity> type : orm().syncableClasses()) {
				CursorBrowser<? extends Entity> patients = orm().select(type)
										   .where("account_id IS NULL OR account_id NOT IN (??1)", existingAccountIds)
										   .asBrowser();
				addPatients(patients);
			}
			return !hasPatients();
		}
		/**
		 * Rows with no uid are deleted. Rows with a uid are moved to the examined account, so the
		 * doctors that follow in the same pass count them under this account.
		 */
		@Override
		public void fix() {
			forEachPatient(new EntityList.ForEach<Entity>() {
				@Override
				public void foreach(Entity e) {
					if (e.uid().isNull()) {
						String sql = String.format("DELETE FROM %s WHERE _id = ?", e.getTableName());
						orm().execSQL(sql, e.id());
					} else {
						long accountId = account.getId();
						String sql = String.format("UPDATE %s SET account_id = ? WHERE _id = ?", e.getTableName());
						orm().execSQL(sql, accountId, e.id());
					}
				}
			});
		}
	}
	
	protected Set<Doctor> mDoctors;
	/**
	 * Built lazily once and cached. The LinkedHashSet keeps insertion order, which is the order
	 * populate runs the doctors.
	 */
	public Set<Doctor> doctors() {
		if (mDoctors == null) {
			mDoctors = new LinkedHashSet<Doctor>();
			
			mDoctors.add(new DoctorLostRecords()); // first
			mDoctors.add(new DoctorUID());
			mDoctors.add(new DoctorIntegrity());
			mDoctors.add(new DoctorAnyList());
			mDoctors.add(new DoctorAnyListAisles());
			mDoctors.add(new DoctorOtherAisle());
			mDoctors.add(new DoctorMultipleChildrenOfAisles());
			mDoctors.add(new DoctorFavoritesList());
			mDoctors.add(new DoctorGroceriesList());

			mDoctors.add(new DoctorUnits());
			mDoctors.add(new DoctorAsterisks());
			mDoctors.add(new DoctorFullname());
			mDoctors.add(new DoctorRevisionCode());

			mDoctors.add(new DoctorOptions());
		}
		return mDoctors;
	}
	
	/**
	 * Replaces whatever set is cached with a single fresh options doctor. It lasts until
	 * clearDoctors.
	 */
	public void onlyOptionsDoctor() {
		doctors().clear();
		doctors().add(new DoctorOptions());
	}
	
	public void onlyUIDDoctor() {
		doctors().clear();
		doctors().add(new DoctorUID());
	}
	
	/**
	 * Dropping the set makes the next doctors() call build new instances with no cached verdict,
	 * account or patients.
	 */
	public void clearDoctors() {
		mDoctors = null;
	}
	
	/**
	 * Runs every doctor in report-only mode. A sick account is marked OK only when the chart is
	 * good.
	 */
	public Promise<HealthChart> diagnose(final AccountEntity account) {
		// Sets the transaction to this account with filtering off before any doctor runs, then
		// resolves the promise with the chart.
		return orm().inTransaction(new MightyORM.MightyTransactionRunnable<HealthChart>("Account diagnostics") {
			@Override
            public void run() {
	            transaction().setAccountId(account.getId());
	            transaction().setIsFilterByAccount(false);
	            HealthChart chart = new HealthChart();
	            chart.populate(AccountHealth.this.doctors(), account, false);
	            MightyLog.g("Account diagnose Health Chart: %s", chart);
				if (account.status().isSick() && chart.isGood()) {
					account.status().setOk();
				}
				promise().set(chart);
            }
		});
	}
	/**
	 * Runs every doctor in fix mode; that chart records each doctor's verdict from before its fix.
	 * A fresh set then re-examines in report mode, and the set is cleared again so later calls
	 * start clean. If the re-exam is good, the account is turned from sick to OK and the first
	 * chart is returned. Otherwise the second chart is returned and the status is set to "sick".
	 */
	public Promise<HealthChart> fix(final AccountEntity account) {
		return orm().inTransaction(new MightyORM.MightyTransactionRunnable<HealthChart>("Account healing") {
			@Override
            public void run() {
	            transaction().setAccountId(account.getId());
	            transaction().setIsFilterByAccount(false);
	            HealthChart chart = new HealthChart();
				chart.populate(AccountHealth.this.doctors(), account, true);
				MightyLog.g("Account fix Health Chart: %s", chart);
				
				AccountHealth.this.clearDoctors();
				HealthChart chart2 = new HealthChart();
				chart2.populate(AccountHealth.this.doctors(), account, false);
				AccountHealth.this.clearDoctors();
				MightyLog.g("Account examine Health Chart: %s", chart2);
				if (chart2.isGood()) {
					if (account.status().isSick()) {
						account.status().setOk();
					}
					promise().set(chart);
				} else {
					promise().set(chart2);
					account.status().set("sick");
				}
            }
		});
	}
	
	/**
	 * Diagnoses accounts one at a time and clears the doctors after each so the next account gets
	 * fresh instances. Once any chart is bad, result stays false and the remaining accounts are
	 * skipped.
	 */
	public Promise<Boolean> diagnoseAll() {
		return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Diagnose all accounts") {
			boolean result = true;
			@Override
            public void run() {
            	EntityList<AccountEntity> accounts = orm().select(AccountEntity.class).get();
            	accounts.forEach(new EntityList.ForEach<AccountEntity>() {
    				@Override
                    public void foreach(final AccountEntity acc) {
    					if (result) {
        					HealthChart healthChart = AccountHealth.this.diagnose(acc).get();
        					AccountHealth.this.clearDoctors();
        					result = (result && healthChart.isGood());
        					MightyLog.i("Account health: \n" + acc + "\n" + healthChart);
    					}
                    }
    			});
	            promise().set(result);
            }
		});
	}
	
	/**
	 * Because of the short-circuit in the && expression, fix is only called while every earlier
	 * account came out good. After the first bad chart, the remaining accounts are not touched.
	 */
	public Promise<Boolean> fixAll() {
		return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Fix all accounts") {
			boolean result = true;
			@Override
            public void run() {
            	EntityList<AccountEntity> accounts = orm().select(AccountEntity.class).get();
            	accounts.forEach(new EntityList.ForEach<AccountEntity>() {
    				@Override
                    public void foreach(final AccountEntity acc) {
    					transaction().setAccountId(acc.getId());
    		            transaction().setIsFilterByAccount(false);
    					boolean allGood = result && AccountHealth.this.fix(acc).get().isGood();
	                    result = allGood;
                    }
    			});
	            promise().set(result);
            }
		});
	}

}
