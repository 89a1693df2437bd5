/*
 * Searches items across several tables (shopping and master lists, pantry, favorites, the product
 * pick list, recipe items and history) and shows the hits as one list. A caller sets the query,
 * generic name, condition type and scope, then calls openSearch. openSearch builds a
 * SearchDataSetSelector that copies the query and scope at that moment. Its query() adds one
 * SearchUnion per scope entry. getSQL joins their SELECTs with UNION, appending a WHERE clause and
 * a shared ORDER BY chosen by the condition type. getParams supplies bind values in the same
 * order. Content observers cover every source table so the results refresh when any of them
 * changes.
 */
package com.fentavik.grocery.models;

import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DataSetSelector;
import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.UIHelperMG;

import java.util.ArrayList;
import java.util.List;

public class SearchItemModel extends AbsItemModel {
    public static final String PATH = "path";

    /**
     * These values index _searchConditions and _searchTail, so a condition type must be 0, 1 or 2.
     */
    public static final int CONDITION_NORMAL = 0;
    public static final int CONDITION_PRICE_COMPARE = 1;
    public static final int CONDITION_FULLNAME_EXACT = 2;
    
    public static final String SCOPE_LISTS = "lists";
    public static final String SCOPE_PANTRY = "pantry";
    public static final String SCOPE_FAVORITES = "favorites";
    public static final String SCOPE_PICKLIST = "picklist";
    public static final String SCOPE_RECIPES = "recipes";
    public static final String SCOPE_HISTORY = "history";
    
    private String _searchQuery;
    private String _genericName;
    private int _conditionType = CONDITION_NORMAL;
    ArrayList<String> _searchScope;
    /**
     * -1 means no override. Any other value replaces the condition type only when choosing display
     * columns, not in the SQL.
     */
    private int _overrideConditionColumn = -1;
    
    public SearchItemModel(int conditionType) {
        super();
        setConditionType(conditionType);
    }
    
    public void setQuery(String searchQuery) {
        this._searchQuery = searchQuery;
    }
    
    public void setGenericName(String genericName) {
        this._genericName = genericName;
    }
    
    public void setConditionType(int conditionType) {
        _conditionType = conditionType;
    }
    
    public boolean isPriceCompareColumn() {
        if (_overrideConditionColumn == -1) {
            return _conditionType == CONDITION_PRICE_COMPARE;
        } else return _overrideConditionColumn == CONDITION_PRICE_COMPARE;
    }
    
    public void setOverrideConditionColumn(int conditionType) {
        _overrideConditionColumn = conditionType;
    }
    
    public void setScope(ArrayList<String> searchScope) {
        // setScope must be called with a non-null list before openSearch, because the selector
        // copies it with addAll.
        this._searchScope = searchScope;
    }
    
    public BaseModel openSearch() {
        // The first call opens the model with a new selector. Later calls swap in a fresh selector
        // that copies the current query and scope, then requery the same model.
        if (_selector == null) {
            return (BaseModel) open(null, new SearchDataSetSelector(this));
        } else {
            SearchDataSetSelector selector = new SearchDataSetSelector(this);
            _selector = selector;
            requery();
            return this;
        }
    }
    
    @Override
    protected void onRegisterContentObservers() {
        super.onRegisterContentObservers();
        // the search spans several tables, so watch each of them
        addContentObserverFor(new ItemModel().getUri());
        addContentObserverFor(new PantryItemModel().getUri());
        addContentObserverFor(new FavoriteItemModel().getUri());
        addContentObserverFor(new ProductModel().getUri());
        addContentObserverFor(new RecipeItemModel().getUri());
        addContentObserverFor(new HistoryItemModel().getUri());
    }
    
    @Override
    public void bindView(DataSetBinding binding, View view, boolean isSelected) {
        super.bindView(binding, view, isSelected);
        // The path column always goes to text5. Price-compare columns fill text3 and text4 only
        // when the price-compare column is active.
        UIHelperMG.bindView(this, PATH, view, R.id.text5);
        if (isPriceCompareColumn()) {
            UIHelperMG.bindView(this, "calc_compare_price", view, R.id.text3);
            UIHelperMG.bindView(this, "calc_compare_units", view, R.id.text4);
        }
    }
    
    @Override
    public String onFormatValue(DataSet dataBind, String fieldName,
            String rawValue) {
        // Search rows never show a checkbox, so the checkbox resource field is forced to "0".
        if ("calc_is_checked_resid".equalsIgnoreCase(fieldName)) return "0"; // no checkbox
        return super.onFormatValue(dataBind, fieldName, rawValue);
    }
    
    @Override
    protected boolean isShowCheckbox(boolean isSelected) {
        return false;
    }
    
