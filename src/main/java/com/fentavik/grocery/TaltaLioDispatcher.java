/*
 * Builds and launches the app's screen navigation as Android intents. TaltaLioDispatcher's to*
 * methods each return a DispatchRequest, a builder that fills intent extras such as list, pantry,
 * recipe or selected-item ids. A request made on the UI thread posts itself to the handler and
 * starts on the next loop, so callers chain setters synchronously and call hold() only to cancel
 * or delay the launch. Starting records the intent in the static _last_intent and applies a
 * one-shot transition flag shared with the barcode and for-result paths. showOriginal loads an
 * entity and routes to the list screen that holds it.
 */
package com.fentavik.grocery;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.zxing.integration.android.IntentIntegrator;
import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.activities.AccountEditActivity;
import com.fentavik.grocery.activities.AccountsActivity;
import com.fentavik.grocery.activities.AisleEditActivity;
import com.fentavik.grocery.activities.AislesActivity;
import com.fentavik.grocery.activities.BarcodeEditActivity;
import com.fentavik.grocery.activities.BarcodesActivity;
import com.fentavik.grocery.activities.FavoriteEditActivity;
import com.fentavik.grocery.activities.FavoritesActivity;
import com.fentavik.grocery.activities.HistoryActivity;
import com.fentavik.grocery.activities.HistoryEditActivity;
import com.fentavik.grocery.activities.HistoryReceiptEditActivity;
import com.fentavik.grocery.activities.HomeActivity;
import com.fentavik.grocery.activities.ItemEditActivity;
import com.fentavik.grocery.activities.ListEditActivity;
import com.fentavik.grocery.activities.ListOfListsActivity;
import com.fentavik.grocery.activities.ListOfRecipesActivity;
import com.fentavik.grocery.activities.MealEditActivity;
import com.fentavik.grocery.activities.MealPlanActivity;
import com.fentavik.grocery.activities.MealsActivity;
import com.fentavik.grocery.activities.MyPicksActivity;
import com.fentavik.grocery.activities.PantryActivity;
import com.fentavik.grocery.activities.PantryItemEditActivity;
import com.fentavik.grocery.activities.PickActivity;
import com.fentavik.grocery.activities.ProductEditActivity;
import com.fentavik.grocery.activities.RecipeEditActivity;
import com.fentavik.grocery.activities.RecipeIngredientsActivity;
import com.fentavik.grocery.activities.RecipeItemEditActivity;
import com.fentavik.grocery.activities.SearchActivity;
import com.fentavik.grocery.activities.ShoppingListActivity;
import com.fentavik.grocery.activities.TodoActivity;
import com.fentavik.grocery.activities.TodoItemEditActivity;
import com.fentavik.grocery.activities.UnitsActivity;
import com.fentavik.grocery.activities.UnitsEditActivity;
import com.fentavik.grocery.activities.more.HelpActivity;
import com.fentavik.grocery.activities.more.SettingsActivity;
import com.fentavik.grocery.activities.more.SettingsListSyncActivity;
import com.fentavik.grocery.activities.more.SettingsOptionsActivity;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.AccountEntity;
import com.fentavik.grocery.entities.AisleEntity;
import com.fentavik.grocery.entities.BarcodeEntity;
import com.fentavik.grocery.entities.FavoriteItemEntity;
import com.fentavik.grocery.entities.HistoryItemEntity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.MealEntity;
import com.fentavik.grocery.entities.PantryListEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.entities.ReceiptEntity;
import com.fentavik.grocery.entities.RecipeEntity;
import com.fentavik.grocery.entities.TodoItemEntity;
import com.fentavik.grocery.entities.TodoListEntity;
import com.fentavik.grocery.entities.UnitEntity;
import com.fentavik.grocery.entities.distribution.PantryItemEntity;
import com.fentavik.grocery.entities.distribution.RecipeItemEntity;
import com.fentavik.grocery.services.BarcodeService;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.TaltaLioCommands;
import com.fentavik.grocery.ui.NewAPIs;
import com.fentavik.grocery.ui.OnGetHelpLinkText;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.UIDialogs;
import com.fentavik.lib.UIHelper;
import com.renvatro.main.Entity;
import com.renvatro.main.RenvaTro;

