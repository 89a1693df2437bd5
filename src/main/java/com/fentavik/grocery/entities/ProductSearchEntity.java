/*
 * Serves search suggestions over the products_ft full-text table through the provider's URI query
 * interface. query reads an optional "limit" from the URI and the search text from the first
 * selection argument, then runs ProductSearchService.selectFetchable. If nothing matches, it
 * returns a one-row cursor offering to add a new item; otherwise it fetches up to the limit and
 * returns the matches. The nested service builds the SQL: it keeps searchable products of the
 * current account whose aisle, or that aisle's parent, is visible in the current list's aisle
 * config, and ranks names starting with the input before other full-text matches.
 */
package com.fentavik.grocery.entities;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyEntity;
import com.fentavik.grocery.app.MightyORMService;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;

import java.util.ArrayList;
import java.util.List;

public class ProductSearchEntity extends MightyEntity implements GroceryProvider.UriQuery,
		ModelFields.TaltaLioTableNames {

	public ProductSearchEntity(RenvaTro orm) {
		super(orm);
	}

	@Override
	public String getTableName() {
		return "products_ft";
	}
	
	@Override
	public String getTypeName() {
		return "productsft/search_suggest_query";
	}
	
	@Override
	public String[] getSupportedUris() {
		String typeName = getTypeName();
		return new String[] {typeName, typeName + "/*"};
	}

	@Override
	public boolean canFilterByAccount() {
		return false;
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public Cursor query(Uri uri, String[] selectionArgs) {
		String limit = uri != null ? uri.getQueryParameter("limit") : null;
		// A missing limit becomes 0 before being passed to fetch; a non-numeric value makes
		// Long.parseLong throw NumberFormatException.
		long fetchRecords = limit != null ? Long.parseLong(limit) : 0;
		
		String inputText = "";
		if (selectionArgs != null && selectionArgs.length > 0) {
			inputText = selectionArgs[0];
		}
		
		// The search text must not be null here, because selectFetchable calls replace on it; the
		// empty default keeps a missing argument safe.
		EntityList<Entity> result = new ProductSearchService(orm()).selectFetchable(inputText).get();
		try {
			// The fallback row's columns match the suggestion columns of the normal query, so
			// callers read both cursors the same way; empty input shows a default label instead of
			// a blank first line.
			if (result.sizeTotal() <= 0) {
				// No matches: offer a single "add new item" suggestion
				return orm().rawQuery(Entity.class, 
						"SELECT 1 AS _id, "
						+ " 	? AS suggest_text_1, "
						+ " 	? AS suggest_text_2, "
						+ " 	? AS suggest_intent_data_id "
						+ " FROM dual "
					).where(
						TextUtils.isEmpty(inputText) 
							? Rx.string(R.string.product_search_default_item)
							: inputText,
							
						Rx.string(R.string.command_add_new_item),
						inputText
					).get().toCursor();
			}
			// Records are fetched before the cursor is built, so the cursor holds at most what
			// fetch loaded.
			result.fetch(fetchRecords);
			return result.toCursor();
		} finally {
			// Runs on both return paths, including the fallback, which builds its cursor from a
			// separate query.
			result.close();
		}
	}

	public static class ProductSearchService extends MightyORMService {
		public ProductSearchService(RenvaTro ormObject) {
			super(ormObject);
		}

		/**
		 * Returns whole product rows mapped to ProductEntity, unlike selectFetchable, and matches
		 * with the expanded term list from getMatchQuery.
		 */
		public Promise<EntityList<Entity>> selectProductsFetchable(String inputText) {
			// priorities:
			//    1 for a name starting with the input
			//    2 for any other fts match
			String prioritizeIfShortCircuit = TextUtils.isEmpty(inputText) 
					? 
					"1=1 OR" // match all products when input is empty
					:
					"";
			// Double quotes are stripped before both the LIKE pattern and the match query are
			// built, so input ab"c is searched as abc.
			inputText = inputText.replace("\"", "");
			
			String queryFtsText = getMatchQuery(inputText);
			// One aisle config id is bound twice, once to each half of the aisle UNION.
			long configId = orm().aisleService().getAislesConfigFor(orm().currentListId());
			
			return orm().rawQuery(Entity.class, 
					"SELECT P.*, "
					+ "	CASE WHEN FT.name LIKE ? THEN 1 ELSE 2 END AS priority "
					+ "FROM products_ft FT "
					+ "INNER JOIN "
					+ "	products P "
					+ "ON FT.docid = P._id "
					+ "WHERE "
					+ "(" + prioritizeIfShortCircuit + " FT.product_name match ?)"
					+ "AND P.is_searchable = 1 "
					+ "AND P.aisle_id IN ( "
					+ "		SELECT _id FROM aisles "
					+ "		WHERE list_id = ? "
					+ "		  AND is_visible = 1 "
					+ "		UNION "
					+ "		SELECT parent_id FROM aisles "
					+ "		WHERE list_id = ? "
					+ "		  AND is_visible = 1) "
					+ "AND P.account_id = ? "
					+ "ORDER BY priority, P.fullname COLLATE NOCASE "
			).from(ProductEntity.class).where(
					inputText + "%", 
					queryFtsText, 
					configId, 
					configId, 
					orm().accountId()
			).fetchable(true).promise();
		}

		/**
		 * Each word adds one group of three prefix terms: the word as typed, its lower-case form
		 * and the form from GenericUtils.capitalize. The groups are joined with spaces. With words
		 * Milk and eggs, the first group is (Milk* OR milk* OR X*), where X is what capitalize
		 * returns.
		 */
		private String getMatchQuery(String inputText) {
			List<String> result = new ArrayList<String>();
			String[] words = GenericUtils.extractWords(inputText);
			for (String w : words) {
				String lw = w.toLowerCase();
				String cp = GenericUtils.capitalize(w);
				String q = "(" + w + "* OR " + lw + "* OR " + cp + "*" + ")";
				result.add(q);
				// At most 10 groups are kept, so an eleventh word and later ones are ignored.
				if (result.size() >= 10) break;
			}
			String queryFtsText = TextUtils.join(" ", result);
			MightyLog.g("Match query: [%s]", queryFtsText);
			return queryFtsText;
		}


		/**
		 * Returns columns named for the suggestion cursor. The match argument is a single prefix
		 * term, the quote-stripped input plus "*". For example, input app gives LIKE app% and
		 * match app*. With empty input the LIKE pattern is just %, so every row gets priority 1.
		 */
		public Promise<EntityList<Entity>> selectFetchable(String inputText) {
			// priorities:
			//    1 for a name starting with the input
			//    2 for any other fts match
			String prioritizeIfShortCircuit = TextUtils.isEmpty(inputText) 
					? 
					"1=1 OR" // match all products when input is empty
					:
					"";
			
			long configId = orm().aisleService().getAislesConfigFor(orm().currentListId());
			
			return orm().rawQuery(Entity.class, 
					"SELECT FT.docid AS _id, "
					+ "	FT.name AS suggest_text_1, "
					+ "	FT.details AS suggest_text_2, "
					+ "	FT.product_name AS suggest_intent_data_id, "
					+ "	CASE WHEN FT.name LIKE ? THEN 1 ELSE 2 END AS priority "
					+ "FROM products_ft FT "
					+ "INNER JOIN "
					+ "	products P "
					+ "ON FT.docid = P._id "
					+ "WHERE "
					+ "(" + prioritizeIfShortCircuit + " FT.product_name match ?)"
					+ "AND P.is_searchable = 1 "
					+ "AND P.aisle_id IN ( "
					+ "		SELECT _id FROM aisles "
					+ "		WHERE list_id = ? "
					+ "		  AND is_visible = 1 "
					+ "		UNION "
					+ "		SELECT parent_id FROM aisles "
					+ "		WHERE list_id = ? "
					+ "		  AND is_visible = 1) "
					+ "AND P.account_id = ? "
					+ "ORDER BY priority, suggest_text_1 COLLATE NOCASE "
			).where(
					inputText + "%", 
					inputText.replace("\"", "") + "*", 
					configId, 
					configId, 
					orm().accountId()
			).fetchable(true).promise();
		}

		/**
		 * Takes the same first-selection-argument input as query but loads every row through
		 * fetchAll instead of honouring a limit.
		 */
		public EntityList<Entity> select(String[] selectionArgs) {
			String inputText = "";
			if (selectionArgs != null && selectionArgs.length > 0) {
				inputText = selectionArgs[0];
			}
			return selectFetchable(inputText).get().fetchAll();
		}
	}
}
