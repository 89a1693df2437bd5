/*
 * Exposes the app's ORM entities to other processes through Android's ContentProvider interface.
 * onCreate publishes the instance through a static promise, and init must then run to build a
 * UriMatcher that gives the backup path and each entity's supported paths sequential integer
 * codes, with a sample entity stored per code. query, insert, update and delete turn the URI into
 * an entity class through that matcher and hand the work to the ORM. openFile serves only the
 * backup path, through MigrateService.
 */
package com.fentavik.grocery;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.SparseArray;

import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.entities.AisleEntity;
import com.fentavik.grocery.entities.BarcodeEntity;
import com.fentavik.grocery.entities.FavoriteItemEntity;
import com.fentavik.grocery.entities.HistoryItemEntity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.ListLinkEntity;
import com.fentavik.grocery.entities.MealEntity;
import com.fentavik.grocery.entities.PantryListEntity;
import com.fentavik.grocery.entities.PickSourceEntity;
import com.fentavik.grocery.entities.PreferencesEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.entities.ProductSearchEntity;
import com.fentavik.grocery.entities.ReceiptEntity;
import com.fentavik.grocery.entities.RecipeEntity;
import com.fentavik.grocery.entities.TodoItemEntity;
import com.fentavik.grocery.entities.TodoListEntity;
import com.fentavik.grocery.entities.UnitEntity;
import com.fentavik.grocery.entities.distribution.MealPlanEntity;
import com.fentavik.grocery.entities.distribution.PantryItemEntity;
import com.fentavik.grocery.entities.distribution.RecipeItemEntity;
import com.fentavik.grocery.models.EntitySelectionArgs;
import com.fentavik.grocery.services.MigrateService;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.SQLiteStorage;
import com.renvatro.main.RenvaTro;

import java.io.FileNotFoundException;
import java.io.IOException;

public class GroceryProvider extends ContentProvider {
	/**
	 * Path segment of the backup URI; openFile recognises it by the match code init assigns to it.
	 */
	public static final String TYPENAME_BACKUP = "backupofalldata";
	
	/**
	 * Filled once by init, and only after every path is added, so uriMatcher() never sees a
	 * half-built matcher.
	 */
	private Promise<UriMatcher> mUriMatcherPromise = new Promise<UriMatcher>();
    /**
     * Keyed by match code. The backup code and UriMatcher.NO_MATCH have no entry, so lookups for
     * them return null.
     */
    protected final SparseArray<Entity> mEntityClasses = new SparseArray<Entity>();
	/**
	 * Set by init to the first code handed out, which is 1 on a fresh provider.
	 */
	protected int BACKUP_CODE_OF_URI;
    
	/**
	 * Starts at 1 and only increases, so no code equals UriMatcher.NO_MATCH (-1) or repeats.
	 */
	private int mNextCode = 1;
	
	/**
	 * Set in onCreate; every static accessor such as getAuthority or isFullVersion reads the
	 * instance through it.
	 */
	private static Promise<GroceryProvider> mInstancePromise = new Promise<GroceryProvider>();
	public static GroceryProvider getInstance() { return mInstancePromise.get(); }

    public static String getAuthority() { return getInstance().internalGetAuthority(); }
    
    public static String formatUri(String typeName) {
        return "content://" + getAuthority() + "/" + typeName;
    }

    /**
     * Chooses the authority from the flag rather than from the running instance, so it can address
     * either edition's provider.
     */
    public static String formatUri(String typeName, boolean isFullVersion) {
        return String.format("content://%s/%s", isFullVersion ? getAuthorityFull() : getAuthorityLite(), typeName);
    }

    public String formatUri(Entity e, boolean isFullVersion) {
        return formatUri(e.getTypeName(), isFullVersion);
    }

    /**
     * The base class always answers the lite authority; a subclass can override this.
     */
    protected String internalGetAuthority(){
        return getAuthorityLite();
    }