/**
 * Entry point for all screen navigation; one instance is tied to the Context it was built with.
 */
public class TaltaLioDispatcher extends TaltaLioCommands implements ClientConsts
{
    /**
     * Static shortcut to the application's ORM, used by both the instance and static helpers here.
     */
    public static MightyORM orm() { return TaltaLioApp.orm(); }

    /**
     * Static flag read by toRecipesOrIngredients to choose which recipe screen to reopen; it is
     * not set in this class.
     */
    public static boolean mLastScreenIngredients = false;
    /**
     * Intent most recently started through go(), startActivityForBarcodeResult or
     * internalStartActivityForResult; static, so it is shared by every dispatcher and request.
     */
    public static Intent _last_intent = null;

    /**
     * Context handed to every DispatchRequest built through to(), and checked by toHelpInContext
     * for a help link.
     */
    Context mContext;
    public TaltaLioDispatcher(Context applicationContext)
    {
        mContext = applicationContext;
    }

    public Context context() { return mContext; }

    /**
     * Builds an explicit request for activityClass; on the UI thread it launches itself on the
     * next loop unless hold() is called.
     */
    public DispatchRequest to(Class<?> activityClass)
    {
        DispatchRequest d = new DispatchRequest(context(), activityClass);
        return d;
    }

    /**
     * The current shopping list, marked as a root screen, is the app's main destination.
     */
    public DispatchRequest toPrimaryAppActivity()
    {
        DispatchRequest to_current_list = toCurrentList().root(true);
        return to_current_list;
    }

    /**
     * Reloads the account by id inside a transaction and marks it current. The promise receives
     * the id only if the row still exists; otherwise it is never set. The then() callback
     * navigates to the primary screen.
     */
    public Promise<Long> switchToAccount(final AccountEntity acc)
    {
        Promise<Long> p = orm().inTransaction(new RenvaTro.TransactionRunnable<Long>(
                        "Switch to another account"
                        )
        {
            public void run()
            {
                // Loaded fresh by id instead of using the passed object, so the change is made on
                // the stored row.
                AccountEntity acc2 = orm().selectOne(AccountEntity.class, acc.getId()).get();
                if(acc2 != null)
                {
                    acc2.isCurrent().set(true);
                    promise().set(acc2.getId());
                }
            }
        });
        // Only builds the request; if this runs on the UI thread the request posts itself and
        // starts on the next loop.
        p.then(new Runnable() { public void run() { toPrimaryAppActivity(); }});
        return p;
    }

    public DispatchRequest toHome() {
        MightyLog.i("Starting Home activity as Root.");
        // The readiness check is off, so Home opens even when orm.isReadyToGo() is false.
        return to(HomeActivity.class).checkIsReadyToGo(false);
    }
    public DispatchRequest toCurrentList() {
        return to(ShoppingListActivity.class);
    }
    public DispatchRequest toShoppingList(long listId) {
        return to(ShoppingListActivity.class).listId(listId);
    }
    public DispatchRequest toFavorites() {
        return to(FavoritesActivity.class);
    }
    public DispatchRequest toPantry() {
        return to(PantryActivity.class);
    }
    public DispatchRequest toTodo() {
        return to(TodoActivity.class);
    }
    public DispatchRequest toAllLists() {
        return to(ListOfListsActivity.class);
    }
    public DispatchRequest toPickList() {
        return to(PickActivity.class);
    }
    public DispatchRequest toHistory() {
        return to(HistoryActivity.class);
    }
    public DispatchRequest toRecipes() {
        return to(ListOfRecipesActivity.class);
    }
    public DispatchRequest toIngredients() {
        // Ingredients is not a root screen by default; toRecipesOrIngredients turns root back on
        // when it reopens it.
        return to(RecipeIngredientsActivity.class).root(false);
    }
    public DispatchRequest toRecipesOrIngredients() {
        return mLastScreenIngredients ? toIngredients().root(true) : toRecipes();
    }
    public DispatchRequest toMeals() {
        return to(MealsActivity.class);
    }
    public DispatchRequest toPlan() {
        return to(MealPlanActivity.class);
    }
    public DispatchRequest toSearch() {
        return to(SearchActivity.class);
    }
    /**
     * Opens search with optional criteria; null arguments add no extra, but condition_type is
     * always written.
     */
    public DispatchRequest toSearch(String name, String generic_name, String[]filter, int condition_type)
    {
        DispatchRequest req = to(SearchActivity.class);
        req.root(false);
        if(name != null) req.mIntent.putExtra("com.fentavik.grocery.query.name", name);
        if(generic_name != null) req.mIntent.putExtra("com.fentavik.grocery.query.generic_name", generic_name);
        // Filter terms are joined with commas, so {"milk","bread"} is sent as "milk,bread".
        if(filter != null) req.mIntent.putExtra("com.fentavik.grocery.query.filter", TextUtils.join(",", filter));
        req.mIntent.putExtra("com.fentavik.grocery.condition_type", condition_type);
        return req;
    }