    class SearchDataSetSelector extends DataSetSelector {
        /**
         * WHERE forms indexed by condition type. Normal matches a prefix or a word start, after a
         * space, in fullname or a non-empty generic_name, using four placeholders. Example:
         * "milk%" matches "Milk 2%" and "Whole milk". Price compare matches generic_name exactly,
         * or fullname when generic_name is empty. The third is an exact fullname match.
         */
        private String[] _searchConditions = new String[] {
                "WHERE I.fullname LIKE ? OR I.fullname LIKE '% ' || ? " +
                "  OR ( " +
                "\t(LENGTH(I.generic_name) > 0) AND " +
                "\t(I.generic_name LIKE ? OR I.generic_name LIKE '% ' || ?) " +
                "  ) ",

                "WHERE CASE WHEN LENGTH(I.generic_name) > 0 THEN I.generic_name ELSE I.fullname END = ? ",

                "WHERE I.fullname = ?"
        };
        
        /**
         * The ORDER BY follows the last UNION member, so it sorts and limits the whole union to
         * 100 rows. Priority groups rows by source; the price-compare order puts the cheapest
         * effective compare price first within each source.
         */
        private String[] _searchTail = new String[] {
                " ORDER BY " +
                "priority, fullname COLLATE NOCASE, priority2, path LIMIT 100",

                " ORDER BY " +
                "priority, compare_price_effective, fullname COLLATE NOCASE, priority2, path LIMIT 100",
                
                " ORDER BY " +
                "priority, fullname COLLATE NOCASE, priority2, path LIMIT 100"
        };
        
        ArrayList<SearchUnion> unions = new ArrayList<SearchUnion>();
        ArrayList<String> _searchScope = new ArrayList<String>();
        String _searchQuery; 
        
        public SearchDataSetSelector(DataSet model) {
            super(model);
            _searchQuery = ((SearchItemModel)model)._searchQuery;
            // Copies the model's query and scope so later setter calls do not change a selector
            // that is already built.
            _searchScope.addAll(((SearchItemModel)model)._searchScope);
        }
        
        protected String getSQL() {
            List<String> templates = new ArrayList<String>(); 
            for (SearchUnion u : unions) {
                String sql = u._sql;
                // Despite its name, tail is the WHERE clause for this union; the ORDER BY is
                // appended once after the join.
                String tail = _searchConditions[_conditionType];
                
                // Only the lists union is recognised here, by exact string equality with the
                // SELECT text in query(). Only that union reads real is_draft and is_checked; the
                // others emit 0. The two strings must stay identical, or every row silently gets
                // zeros.
                String is_draft = u._sql.equals("SELECT %search_fields%, " +
                                "\t? || IFNULL(' > ' || L.name, '') AS path, " +
                                "\t? AS uri, " +
                                "\t1 AS priority, " +
                                "L.name AS priority2 " +
                                "FROM items I INNER JOIN " +
                                "\tlists L ON L._id = I.list_id AND L.listtype IN ('shopping', 'master') ")
                        ? ",\tI.is_draft AS is_draft, I.is_checked AS is_checked " : ",\t0 AS is_draft, 0 AS is_checked ";

                // Every union member expands to the same column list in the same order, which
                // UNION needs to line the columns up.
                sql = sql.replace("%search_fields%", 
                        "\tI._id AS _id, I.name AS name, I.fullname AS fullname, I.comments AS comments, " +
                        "   I.quantity AS quantity, I.units AS units, I.details AS details, " +
                        "   I.unit_price AS unit_price, I.price AS price, I.best_price AS best_price, " +
                        "   I.compare_price AS compare_price, I.compare_units AS compare_units, " +
                        "   I.tax_amount AS tax_amount, I.tax_percent AS tax_percent, I.increment AS increment, " +
                        "   I.coupon_type AS coupon_type, I.discount_amount AS discount_amount, " +
                        "   I.compare_price_effective AS compare_price_effective, " +
                        "\t%search_pantry_fields% " + is_draft);
                
                // The pantry union, matched by the same exact-string comparison, alone supplies
                // target_qty and start_date; the others give nulls in those columns.
                sql = sql.replace("%search_pantry_fields%", 
                        u._sql.equals("SELECT %search_fields%, " +
                                "\t? || IFNULL(' > ' || L.name, '') AS path, " +
                                "\t? AS uri, " +
                                "\t2 AS priority, " +
                                "L.name AS priority2 " +
                                "FROM items I INNER JOIN " +
                                "\tlists L ON L._id = I.list_id AND L.listtype = 'pantry' ") 
                            ? " I.target_qty AS target_qty, I.start_date AS start_date " : " null AS target_qty, null AS start_date ");
                
                sql = sql + tail;
                templates.add(sql);
            }
            // UNION also drops rows that are identical in every column across sources.
            StringBuilder sql = new StringBuilder(TextUtils.join(" UNION ", templates));
            sql.append(_searchTail[_conditionType]);
            return sql.toString();
        }
        
        /**
         * For each union, the values come in SQL placeholder order: section title (path), uri,
         * then the WHERE values. The lists stay aligned because getSQL walks the same unions in
         * the same order.
         */
        protected String[] getParams() {
            // A null query becomes a fixed string, so each bind value is non-null.
            if (_searchQuery == null) _searchQuery = "badqueryqwertyuiosdfghjkxcvb";
            // A null generic name becomes empty, and pickFirstNotEmpty then falls back to the
            // query.
            String genericName = _genericName == null ? "" : _genericName;
            List<String> args = new ArrayList<String>();
            for (SearchUnion u : unions) {
                args.addAll(u.params(_conditionType, _searchQuery, genericName));
            }
            return args.toArray(new String[]{});
        }
        
