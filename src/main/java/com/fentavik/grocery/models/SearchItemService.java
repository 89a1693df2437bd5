/*
 * Builds and runs a single SQL search over grocery items across the scopes the caller chooses,
 * returning the matches as search item entities. open() creates a SearchDataSetSelector. Its
 * prepare() adds one SearchUnion for each scope name found in the scope list. getSQL() then fills
 * each union's field placeholders, appends the WHERE clause for the current condition type and the
 * account filter, and joins the unions with UNION before one shared ORDER BY and LIMIT.
 * getParams() must give its bind values in the same union order, because every placeholder is
 * positional.
 */
package com.fentavik.grocery.models;

import android.text.TextUtils;

import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.entities.FavoriteItemEntity;
import com.fentavik.grocery.entities.HistoryItemEntity;
import com.fentavik.grocery.entities.ItemEntity;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.entities.SearchItemEntity;
import com.fentavik.grocery.entities.distribution.PantryItemEntity;
import com.fentavik.grocery.entities.distribution.RecipeItemEntity;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchItemService extends MightyORMService {
	/**
	 * Condition types index both _searchConditions and _searchTail, so any value outside 0 to 2
	 * makes getSQL() throw ArrayIndexOutOfBoundsException.
	 */
	public static final int CONDITION_NORMAL = 0;
	public static final int CONDITION_PRICE_COMPARE = 1;
	public static final int CONDITION_FULLNAME_EXACT = 2;

    /**
     * Scope names checked by prepare(); each name present in the scope list adds one union, and
     * its rows sort by a fixed priority: lists 1, pantry 2, favorites 3, picklist 4, recipes 5,
     * history 6.
     */
    public static final String SCOPE_LISTS = "lists";
    public static final String SCOPE_PANTRY = "pantry";
    public static final String SCOPE_FAVORITES = "favorites";
    public static final String SCOPE_PICKLIST = "picklist";
    public static final String SCOPE_RECIPES = "recipes";
    public static final String SCOPE_HISTORY = "history";

    private String _searchQuery;
	private String _genericName;
	/**
	 * -1 means no override, so isPriceCompareColumn() falls back to _conditionType; this field is
	 * read only by that method, not when the SQL is built.
	 */
	private int _overrideConditionColumn = -1;
	private int _conditionType = CONDITION_NORMAL;
    /**
     * Must be non-null before open(): the selector copies it with addAll, which throws
     * NullPointerException on null.
     */
    List<String> _searchScope;

	public SearchItemService(MightyORM orm, int conditionType) {
		super(orm);
		setConditionType(conditionType);
	}

	public void setQuery(String query) {
        _searchQuery = query;
	}

	public void setGenericName(String name) {
		_genericName = name;
	}

	public void setConditionType(int type) {
		_conditionType = type;
	}

	/**
	 * Example: condition type 1 with override 0 returns false, while the same type with override
	 * -1 returns true.
	 */
	public boolean isPriceCompareColumn() {
		return
			(_overrideConditionColumn == -1 ?
				(_conditionType == CONDITION_PRICE_COMPARE) :
				(_overrideConditionColumn == CONDITION_PRICE_COMPARE));
	}

	public void setOverrideConditionColumn(int value) {
		_overrideConditionColumn = value;
	}

    public void setScope(List<String> scopes) {
        _searchScope = scopes;
    }

    public Promise<EntityList<Entity>> open() {
        final SearchItemService service = this;
		// The query runs inside one ORM transaction, and the promise is set only after every row
		// has been linked back to this service.
		return orm().inTransaction(
            new RenvaTro.TransactionRunnable<EntityList<Entity>>("Search for items") {
            @Override
            public void run() {
                // prepare() must run before getSQL() and getParams() because both iterate the
                // unions it fills; without it getSQL() would return only the ORDER BY tail.
                SearchDataSetSelector selector = new SearchDataSetSelector(service);
                selector.prepare();
                String sql = selector.getSQL();
                String[] params = selector.getParams();
                EntityList<Entity> listing = orm().
                    rawQuery(Entity.class, sql).
                    from(SearchItemEntity.class).
                    where(params).
                    get();
                for (Entity e : listing) {
                    e.as(SearchItemEntity.class).setSearchService(service);
                }
                promise().set(listing);
            }
        });
	}

    /**
     * Non-static, so getSQL() and getParams() read the outer service's current _conditionType,
     * _genericName and orm() at call time, while the query and scope list are copied once in the
     * constructor.
     */
    class SearchDataSetSelector {
        ArrayList<String> _searchScope = new ArrayList();
        ArrayList<SearchUnion> unions = new ArrayList();
        String _searchQuery;

        public SearchDataSetSelector(SearchItemService service) {
            _searchQuery = service._searchQuery;
            _searchScope.addAll(service._searchScope);
        }

        protected String getSQL() {
            ArrayList<String> tokens = new ArrayList();
            for (SearchUnion union : unions) {
                String sql = union._sql;
                // Recognises the lists union by comparing its SQL with the exact text prepare()
                // uses for SCOPE_LISTS; only that union selects real is_draft and is_checked
                // values, and all others select constant 0. If one copy of the text is edited
                // without the other, those columns turn into zeros with no error.
                boolean isSearchingForItems = union._sql.equals("SELECT %search_fields%, " +
                    "	? || IFNULL(' > ' || L.name, '') AS path, " +
                    "	? AS uri, " +
                    "	1 AS priority, L.name AS priority2 FROM items I INNER JOIN " +
                    "	lists L ON L._id = I.list_id AND L.listtype IN ('shopping', 'master') ");
                String fieldsSuffix;
                if (isSearchingForItems) {
                    fieldsSuffix = ",	I.is_draft AS is_draft, I.is_checked AS is_checked ";
                } else {
                    fieldsSuffix = ",	0 AS is_draft, 0 AS is_checked ";
                }
                sql = sql.replace("%search_fields%",
                        "	I._id AS _id, I.name AS name, I.fullname AS fullname, I.comments AS comments, " +
                        "   I.quantity AS quantity, I.units AS units, I.details AS details, " +
                        "   I.unit_price AS unit_price, I.price AS price, I.best_price AS best_price, " +
                        "   I.compare_price AS compare_price, I.compare_units AS compare_units, " +
                        "   I.tax_amount AS tax_amount, I.tax_percent AS tax_percent, I.increment AS increment, " +
                        "   I.coupon_type AS coupon_type, I.discount_amount AS discount_amount, " +
                        "   I.compare_price_effective AS compare_price_effective, " +
                        "	I.account_id AS account_id, " +
                        "	%search_pantry_fields% " + fieldsSuffix);
                // Uses the same text match for the pantry union: only that union reads target_qty
                // and start_date, and the others select null, so every branch of the UNION has the
                // same columns in the same order.
                sql = sql.replace("%search_pantry_fields%",
                        union._sql.equals("SELECT %search_fields%, " +
                        "	? || IFNULL(' > ' || L.name, '') AS path, " +
                        "	? AS uri, " +
                        "	2 AS priority, L.name AS priority2 FROM items I INNER JOIN " +
                        "	lists L ON L._id = I.list_id AND L.listtype = 'pantry' ") ?
                        " I.target_qty AS target_qty, I.start_date AS start_date " :
                        " null AS target_qty, null AS start_date ");
                // Each union gets the full WHERE clause for the condition type followed by the
                // account filter, so rows from other accounts are excluded; Locale.US keeps the
                // account id in ASCII digits.
                sql += _searchConditions[_conditionType];
                sql += String.format(Locale.US, " AND I.account_id = %d", orm().accountId());
                tokens.add(sql);
            }
            // ORDER BY and LIMIT are appended once after the joined unions, so they sort the
            // combined result and cap it at 100 rows, not each union on its own.
            StringBuilder result = new StringBuilder(TextUtils.join(" UNION ", tokens));
            result.append(_searchTail[_conditionType]);
            return result.toString();
        }

        protected String[] getParams() {
            ArrayList<String> tokens = new ArrayList();
            for (SearchUnion union : unions) {
                // Each union's params follow the order of that union's placeholders: section title
                // for path, then uri, then the condition's values. Example: CONDITION_NORMAL with
                // two unions gives 2 x (2 + 5) = 14 bind values.
                tokens.addAll(union.params(_conditionType, _searchQuery, _genericName));
            }
            return tokens.toArray(new String[0]);
        }

        protected void prepare() {
            // The URIs are read from sample entities of each class and bound to the uri column, so
            // each row carries the URI of the entity type it came from.
            String itemsUri = orm().sampleOf(ItemEntity.class).getUriOfClass().toString();
            String pantryUri = orm().sampleOf(PantryItemEntity.class).getUriOfClass().toString();
            String favoritesUri = orm().sampleOf(FavoriteItemEntity.class).getUriOfClass().toString();
            String productsUri = orm().sampleOf(ProductEntity.class).getUriOfClass().toString();
            String recipesUri = orm().sampleOf(RecipeItemEntity.class).getUriOfClass().toString();
            String historyUri = orm().sampleOf(HistoryItemEntity.class).getUriOfClass().toString();
            if (_searchScope.contains(SCOPE_LISTS)) {
                unions.add(new SearchUnion(
                        "SELECT %search_fields%, " +
                        "	? || IFNULL(' > ' || L.name, '') AS path, " +
                        "	? AS uri, " +
                        "	1 AS priority, L.name AS priority2 FROM items I INNER JOIN " +
                        "	lists L ON L._id = I.list_id AND L.listtype IN ('shopping', 'master') ",
                    Rx.string(R.string.title_list), itemsUri));
            }
            if (_searchScope.contains(SCOPE_PANTRY)) {
                unions.add(new SearchUnion(
                        "SELECT %search_fields%, " +
                        "	? || IFNULL(' > ' || L.name, '') AS path, " +
                        "	? AS uri, " +
                        "	2 AS priority, L.name AS priority2 FROM items I INNER JOIN " +
                        "	lists L ON L._id = I.list_id AND L.listtype = 'pantry' ",
                    Rx.string(R.string.title_pantry), pantryUri));
            }
            if (_searchScope.contains(SCOPE_FAVORITES)) {
                unions.add(new SearchUnion(
                        "SELECT %search_fields%, " +
                        "	? || IFNULL(' > ' || L.name, '') AS path, " +
                        "	? AS uri, " +
                        "	3 AS priority, L.name AS priority2 FROM items I INNER JOIN " +
                        "	lists L ON L._id = I.list_id AND L.listtype = 'favorites' ",
                    Rx.string(R.string.title_favorites), favoritesUri));
            }
            if (_searchScope.contains(SCOPE_PICKLIST)) {
                unions.add(new SearchUnion(
                        "SELECT %search_fields%, " +
                        "	? || IFNULL(' > ' || A.name, '') AS path,"+
                        "	? AS uri, " +
                        "	4 AS priority, A.name AS priority2 FROM products I INNER JOIN " +
                        "	aisles A ON A._id = I.aisle_id ",
                    Rx.string(R.string.title_pick_list), productsUri));
            }
            if (_searchScope.contains(SCOPE_RECIPES)) {
                unions.add(new SearchUnion(
                        "SELECT %search_fields%, " +
                        "	? || IFNULL(' > ' || R.name, '') AS path,"+
                        "	? AS uri, " +
                        "	5 AS priority, R.created AS priority2 FROM recipe_items I INNER JOIN " +
                        "	recipes R ON R._id = I.recipe_id AND R.listtype = 'recipe' ",
                    Rx.string(R.string.title_recipe), recipesUri));
            }
            if (_searchScope.contains(SCOPE_HISTORY)) {
                unions.add(new SearchUnion(
                        "SELECT %search_fields%, " +
                                "	? || IFNULL(' > ' || R.name || ' > ' || R.created, '') AS path,"+
                                "	? AS uri, " +
                                "	6 AS priority, R.created AS priority2 FROM history_items I INNER JOIN " +
                                "	receipts R ON R._id = I.receipt_id ",
                        Rx.string(R.string.title_history), historyUri));
            }
            MightyLog.i("Search types: " + unions.size());
            if (unions.size() <= 0) {
                // empty scope: a union that never matches keeps the query valid
                unions.add(new SearchUnion(
                        "SELECT %search_fields%, " +
                        "	? || IFNULL(' > ' || L.name, '') AS path, " +
                        "	? AS uri, " +
                        "	1 AS priority, L.name AS priority2 FROM items I INNER JOIN " +
                        "	lists L ON 0 = 1 ",
                    Rx.string(R.string.title_list), itemsUri));
            }
        }
    }

    /**
     * Holds one SELECT template with %search_fields% still in place, plus its first two bind
     * values, section title and uri, which fill the path and uri placeholders.
     */
    static class SearchUnion {
        List<String> _params = new ArrayList();
        String _sql;

        SearchUnion(String sql, String sectionTitle, String uri) {
            _sql = sql;
            _params.add(sectionTitle);
            _params.add(uri);
        }

        List<String> params(int conditionType, String searchQuery, String genericName) {
            // A null query is replaced with a fixed literal so no bind value is null; the stored
            // params are copied before anything is added, so repeated calls don't grow them.
            if (searchQuery == null)
                searchQuery = "badqueryqwertyuiosdfghjkxcvb";
            List<String> result = new ArrayList(_params);
            if (conditionType == CONDITION_NORMAL) {
                // Five copies because the normal WHERE clause has five placeholders: fullname
                // prefix, word prefix after a space in fullname, barcode, generic name prefix and
                // word prefix in the generic name. Example: query "mil" binds "mil%" each time,
                // which matches both "milk" and "Whole milk".
                for (int i = 0; i < 5; ++i) {
                    result.add(searchQuery + "%");
                }
            } else if (conditionType == CONDITION_PRICE_COMPARE) {
                // Price compare needs exact equality with the generic name, or with fullname when
                // the generic name is empty, using the one value GenericUtils.pickFirstNotEmpty
                // chooses from the generic name and the query.
                String compareName = GenericUtils.pickFirstNotEmpty(genericName, searchQuery);
                result.add(compareName);
            } else if (conditionType == CONDITION_FULLNAME_EXACT) {
                result.add(searchQuery);
            }
            return result;
        }
    }

    private String[] _searchConditions = new String[]{
            "WHERE (I.fullname LIKE ? OR I.fullname LIKE '% ' || ?   OR (I.barcode LIKE ?)   OR ( " +
            "	(LENGTH(I.generic_name) > 0) AND " +
            "	(I.generic_name LIKE ? OR I.generic_name LIKE '% ' || ?)   )) ",
        "WHERE (CASE WHEN LENGTH(I.generic_name) > 0 THEN I.generic_name ELSE I.fullname END = ?) ",
        "WHERE (I.fullname = ?)"
    };

    /**
     * Indexed by condition type like _searchConditions; price compare sorts by
     * compare_price_effective within each priority before it sorts by name.
     */
    private String[] _searchTail = new String[]{
            " ORDER BY priority, fullname COLLATE NOCASE, priority2, path LIMIT 100",
            " ORDER BY priority, compare_price_effective, fullname COLLATE NOCASE, priority2, path LIMIT 100",
            " ORDER BY priority, fullname COLLATE NOCASE, priority2, path LIMIT 100",
    };
}
