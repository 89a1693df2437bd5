/*
 * Backs up and restores the ORM's tables as a zip archive that holds one CSV file per table. For a
 * backup, an ORM transaction runs DatabaseRecordsIterator, which pages through each non-empty
 * table's rows in chunks of 100. internalCollectRecords writes each chunk as CSV into an in-memory
 * zip, adding the header only with a table's first chunk. A restore reverses this:
 * BackupRecordsIterator turns zip entries and CSV rows back into Entity chunks, and one
 * transaction deletes the records of every table in tables() and inserts the chunks. Subclasses
 * can change the table set, the filename mapping and the hooks around backup, restore and
 * deletion.
 */
package com.renvatro.main;

import android.text.TextUtils;

import au.com.bytecode.opencsv.CSVReader;

import com.fentavik.lib.MightyLog;
import com.fentavik.lib.OperationQueue;
import com.fentavik.lib.Promise;
import com.fentavik.lib.data.MightyCSVReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SweetBackup extends RenvaTroService {

	public static final String delete_table_records = "DELETE FROM %s";
	/**
	 * Rows are read in _id order, so every backed-up table needs an _id column.
	 */
	public static final String select_table_records = "SELECT * FROM %s ORDER BY _id";

	protected TableNames mTableNames;
	protected Set<String> mTables;
	/**
	 * Passed as each table's maximum fetch size when its records are collected.
	 */
	protected long mRecordLimitPerTable = 0;


	public SweetBackup(RenvaTro orm) {
		super(orm);
		mTableNames = new TableNames();
	}

	public Set<String> tables() {
		// Computed once and cached, so later changes to the ORM's tables are not seen; the
		// LinkedHashSet keeps the ORM's order and drops duplicates.
		if(this.mTables == null) {
			this.mTables = new LinkedHashSet<String>(internalCollectTablesForBackup());
		}
		return this.mTables;
	}

	public boolean canRestoreTable(String tableName) {
		// Restore accepts only names in the backup table set; null or empty names are rejected.
		return !TextUtils.isEmpty(tableName) && tables().contains(tableName);
	}

	public long getRecordLimitPerTable() {
		return mRecordLimitPerTable;
	}

	public void setRecordLimitPerTable(long mRecordLimitPerTable) {
		this.mRecordLimitPerTable = mRecordLimitPerTable;
	}

	// Backup
	// 

	public Promise<BackupSet> createBackup() {
		// collects all records into memory and zips them as CSV files per table
		MightyLog.i("Create backup for tables: " + tables());
		// Collects in a single transaction with no interrupt checks; the promise resolves to the
		// zipped BackupSet.
		Promise<BackupSet> operation = orm()
				.inTransaction(new RenvaTro.TransactionRunnable<BackupSet>("Collect records from Database") {
					@Override
					public void run() {
						BackupSet result = internalCollectRecords(false);
						promise().set(result);
					}
				});
		return operation;
	}

	public Promise<BackupSet> createBackupWithInterrupt() {
		// When the ORM reports a database operation in progress, the collection runs as a single
		// transaction without interrupt checks. Otherwise a loop on the backup service queue keeps
		// retrying interruptible collections.
		if(orm().isInDatabaseOperation()) {
			// run immediately if on database 
			return orm().inTransaction(new RenvaTro.TransactionRunnable<BackupSet>("Collect records with interrupt") {
				@Override
				public void run() {
					BackupSet result = internalCollectRecords(false);
					promise().set(result);
				}
			}).canBeLong(TOP_BACKUP_DURATION_MS);
		} else {
			// run in background
			return orm().mBackupServiceQueue.run(new OperationQueue.BackgroundRunnable<BackupSet>("Create backup with interrupt") {
				@Override
				public void internalRun() {
					BackupSet created = null;
					// retry until a collection completes without being interrupted
					while(created == null) {
						Promise<BackupSet> progress = orm()
							.inTransaction(new RenvaTro.TransactionRunnable<BackupSet>("Collect records with interruption.") {
								@Override
								public void run() {
									BackupSet collected = internalCollectRecords(true);
									promise().set(collected);
								}
							});
						created = progress.canBeLong(TOP_BACKUP_DURATION_MS).get(); 
					}
					promise().set(created);
				}
			}).canBeLong(TOP_BACKUP_DURATION_MS);
		}
	}
	/**
	 * 15 seconds, i.e. 15000 ms, passed to canBeLong.
	 */
	public static final long TOP_BACKUP_DURATION_MS = TimeUnit.SECONDS.toMillis(15);

	protected BackupSet internalCollectRecords(boolean isAllowInterrupt) {
		BackupSet result = null;
		DatabaseRecordsIterator iterator = new DatabaseRecordsIterator(this);

		boolean isSaveColumns;
		String tableName;
		String currentTableName;
		
		currentTableName = null;

		iterator.start();
		// Turns off account filtering on the current transaction so records from all accounts are
		// collected.
		orm().transaction().setIsFilterByAccount(false);

		ByteArrayOutputStream bos;
		ZipOutputStream top;
		ZipEntry writecurrent = null;
		try {
			boolean success = true;
			bos = new ByteArrayOutputStream();
			top = new ZipOutputStream(new BufferedOutputStream(bos));
			try {
			    while(success && iterator.next()) {
			    	EntityList<Entity> listing;

					tableName = iterator.tableName;
					listing = iterator.listing;
					onBeforeBackupRecords(iterator.tableName, iterator.listing);
			    	isSaveColumns = false;
			    	// A new table opens a new zip entry and closes the previous one. Only that
			    	// first chunk writes the header, so a table of 250 rows becomes chunks of 100,
			    	// 100 and 50, with one header row.
			    	if(!TextUtils.equals(currentTableName, tableName)) {
						if(writecurrent != null) {
							top.closeEntry();
						}
			    		String filename = mTableNames.toFilename(tableName);
						writecurrent = new ZipEntry(filename);
						top.putNextEntry(writecurrent);
			    		isSaveColumns = true;
			    		currentTableName = tableName;
			    	}
			    	String csvTable = listing.asCSV(isSaveColumns);
			    	// getBytes() uses the platform default charset.
			    	top.write(csvTable.getBytes());

					if(isAllowInterrupt) {
						// Checked after each chunk: a pending ORM task stops the loop, and the
						// whole result becomes null.
						success = !orm().isPendingTask();
					}
			    }
			    if(writecurrent != null) {
			    	top.closeEntry();
			    }
			} finally {
				// Runs even on failure: cancel closes the open table listing, and close flushes
				// the buffered stream and writes the zip directory.
				iterator.cancel();
				top.close();
			}

			// The bytes are read only after top.close() in the finally block, since before that
			// the buffer lacks the buffered tail and the zip directory.
			result = success ? new BackupSet(bos.toByteArray()) : null;
		} catch (IOException e) {
			e.printStackTrace();
			// IOException is rethrown unchecked, which fails the surrounding transaction promise.
			throw new RuntimeException(e);
		}

		return result;
	}

	/**
	 * Hook called with each chunk before it is written; the default does nothing.
	 */
	public void onBeforeBackupRecords(String tableName, EntityList<Entity> listing) {}



	// Restore
	// 
	
	public Promise<Boolean> restoreBackup(InputStream is) {
		BackupSet backupset = new BackupSet(is);
		return restoreBackup(backupset);
	}
	
	public Promise<Boolean> restoreBackup(byte[] data) {
		BackupSet backupset = new BackupSet(data);
		return restoreBackup(backupset);
	}
	
	public Promise<Boolean> restoreBackup(BackupSet backupset) {
		// BackupSet.iterator resets the stream first, so the same byte-backed set can be restored
		// more than once.
		final AbsRecordsIterator iterator = backupset.iterator(this);
		Promise<Boolean> operation = orm()
				.inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Restore records to database") {
					@Override
					public void run() {
			            // disable undo
			            transaction().setIsAllowUndo(false);
						// delete old records in database
						for(String tableName : tables()) {
							deleteTableRecords(storage(), tableName);
						}
						// insert records from backup
						while(iterator.next()) {
							String tableName = iterator.tableName;
							EntityList<Entity> listing = iterator.listing;
							insertRecords(tableName, listing);
						}
						// post restore operations
						onAfterRestoreBackup();
						promise().set(true);
					}

				});
		// notifyUIWhenBackupRestored is chained with then on the transaction's promise.
		return operation.then(new Runnable() {
			@Override
			public void run() {
				notifyUIWhenBackupRestored();
			}
		});
	}

	protected void onAfterRestoreBackup() {
		orm().highlightEntities().cleanAll();
	}

	protected void notifyUIWhenBackupRestored() {
	}

	protected void deleteTableRecords(StorageDatabaseAdapter storage, String tableName) {
		// A null where clause deletes every row of the table.
		storage.delete(tableName, null, null);
	}

	protected void insertRecords(String tableName, EntityList<Entity> listing) {
		StorageDatabaseAdapter storage = orm().transaction().storage();
		for(Entity e : listing) {
			EntityValues values = e.values();
			// Rows of the "lists" table with a null name get "-" before insertion.
			if(TextUtils.equals(tableName, "lists")) {
				if(e.field("name").isNull()) {
					values.put("name", "-");
				}
			}
			// The returned row id is not checked.
			storage.insert(tableName, values);
		}
		MightyLog.i("Restored " + listing.size() + " records from " + tableName);
	}






	protected Collection<String> internalCollectTablesForBackup() {
		return orm().tables();
	}


	protected EntityList<Entity> collectFetchableTableRecords(String tableName) {
		String sql = formatSQLSelectFromTable(tableName);
		// A fetchable listing loads rows on demand through fetch, letting the database iterator
		// page through the table.
		return orm().rawQuery(Entity.class, sql).fetchable(true).get();
	}

	protected String formatSQLSelectFromTable(String tableName) {
		return String.format(select_table_records, tableName);
	}


	public Promise<Boolean> deleteAllRecords() {
		return orm().inTransaction(new RenvaTro.TransactionRunnable<Boolean>("Delete records from database") {
			@Override
			public void run() {
				for(String tableName : tables()) {
                    if(canDeleteTableRecords(tableName)) {
                        deleteTableRecords(storage(), tableName);
                    }
                }
			}
		});
	}
	
	protected boolean canDeleteTableRecords(String tableName) {
		return true;
	}



	public static class TableNames {
		public String fromFilename(String filename) {
			String tableName;
			// replace removes every ".csv" in the name, not only a trailing one; "a.csv" becomes
			// "a".
			tableName = filename.replace(CSV_FILE_SUFFIX, "");
			return tableName;
		}
		
		public String toFilename(String tableName) {
			String filename;
			filename = tableName + CSV_FILE_SUFFIX;
			return filename;
		}
	}





	public static final String CSV_FILE_SUFFIX = ".csv";

	public static class BackupSet {
		protected InputStream mDataStream;
		protected byte[] mBytes;

		/**
		 * A stream-backed set has no byte array, so data() returns null for it.
		 */
		public BackupSet(InputStream is) {
			this.mDataStream = is;
		}
		
		public BackupSet(byte[] data) {
			// ByteArrayInputStream supports reset back to its start, which lets iterator() replay
			// the data.
			this(new ByteArrayInputStream(data));
			mBytes = data;
		}
		
		public String name() {
			String name = null;
			return name;
		}

		public byte[] data() {
			return mBytes;
		}
		
		public AbsRecordsIterator iterator(SweetBackup helper) {
			try {
				// For a stream without mark support, reset fails; the error is only printed and
				// reading continues from the current position.
				mDataStream.reset();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return new BackupRecordsIterator(helper, mDataStream);
		}
	}
	
	
	/**
	 * Base iterator over records of backed up tables, fetched in chunks.
	 */
	public static abstract class AbsRecordsIterator {
		/**
		 * The table name where records are from.
		 */
		public String			tableName;
		/**
		 * The row records from the table.
		 */
		public EntityList<Entity>	listing;
		
		/**
		 * The largest number of records handed out per call to next.
		 */
		protected long mFetchSize;

		public long getFetchSize() {
			return this.mFetchSize;
		}
		public void setFetchSize(long size) {
			this.mFetchSize = size;
		}
		
		/**
		 * Start the iterator and initiate all underlying resources here.
		 */
		public void start() {
		}
		
		/**
		 * Move forward and fetch more data from source. Fetched data is
		 * available in the public fields.
		 * 
		 * @return	True when more records are fetched, False when finished.
		 */
		public boolean next() {
			// Starts lazily on the first call; the base class has no records and always returns
			// false.
			if(!isStarted()) {
				start();
			}
			return false;
		}
		
		/**
		 * Cancel the iterator and cleanup the resources.
		 */
		public void cancel() {
			this.tableName = null;
			this.listing = null;
		}

		protected boolean isStarted() {
			return true;
		}

		/**
		 * Copies the chunk into a new list, so later changes to the caller's list do not change
		 * the published listing.
		 */
		protected final void onProvide(String tableName, EntityList<Entity> listing) {
			this.tableName = tableName;
			this.listing = new EntityList<Entity>();
			this.listing.addAll(listing);
		}

	}

	protected static final long ZIP_FETCH_SIZE = 100;


	/**
	 * BackupRecordsIterator reads a backup zip as a series of iterations where each
	 * iteration covers unzipping the next ZipEntry and parsing CSV as EntityList 
	 * where each row will be inflated to ORM Entity.
	 */
	public static class BackupRecordsIterator extends AbsRecordsIterator {

		protected InputStream is;
		protected ZipInputStream zis;
		
		protected ZipEntry zipEntry;
		protected CSVReader reader;

		protected LinkedHashSet<String> columns;

		private SweetBackup mBackuper;
		protected int index;

		public BackupRecordsIterator(SweetBackup backup, InputStream is) {
			this.is = is;
			this.mBackuper = backup;
			setFetchSize(ZIP_FETCH_SIZE);
		}

		@Override
		protected boolean isStarted() {
			// Started once the zip stream exists; cancel sets it back to null.
			return zis != null;
		}
		
		@Override
		public void start() {
			super.start();
			zis = new ZipInputStream(new BufferedInputStream(is));
		}

		@Override
		public boolean next() {
			boolean hasResult = false;
			super.next();
			try {
				// A null zipEntry means the previous entry is finished (or none was opened). It
				// opens the next entry, resets the row index and column set, and wraps the zip
				// stream in a new CSV reader.
				if(zipEntry == null) {
					zipEntry = zis.getNextEntry();
					reader = new MightyCSVReader(new InputStreamReader(zis));
					// set default
					index = 0;
					columns = new LinkedHashSet<String>();
					
					if(zipEntry == null) {
						cancel();
						MightyLog.i("Finished collecting records into buffer.");
						return hasResult;
					} else {
						String filename = zipEntry.getName();
						tableName = mBackuper.mTableNames.fromFilename(filename);
						// verify backup table name
						if(!mBackuper.canRestoreTable(tableName)) {
							cancel();
							throw new TableDoesNotExistException(filename+", "+mBackuper.mTableNames.getClass().getName());
						}
					}
				}
				EntityList<Entity> listing = new EntityList<Entity>();
				String[] line;
				while(true) {
					line = reader.readNext();
					// check if next table
					if(line == null) {
						// End of the entry: any rows read are published. An entry with no data
						// rows, such as a header alone, is skipped by recursing into the next
						// entry.
						zipEntry = null;
						if(listing.size() > 0) {
							onProvide(tableName, listing);
							hasResult = true;
						} else {
							hasResult = next();
						}
						break;
						
					}
					
					// The first row of each entry is its header and supplies the column names.
					if(index == 0) {
						columns.addAll(Arrays.asList(line));
					} else {
						Entity e = extractEntity(columns, line);
						listing.add(e);
					}
					index ++;
					// provide records in chunks of fetch size
					if(listing.size() >= getFetchSize()) {
						onProvide(tableName, listing);
						hasResult = true;
						break;
					}
				}
				return hasResult;
			} catch (IOException e) {
				MightyLog.i("Error reading zip file: "+e.getMessage());
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}

		
		@Override
		public void cancel() {
			super.cancel();
			try {
				// Closing the ZipInputStream also closes the stream it wraps.
				zis.close();
				zis = null;
				is = null;
				zipEntry = null;
				reader = null;
			} catch (IOException e) {
				MightyLog.i("Error reading zip file: "+e.getMessage());
				e.printStackTrace();
			}
		}


		protected Entity extractEntity(Set<String> columns, String[] csvLine) {
			EntityValues row = new EntityValues();
			String value;
			int i = 0;
			for(String column : columns) {
				// Values are matched to columns by position in header order. A short row leaves
				// the remaining columns unset, and extra values are ignored.
				if(i >= csvLine.length) {
					break;
				}
				value = csvLine[i++];
				if(value != null) {
					// NUL characters are stripped from every value.
					value = value.replace("\0", "");
				}
				row.put(column, value);
			}

			Entity e = mBackuper.orm().newEntity(Entity.class);
			e.setColumns(columns);
			// The parsed row becomes the entity's original values, which insertRecords reads back
			// through values().
			e.setOriginal(row);
			return e;
		}

	}

	

	protected static final long DATABASE_FETCH_SIZE = 100;


	public static class DatabaseRecordsIterator extends AbsRecordsIterator {

		protected SweetBackup mBackup;

		protected List<String> mRemainingTables;
		protected EntityList<Entity> mFetchableTableListing;

		public DatabaseRecordsIterator(SweetBackup backup) {
			this.mBackup = backup;
			setFetchSize(DATABASE_FETCH_SIZE);
		}
		
		protected SweetBackup backup() {
			return this.mBackup;
		}
		protected RenvaTro orm() {
			return backup().orm();
		}

		@Override
		public void start() {
			super.start();
			// Must run on the ORM's queue inside an active transaction, since
			// collectFetchableTableRecords queries through the ORM.
			if(!orm().queue().isCurrentQueue() || orm().transaction() == null) {
				throw new RuntimeException("DatabaseIterator should only execute within transaction.");
			}
			// A working copy of the table list, consumed from the front as tables are visited.
			mRemainingTables = new ArrayList<String>(backup().tables());
		}

		@Override
		public boolean next() {
			boolean hasNext;
			super.next();
			
			if(mFetchableTableListing == null) {
				// Without a current table it moves to the next table with rows and fetches its
				// first chunk. When the current table is exhausted, it clears the table and
				// recurses to the next one.
				hasNext = moveToNextTable() ? fetchRecords() : false;
			} else {
				hasNext = fetchRecords();
				if(hasNext == false) {
					mFetchableTableListing = null;
					hasNext = next();
				}
			}
			return hasNext;
		}


		@Override
		protected boolean isStarted() {
			return mRemainingTables != null;
		}
		@Override
		public void cancel() {
			super.cancel();
			if(this.mFetchableTableListing != null) {
				this.mFetchableTableListing.close();
				this.mFetchableTableListing = null;
			}
		}

		/**
		 * Check if the next table has some records.
		 * 
		 * If yes, then keep the fetchable listing of that table for fetching
		 * records in <code>next()</code>.
		 * 
		 * If no, then close the listing and check the next table.
		 * 
		 * @return	True if next table is found and it has some records. False if no more 
		 * tables where this method can load records. 
		 */
		protected boolean moveToNextTable() {
			boolean hasMoved;
			// Empty tables are skipped and their listings closed, so tableName is set only for a
			// table with at least one record.
			this.mFetchableTableListing = null;
			this.tableName = null;
			this.listing = null;
			while(this.mFetchableTableListing == null) {
				if(this.mRemainingTables.size() > 0) {
					String tableName = mRemainingTables.remove(0);
					EntityList<Entity> listing = backup().collectFetchableTableRecords(tableName);
					if(listing.sizeTotal() > 0) {
						this.tableName = tableName;
						this.mFetchableTableListing = listing;
						this.mFetchableTableListing.setMaxFetchSize(backup().getRecordLimitPerTable());
					} else {
						listing.close();
					}
				} else {
					break;
				}
			}
			hasMoved = this.mFetchableTableListing != null;
			return hasMoved;
		}

		protected boolean fetchRecords() {
			boolean hasMore = false;
			if(this.mFetchableTableListing != null) {
				// fetch reports whether another chunk was loaded; the rows are copied into a fresh
				// public listing.
				boolean hasNext = this.mFetchableTableListing.fetch(getFetchSize());
				if(hasNext) {
					listing = new EntityList<Entity>();
					listing.addAll(this.mFetchableTableListing);
					hasMore = true;
				}
			}
			return hasMore;
		}
	}



	public static class TableDoesNotExistException extends RuntimeException {
		private static final long serialVersionUID = -6474692557398719578L;

		public TableDoesNotExistException(String info) {
			// Carries the zip entry name and the name of the filename-mapping class.
			super("TableName does not exist for filename: "+info);
		}
		
	}

}