	public static String getAuthorityFull() { return "com.fentavik.grocery.full.GroceryData"; }
	public static String getAuthorityLite() { return "com.fentavik.grocery.lite.GroceryData"; }

	public static String getPackageNameFull() { return "com.fentavik.grocery.full"; }
	public static String getPackageNameFree() { return "com.fentavik.grocery"; }
	
	public static boolean isFullVersion() {return getInstance().internalIsFullVersion(); }
	public static boolean isLiteVersion() {return !getInstance().internalIsFullVersion(); }
	
	/**
	 * False in the base class, so isLiteVersion is true unless a subclass overrides this.
	 */
	protected boolean internalIsFullVersion() { return false; }
	
	public static Uri formatBackupUri(boolean isFullVersion) {
		return Uri.parse(formatUri(TYPENAME_BACKUP, isFullVersion));
	}
	
	/**
	 * Each data operation fetches the ORM from TaltaLioApp on every call instead of keeping a
	 * reference.
	 */
	protected MightyORM orm(){ return TaltaLioApp.orm(); }
	
    @Override
    public boolean onCreate() {
    	MightyLog.i("Grocery provider: onCreate");
    	// Makes getInstance usable, but URI matching still needs init to have run.
    	mInstancePromise.set(this);
        return true;
    }
    
	// Registers the backup URI and every URI of the supported entities
	public void init(MightyORM orm) {
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The backup path takes the first code, before any entity path is registered.
		BACKUP_CODE_OF_URI = nextCode();
		matcher.addURI(getAuthority(), TYPENAME_BACKUP, BACKUP_CODE_OF_URI);
		
		// Codes follow this array order; e.g. if the first entity has two paths, they get codes 2
		// and 3 after backup's 1.
		for(Class<?> entityClass : getSupportedEntityClasses())
			addSupportedUris(matcher, (Class<? extends Entity>) entityClass);
		
		mUriMatcherPromise.set(matcher);
	}

	public Class<?>[] getSupportedEntityClasses() {
		return new Class<?>[] {	
				AccountEntity.class,
				ListEntity.class,
				PantryListEntity.class,
				PantryItemEntity.class,
				TodoListEntity.class,
				TodoItemEntity.class,
				ListLinkEntity.class,
				ItemEntity.class,
				FavoriteItemEntity.class,
				ProductEntity.class,
				ReceiptEntity.class,
				HistoryItemEntity.class,
				AisleEntity.class,
				UnitEntity.class,
				PreferencesEntity.class,
				RecipeEntity.class,
				RecipeItemEntity.class,
				MealEntity.class,
				MealPlanEntity.class,
				BarcodeEntity.class,
				ProductSearchEntity.class,
				PickSourceEntity.class };
	}

	private void addSupportedUris(UriMatcher matcher, Class<? extends Entity> entityClass) {
		String authority = getAuthority();
        // One sample is shared by every code of the class and later identifies the class for a
        // matched URI.
        Entity sample = orm().sampleOf(entityClass);
        for(String uri : sample.getSupportedUris()) {
    		Integer code = nextCode();
        	matcher.addURI(authority, uri, code);
            mEntityClasses.put(code, sample);
        }
	}

	public int nextCode() { return mNextCode++; }
	
	/**
	 * No MIME type is reported for any URI.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	protected UriMatcher uriMatcher() { return mUriMatcherPromise.get(); }
	
	/**
	 * Never returns null: an unmatched URI yields a null sample, so getClass throws, and that
	 * failure is logged and rethrown as a RuntimeException.
	 */
	public Class<? extends Entity> getEntityClass(Uri uri){
        try{
            Entity sample = getEntitySample(uri);
            return (Class<? extends Entity>) sample.getClass();
        }catch (Exception e){
            MightyLog.i("GroceryProvider: Uri with trouble: " + uri);
            throw new RuntimeException(e);
        }
    }