    public DispatchRequest toSettings()
    {
        return to(SettingsActivity.class).root(false);
    }
    public DispatchRequest toHelp()
    {
        return to(HelpActivity.class).root(false);
    }
    public DispatchRequest toAisles() {
        return to(AislesActivity.class).root(false);
    }
    public DispatchRequest toUnits() {
        return to(UnitsActivity.class).root(false);
    }
    public DispatchRequest toAccounts()  {
        return to(AccountsActivity.class).root(false);
    }
    public DispatchRequest toOptions() {
        return to(SettingsOptionsActivity.class).root(false);
    }
    public DispatchRequest toListSyncSettings() {
        return to(SettingsListSyncActivity.class).root(false);
    }
    public DispatchRequest toMyPicks() {
        return to(MyPicksActivity.class).root(false);
    }
    public DispatchRequest toBarcodes() {
        return to(BarcodesActivity.class).root(false);
    }

    /**
     * Opens the edit screen for the entity's own edit URI.
     */
    public DispatchRequest toEntity(Entity entity)
    {
        Uri uri = entity.getEditUri();
        return toUri(uri);
    }
    /**
     * Builds the URI from the class's base URI plus the id; id is unboxed, so it must not be null.
     */
    public DispatchRequest toEntity(Class<? extends Entity> cls, Long id)
    {
        Uri uri = ContentUris.withAppendedId(orm().sampleOf(cls).getUriOfClass(), id);
        return toUri(uri);
    }


    /**
     * Chooses the edit activity from the URI's entity type and passes the URI as intent data. The
     * URI must map to a type known to getEditClass, because a null class makes createIntent fail
     * when it reads the class name.
     */
    public DispatchRequest toUri(Uri uri)
    {
        Class<?> cls = getEditClass(uri);
        DispatchRequest d = to(cls);
        d.mIntent.setData(uri);
        d.root(false);
        return d;
    }
    
    /**
     * View intent for another app: not a root, no account check, and no activity-class extra, so
     * _lastActivityClassName becomes null when it starts.
     */
    public DispatchRequest toUrlInExternalApp(String url)
    {
        DispatchRequest request = new DispatchRequest(context(), Intent.ACTION_VIEW, Uri.parse(url));
        request.root(false).checkIsReadyToGo(false);
        return request;
    }

    public DispatchRequest toRateApp()
    {
        String url = Rx.string(R.string.this_app_rate_link);
        return toUrlInExternalApp(url);
    }
    public DispatchRequest toIntroductionVideo()
    {
        return toUrlInExternalApp("http://www.youtube.com/watch?v=5jTFHSwqXYw");
    }
    public DispatchRequest toAbout()
    {
        return toUrlInExternalApp("http://www.shoplist.example/");
    }
    /**
     * Contexts that implement OnGetHelpLinkText supply the page key for the help URL; other
     * contexts use the default id.
     */
    public DispatchRequest toHelpInContext()
    {
        String id = "";
        if(context() instanceof OnGetHelpLinkText)
        {
            id = ((OnGetHelpLinkText)context()).getHelpLinkText();
        }
        return toHelpInContext(id);
    }
    /**
     * The page key replaces the placeholder, e.g. id "aisles" gives a URL ending
     * "/shopping-list-app-users-guide/aisles".
     */
    public DispatchRequest toHelpInContext(String id)
    {
        String url = "http://www.shoplist.example/shopping-list-app-users-guide/%page-placeholder%";
        url = url.replace(UrlPlaceholderForHelpId, id);
        return toUrlInExternalApp(url);
    }