        @Override
        public Cursor query() {
            // Unions are added in a fixed order with priorities 1 to 6, and priority is the first
            // sort key. The path is the section title plus " > " and the parent name; IFNULL keeps
            // just the title when the name is null.
            if (_searchScope.contains(SCOPE_LISTS))
                unions.add(new SearchUnion(
                        "SELECT %search_fields%, " +
                        "\t? || IFNULL(' > ' || L.name, '') AS path, " +
                        "\t? AS uri, " +
                        "\t1 AS priority, " +
                        "L.name AS priority2 " +
                        "FROM items I INNER JOIN " +
                        "\tlists L ON L._id = I.list_id AND L.listtype IN ('shopping', 'master') ", 
                        getString(R.string.title_list), new ItemModel().getUri().toString()                    
                    ));

            if (_searchScope.contains(SCOPE_PANTRY))
                unions.add(new SearchUnion(
                        "SELECT %search_fields%, " +
                        "\t? || IFNULL(' > ' || L.name, '') AS path, " +
                        "\t? AS uri, " +
                        "\t2 AS priority, " +
                        "L.name AS priority2 " +
                        "FROM items I INNER JOIN " +
                        "\tlists L ON L._id = I.list_id AND L.listtype = 'pantry' ", 
                        getString(R.string.title_pantry), new PantryItemModel().getUri().toString()                    
                    ));

            if (_searchScope.contains(SCOPE_FAVORITES))
                unions.add(new SearchUnion(
                        "SELECT %search_fields%, " +
                        "\t? || IFNULL(' > ' || L.name, '') AS path, " +
                        "\t? AS uri, " +
                        "\t3 AS priority, " +
                        "L.name AS priority2 " +
                        "FROM items I INNER JOIN " +
                        "\tlists L ON L._id = I.list_id AND L.listtype = 'favorites' ", 
                        getString(R.string.title_favorites), new FavoriteItemModel().getUri().toString()                    
                    ));

            // The pick list searches products, so the path ends with the product's aisle name
            // rather than a list name.
            if (_searchScope.contains(SCOPE_PICKLIST))
                unions.add(new SearchUnion(
                        "SELECT %search_fields%, " +
                        "\t? || IFNULL(' > ' || A.name, '') AS path," +
                        "\t? AS uri, " +
                        "\t4 AS priority, " +
                        "A.name AS priority2 " +
                        "FROM products I INNER JOIN " +
                        "\taisles A ON A._id = I.aisle_id ", 
                        getString(R.string.title_pick_list), new ProductModel().getUri().toString()                    
                    ));
            
            if (_searchScope.contains(SCOPE_RECIPES))
                unions.add(new SearchUnion(
                        "SELECT %search_fields%, " +
                        "\t? || IFNULL(' > ' || R.name, '') AS path," +
                        "\t? AS uri, " +
                        "\t5 AS priority, " +
                        "R.created AS priority2 " +
                        "FROM recipe_items I INNER JOIN " +
                        "\trecipes R ON R._id = I.recipe_id ", 
                        getString(R.string.title_recipe), new RecipeItemModel().getUri().toString()                    
                    ));

            // If either the receipt name or the created value is null, the whole suffix is null
            // and the path is just the title.
            if (_searchScope.contains(SCOPE_HISTORY))
                unions.add(new SearchUnion(
                        "SELECT %search_fields%, " +
                        "\t? || IFNULL(' > ' || R.name || ' > ' || R.created, '') AS path," +
                        "\t? AS uri, " +
                        "\t6 AS priority, " +
                        "R.created AS priority2 " +
                        "FROM history_items I INNER JOIN " +
                        "\treceipts R ON R._id = I.receipt_id ", 
                        getString(R.string.title_history), new HistoryItemModel().getUri().toString()                    
                    ));
            
            Cursor result = getDB().rawQuery(getSQL(), getParams());
            return result;
        }
    }
    
    /**
     * Holds one SELECT template and its two leading bind values, section title then uri.
     */
    static class SearchUnion {
        List<String> _params = new ArrayList<String>();
        String _sql;
        SearchUnion(String sql, String sectionTitle, String uri) {
            _sql = sql;
            _params.add(sectionTitle);
            _params.add(uri);
        }
        /**
         * Example for the normal type with query "egg": title, uri, then "egg%" four times for the
         * four LIKE placeholders. Price compare adds one value, the generic name or the query when
         * it is empty. The exact type adds the query itself.
         */
        List<String> params(int conditionType, String searchQuery, String genericName) {
            List<String> result = new ArrayList<String>(_params);
            if (conditionType == CONDITION_NORMAL) {
                for (int i = 0; i < 4; i++) result.add(searchQuery + "%");
                return result;
            }
            if (conditionType == CONDITION_PRICE_COMPARE) {
                genericName = pickFirstNotEmpty(genericName, searchQuery);
                result.add(genericName);
            } else 
            if (conditionType == CONDITION_FULLNAME_EXACT) {
                result.add(searchQuery);
            }
            return result;
        }
    }
}