	public Entity getEntitySample(Uri uri){
		// The backup URI matches too, but it has no entry in mEntityClasses, so it yields null
		// here.
		int code = uriMatcher().match(uri);
		Entity sample = mEntityClasses.get(code);
		return sample;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int code = uriMatcher().match(uri);

		boolean isMigrate = code == BACKUP_CODE_OF_URI;
		
		// Any URI other than backup, and any IOException while opening the backup, falls back to
		// ContentProvider's default openFile.
		if(!isMigrate)
			return super.openFile(uri, mode);

		try{
			MigrateService migrateService = new MigrateService(orm());
			return migrateService.openBackupFile();
		}catch (IOException e){
			e.printStackTrace();
			return super.openFile(uri, mode);
		}
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Class<? extends Entity> cls = getEntityClass(uri);
		if(cls == null)
			return null;

        // An entity that implements UriQuery answers the whole query itself, and projection,
        // selection and sortOrder are ignored.
        Entity sample = orm().sampleOf(cls);
        if(sample instanceof UriQuery)
            return ((UriQuery) sample).query(uri, selectionArgs);

		// Derives the SQL condition and its parameters from the URI together with the caller's
		// selection.
		EntitySelectionArgs eid = new EntitySelectionArgs(uri, selection, selectionArgs);
		String condition = eid.condition;
		String[] params = eid.params;
		
		// Account filtering is turned off, so the query returns matching rows from every account.
		EntityList<? extends Entity> result = orm().select(cls).where(condition, params).setIsFilterByAccount(false).projection(projection).orderBy(sortOrder).get();
		Cursor cursor = result.toCursor();
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, final ContentValues values) {
		final Class<? extends Entity> cls = getEntityClass(uri);
		
		// Builds a new entity of the URI's class and fills it from the caller's values; the result
		// is its URI, or null if nothing was created.
		Entity entity = orm().newEntityGeneric(cls, new RenvaTro.EntityCreator<Entity>(){
			@Override
			public void populate(Entity e) {
				e.copyFields(values);				
			}
		}).get();

		return entity != null ? entity.getUri() : null;
	}

    @Override
    public int update(Uri uri, final ContentValues values, String selection, String[] selectionArgs) {
        final Class<? extends Entity> cls = getEntityClass(uri);
        final EntitySelectionArgs eid = new EntitySelectionArgs(uri, selection, selectionArgs);
        final String condition = eid.condition;
        final String[] args = eid.params;

        String transactionName = "Update: " + cls.getSimpleName();

        return orm().inTransaction(new RenvaTro.TransactionRunnable<Integer>(transactionName) {
            public void run() {
                // The clean step gets a copy, so the caller's ContentValues is never passed on;
                // null values become an empty set.
                ContentValues cleanValues = SQLiteStorage.getCleanValues(values != null ? new ContentValues(values) : new ContentValues());
                // Every matching entity is loaded, changed and saved inside one transaction, and
                // the count returned is the number matched.
                EntityList<? extends Entity> listing = orm().select(cls).where(condition, args).setIsFilterByAccount(false).get();
                for (Entity e : listing) {
                    e.copyFields(cleanValues);
                    transaction().save(e);
                }
                promise().set(listing.size());
            }
        }).get();

    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        final Class<? extends Entity> cls = getEntityClass(uri);
		
		final EntitySelectionArgs eid = new EntitySelectionArgs(uri, selection, selectionArgs);
		final String condition = eid.condition;
		final String[] args = eid.params;
		
		String transactionName = "Delete " + cls.getSimpleName();
		
		return orm().inTransaction(new RenvaTro.TransactionRunnable<Integer>(transactionName) {
			public void run() {
                // The count reported is the size of the list the ORM returns for the delete.
                EntityList<? extends Entity> deleted = orm().delete(cls, condition, args).get();
				promise().set(deleted.size());
			}
		}).get();
		
	}

    /**
     * Lets an entity class serve provider queries for its URIs in place of the default ORM select.
     */
    public static interface UriQuery {
        public Cursor query(Uri uri, String[] selectionArgs);
    }
}