    public Class<?> getEditClass(Uri uri)
    {
        Entity sampleInstance = GroceryProvider.getInstance().getEntitySample(uri);
        Class<?> result =
            sampleInstance instanceof FavoriteItemEntity ? FavoriteEditActivity.class :
            sampleInstance instanceof HistoryItemEntity ? HistoryEditActivity.class :
            sampleInstance instanceof ReceiptEntity ? HistoryReceiptEditActivity.class :
            sampleInstance instanceof ItemEntity ? ItemEditActivity.class :
            sampleInstance instanceof ProductEntity ? ProductEditActivity.class :
            sampleInstance instanceof AisleEntity ? AisleEditActivity.class :
            sampleInstance instanceof BarcodeEntity ? BarcodeEditActivity.class :
            sampleInstance instanceof RecipeEntity ? RecipeEditActivity.class :
            sampleInstance instanceof RecipeItemEntity ? RecipeItemEditActivity.class :
            sampleInstance instanceof ListEntity ? ListEditActivity.class :
            sampleInstance instanceof UnitEntity ? UnitsEditActivity.class :
            sampleInstance instanceof AccountEntity ? AccountEditActivity.class :
            sampleInstance instanceof MealEntity ? MealEditActivity.class :
            sampleInstance instanceof PantryListEntity ? ListEditActivity.class :
            sampleInstance instanceof PantryItemEntity ? PantryItemEditActivity.class :
            sampleInstance instanceof TodoListEntity ? ListEditActivity.class :
            sampleInstance instanceof TodoItemEntity ? TodoItemEditActivity.class :
            null;
        return result;
    }

    /**
     * Callback that writes extra parameters into an intent before it is started.
     */
    public static interface OnPopulateIntent
    {
        void onPopulateIntent(Intent intent);
    }
    
    /**
     * Carries the selection for showOriginal: which item, group, recipe, list or pantry the target
     * screen should show.
     */
    static public class OnPopulateIntentShowOriginal implements OnPopulateIntent
    {
        private Uri _uri; 
        private long _id;
        /**
         * The numeric ids default to 0, and only positive values are written, so an unset id adds
         * no extra.
         */
        protected long groupId = 0;
        protected long recipeId = 0;
        public long listId = 0;
        public long pantryId = 0;
        protected boolean forceEditMode = false;
        public OnPopulateIntentShowOriginal(Uri uri, long id) 
            { _uri = uri; _id = id; }
        
        /**
         * Writes each extra only when it is set: the URI when non-null, ids when above 0, and the
         * edit flag when true.
         */
        public void onPopulateIntent(Intent intent)
        {
            if(_uri != null) intent.putExtra("com.fentavik.grocery.param.select_item_uri", _uri.toString());
            if(_id > 0) intent.putExtra("com.fentavik.grocery.param.select_item_id", _id);
            if(groupId > 0) intent.putExtra("com.fentavik.grocery.param.select_group_id", groupId);
            if(recipeId > 0) intent.putExtra("com.fentavik.grocery.recipe_id", recipeId);
            if(listId > 0) intent.putExtra("com.fentavik.grocery.list_id", listId);
            if(pantryId > 0) intent.putExtra("com.fentavik.grocery.pantry_id", pantryId);
            if(forceEditMode) intent.putExtra("com.fentavik.grocery.param.force_edit_mode", forceEditMode);
        }
    }

    /**
     * Fluent builder around one Intent. Setters write extras and return this, so calls can be
     * chained before the posted start runs.
     */
    static public class DispatchRequest
    {
        public Context context() { return mContext; }
        Context mContext;
        
        public Intent getIntent()
        {
            return mIntent;
        }
        /**
         * Always carries the isRoot extra from either constructor, so isRoot() can read
         * getExtras() without a null check.
         */
        Intent mIntent;

        
        /**
         * Held in a final field so hold() can remove the same Runnable instance that the
         * constructor posted.
         */
        final Runnable onStartActivity = new Runnable() { public void run()
        {
            go();
        }};

        
        // On the UI thread the request starts by itself on the next loop unless hold() is called.
        public DispatchRequest(Context context, Class<?> activityClass)
        {
            mContext = context;
            mIntent = createIntent(activityClass, null);
            mIntent.putExtra("com.fentavik.grocery.isRoot", true);

            // Off the UI thread nothing is posted, and the caller must call go() itself.
            if(ThisApp.isUIThread()) ThisApp.handler().post(onStartActivity);
        }
        /**
         * Implicit action requests, such as viewing a URL, default to non-root.
         */
        public DispatchRequest(Context context, String action, Uri uri)
        {
            mContext = context;
            mIntent = new Intent(action, uri);
            mIntent.putExtra("com.fentavik.grocery.isRoot", false);

            if(ThisApp.isUIThread()) ThisApp.handler().post(onStartActivity);
        }

        /**
         * Stores the target class name in an extra that internalStartActivity and
         * internalStartActivityForResult read back; the key spelling must match in all three
         * places.
         */
        public Intent createIntent(Class<?> activityClass, OnPopulateIntent onPopulateIntent)
        {
            Intent intent = new Intent(context(), activityClass);
            intent.putExtra("com.fentavik.grocery.acitvityclass", activityClass.getName());
            if(onPopulateIntent != null)
            {
                onPopulateIntent.onPopulateIntent(intent);
            }
            return intent;
        }
        

        /**
         * Lets a presenter such as OnPopulateIntentShowOriginal add its extras; null is ignored.
         */
        public DispatchRequest with(OnPopulateIntent presenter)
        {
            if(presenter != null) presenter.onPopulateIntent(mIntent);
            return this;
        }        
        public DispatchRequest selectItemId(long id)
        {
            mIntent.putExtra("com.fentavik.grocery.param.select_item_id", id);
            return this;
        }        
        public DispatchRequest listId(long listId)
        {
            mIntent.putExtra("com.fentavik.grocery.list_id", listId);
            return this;
        }        
        public DispatchRequest pantryId(long pantryId)
        {
            mIntent.putExtra("com.fentavik.grocery.pantry_id", pantryId);
            return this;
        }        
        public DispatchRequest groupId(long groupId)
        {
            mIntent.putExtra("com.fentavik.grocery.param.select_group_id", groupId);
            return this;
        }        
        public DispatchRequest recipeId(long recipeId)
        {
            mIntent.putExtra("com.fentavik.grocery.recipe_id", recipeId);
            return this;
        }        
        /**
         * Overwrites the isRoot extra set by the constructor; the last call wins.
         */
        public DispatchRequest root(boolean yesOrNo)
        {
            mIntent.putExtra("com.fentavik.grocery.isRoot", yesOrNo);
            return this;
        }
        public boolean isRoot()
        {
            // Reads true when the extra is missing.
            return mIntent.getExtras().getBoolean("com.fentavik.grocery.isRoot", true);
        }

        /**
         * Cancels the pending auto-start first, so a request started by hand does not launch
         * twice.
         */
        public void go()
        {
            hold();
            _last_intent = mIntent;
            internalStartActivity(mContext);
            MightyLog.i("DispatchRequest.go(): Starting Intent: %s, extras [%s]",
                    _last_intent, _last_intent.getExtras());
        }

        /**
         * Removes the posted start; nothing launches until go() is called.
         */
        public DispatchRequest hold()
        {
            ThisApp.handler().removeCallbacks(onStartActivity);
            return this;
        }
        

        /**
         * Records the target class name before the test check, so tests can see which screen would
         * have opened without starting anything.
         */
        void internalStartActivity(Context context)
        {
            _lastActivityClassName = _last_intent.getStringExtra("com.fentavik.grocery.acitvityclass");

            if(TestHelper.isInTests()) return;
            
            // Computed before starting, because a Home caller forces the forward transition below.
            boolean isFromHome = context instanceof HomeActivity;
            
            MightyORM orm = TaltaLioApp.orm();
            // With the check on (the default), nothing starts while the ORM has no active account;
            // the request only logs an error.
            if(mCheckIsReadyToGo && !orm.isReadyToGo())
            {
                MightyLog.e("Could not start activity because there is no active account via TaltaLioDispatcher");
                return;
            }
            
            context.startActivity(_last_intent);
            if(context instanceof Activity)
            {
                if(isFromHome) _movingForward = true;
                // Unless moving forward, the window animation is replaced with none (0, 0); this
                // needs API level 5 or higher.
                if(!_movingForward && GenericUtils.isCompatibleWithApi(5))
                {
                    NewAPIs.overridePendingTransition((Activity)context, 0, 0);
                }
                // The flag is one-shot: it is reset after each start from an Activity, so the next
                // launch defaults to no animation.
                _movingForward = false;
            }
        }
        boolean mCheckIsReadyToGo = true;
        public DispatchRequest checkIsReadyToGo(boolean value)
        {
            mCheckIsReadyToGo = value;
            return this;
        }
        /**
         * Sets the shared static flag right away, so it affects whichever launch from an Activity
         * comes next, not only this request.
         */
        public DispatchRequest moveForward(boolean movingForward)
        {
            _movingForward = movingForward;
            return this;
        }
    }

    /**
     * Opens the edit screen for a scanned barcode as an insert, expecting a result under
     * REQUEST_EDIT_NEW_BARCODE. The request is held at once because it is started for a result,
     * not through the posted go().
     */
    public void startActivityForBarcodeResult(Activity activity, BarcodeService.BarcodeRequestResult r, ContentValues fields)
    {
        // Set before launching so this transition keeps its animation.
        _movingForward = true;
        BarcodeEntity barcodeEntity = TaltaLioDispatcher.orm().sampleOf(BarcodeEntity.class);
        Uri uri = barcodeEntity.getUri(r._barcodeId);
        Class<?> cls = getEditClass(uri);
        DispatchRequest d = new DispatchRequest(activity, cls).hold();
        d.root(false);
        _last_intent = d.mIntent;
        _last_intent.setAction(Intent.ACTION_INSERT);
        _last_intent.setData(uri);
        if(fields != null) _last_intent.putExtra("com.fentavik.grocery.param.item_fields", fields);
        _last_intent.putExtra("com.fentavik.grocery.param.barcode_found", r._barcodeFound);
        // Unlike go(), this path does not check whether an account is ready.
        internalStartActivityForResult(activity, TaltaLioCommands.REQUEST_EDIT_NEW_BARCODE);
    }
    /**
     * Starts _last_intent for a result with the same one-shot transition handling as
     * internalStartActivity; in tests it only records the class name.
     */
    protected static void internalStartActivityForResult(Activity activity, int requestCode)
    {
        _lastActivityClassName = _last_intent.getStringExtra("com.fentavik.grocery.acitvityclass");
        if(!TestHelper.isInTests()) 
        {
            activity.startActivityForResult(_last_intent, requestCode);
            if(!_movingForward && GenericUtils.isCompatibleWithApi(5))
            {
                NewAPIs.overridePendingTransition(activity, 0, 0);
            }
            _movingForward = false;
        }
    }

    /**
     * Checks the barcode feature first. On the first use it asks once whether to install the
     * scanner app: one answer opens its store page and the other starts the scan. Later calls scan
     * directly.
     */
    public static void scanBarcode(final Activity activity)
    {
        if(Features.barcode().checkWithMessage(activity))
        {
            if(!SettingsNew.isBarcodeScannerAppReminded().get())
            {
                UIHelper.showYesNoQuestion(activity, R.string.msg_barcode_scanner_required, R.string.title_barcodes, new Runnable()
                        { public void run() { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + IntentIntegrator.TARGET_BARCODE_SCANNER_ONLY.get(0)))); } }, new Runnable()
                        { public void run() { internalScanBarcode(activity); } });
                // Saved as soon as the question is shown, before the user answers, so the reminder
                // is never shown again.
                SettingsNew.isBarcodeScannerAppReminded().set(true);
            }else
            {
                internalScanBarcode(activity);
            }
        }
    }

    /**
     * Starts a scan through ZXing's IntentIntegrator; the title, message and button texts are used
     * for its prompt when no scanner app is installed.
     */
    protected static void internalScanBarcode(final Activity activity)
    {
        try
        {
            IntentIntegrator integrator = new IntentIntegrator(activity);
            integrator.setTitleByID(R.string.title_barcodes);
            integrator.setMessageByID(R.string.msg_barcode_scanner_required);
            integrator.setButtonYesByID(R.string.title_yes);
            integrator.setButtonNoByID(R.string.title_no);
            integrator.initiateScan();
        }catch(Exception ex)
        {
            MightyLog.i("Barcode scanner returned error: " + ex.getMessage());
            scanBarcodeFailed(activity);
        }
    }
    
    public static void scanBarcodeFailed(Activity activity)
    {
        UIDialogs.showMessage(activity, R.string.msg_barcode_scanner_invalid_result, R.string.msg_oops);
    }

    /**
     * Highlights the entity, then navigates to the screen that holds it. A null entity does
     * nothing, and the returned request is discarded.
     */
    public static void showOriginal(Activity context, Entity entity)
    {
        if(entity != null)
        {
            orm().highlightEntities().highlight(entity);
            Uri uri = entity.getUriOfClass();
            showOriginal(context, uri, entity.getId());
        }
    }
    /**
     * Returns null for ids of 0 or below, or when no branch matches. If the entity is not found by
     * id, no branch matches and no toast is shown.
     */
    public static DispatchRequest showOriginal(Activity context, Uri uri, long id)
    {
        DispatchRequest result = null;
        if(id <= 0) return result;
        
        boolean errorNotFound = false;
        OnPopulateIntentShowOriginal presenter = new OnPopulateIntentShowOriginal(uri, id);
        
        Class<? extends Entity> cls = GroceryProvider.getInstance().getEntityClass(uri);
        Entity entity = orm().selectOne(cls, id).get();
        
        // This is a separate if, not part of the chain below, so a later branch that also matches
        // overwrites this result.
        if(entity instanceof ItemEntity)
        {
            long listId = entity.getFieldLong("list_id");
            result = TaltaLioApp.transitionFrom(context).toShoppingList(listId);
        }

        if(entity instanceof PantryItemEntity)
        {
            // For pantry items the list_id field holds the pantry id.
            long pantryId = entity.getFieldLong("list_id");
            result = TaltaLioApp.transitionFrom(context).toPantry().pantryId(pantryId).with(presenter);
        }else
        if(entity instanceof FavoriteItemEntity)
        {
            // A favorite is shown inside its shopping list: the list becomes current before the
            // Favorites screen opens, and the user gets a toast if no list with a positive id is
            // found.
            final AbsItemEntity.ItemEntityService itemService = TaltaLioApp.orm().itemService();
            Long listId = itemService.shoppingListForFavoriteEntity((FavoriteItemEntity)entity).get();
            boolean success = (listId != null && listId > 0);
            if(success)
            {
                orm().setCurrentListId(listId);
                result = TaltaLioApp.transitionFrom(context).toFavorites().with(presenter);
            }
            errorNotFound = !success;
        }else
        if(entity instanceof ProductEntity)
        {
            ProductEntity product = (ProductEntity)entity;
            // The product is shown on the pick list only if locateProduct succeeds. The aisle id
            // is used as the group, and a missing aisle reads as 0.
            boolean success = orm().productService().locateProduct(product).get().isSuccess;
            if(success)
            {
                long itemId = product.getId();
                long aisleId = product.aisleId().getLong(0);
                result = TaltaLioApp.transitionFrom(context).toPickList().selectItemId(itemId).groupId(aisleId);
            }
            errorNotFound = !success;
        }else
        if(entity instanceof HistoryItemEntity)
        {
            // History items are grouped by receipt, so the receipt id selects the group.
            long receiptId = entity.getFieldLong("receipt_id");
            if(!errorNotFound)
            result = TaltaLioApp.transitionFrom(context).toHistory().groupId(receiptId);
        }else
        if(entity instanceof RecipeItemEntity)
        {
            long recipeId = entity.getFieldLong("recipe_id");
            if(!errorNotFound)
            result = TaltaLioApp.transitionFrom(context).toIngredients().recipeId(recipeId);
        }
        
        if(errorNotFound)
        {
            UIHelper.toast(R.string.msg_could_not_show_original);
        }
        
        // Every screen opened from here is non-root.
        if(result != null) result.root(false);
        return result;            
    }

    /**
     * Must match the placeholder text in the help URL template, or replace() finds nothing to
     * substitute.
     */
    private static final String UrlPlaceholderForHelpId = "%page-placeholder%";

}
