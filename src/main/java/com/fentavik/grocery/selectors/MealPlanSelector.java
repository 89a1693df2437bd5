/*
 * Builds the shopping view of a meal plan. A raw query unions the ingredients of unchecked meals
 * within the next days() days with pantry items that need restocking, and two settings switch each
 * half on or off. browserFor wraps the cursor with a MealPlanFetcher, whose single ItemDistributor
 * targets the current list and is handed to every distributable row as it is fetched.
 */
package com.fentavik.grocery.selectors;

import android.database.Cursor;

import com.taltalio.lib.SettingsNew;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.distribution.AbsDistributableItemEntity;
import com.fentavik.grocery.entities.distribution.ItemDistributor;
import com.fentavik.grocery.entities.distribution.MealPlanEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.FormatHelper;
import com.renvatro.cursors.CursorBrowser;
import com.renvatro.cursors.CursorFetcher;
import com.renvatro.cursors.SweetSelector;
import com.renvatro.main.Entity;
import com.renvatro.main.RenvaTro;

import java.util.Date;

public class MealPlanSelector extends SweetSelector<Entity>
{
	/**
	 * Length of the date window in days. With 0 the window is empty, because the end equals the
	 * start and the end bound is exclusive.
	 */
	int mDays = 0;

	public MealPlanSelector(RenvaTro orm) {
		super(orm, MealPlanEntity.class);
	}

	public MightyORM orm() {
		return (MightyORM)super.orm();
	}

	public int days() {
		return mDays;
	}

	public void setDays(int days) {
		mDays = days;
	}
	@Override
	protected CursorBrowser<Entity>  browserFor(final Cursor c) {
		// A new fetcher, and so a new distributor, is made for each cursor, tied to the list that
		// is current at that moment.
		final MealPlanFetcher fetcher = new MealPlanFetcher();
		fetcher.setDestinationList(orm().currentListId());

		CursorBrowser<Entity> browser = super.browserFor(c);
		browser.setFetcher(fetcher);
		// Caches every row from 0 to size up front, so each entity goes through
		// MealPlanFetcher.fetchEntity before the browser is returned.
		browser.onNeedCache(0, browser.size());
		return browser;
	}


	@Override
	protected Cursor queryForCursor(String[] projection) {
		// The window starts at today's date and ends days() later, exclusive: with 7 it covers
		// today through the sixth day after.
		Date from = FormatHelper.dateFromDateTime(new Date());
		Date to = FormatHelper.dateAddDays(from, days());

		String showMeals = "0";
		if (SettingsNew.isMealPlanShowMeals().get()) showMeals = "1";
		String showPantry = "0";
		if (SettingsNew.isMealPlanShowPantry().get()) showPantry = "1";

		String fromStr = FormatHelper.formatDbDate(from);
		String toStr = FormatHelper.formatDbDate(to);
		Long accountId = orm().accountId();
		// The order must match the placeholders: first the meal flag, range and account for the
		// first SELECT; then the pantry flag and the list type; then the meal flag and range again
		// for the NOT IN subquery; and the account last. Meal rows sum quantity times servings per
		// name, details and units, so 2 units used by meals of 3 and 1 servings give 8. When meals
		// are shown, pantry rows whose fullname is already planned in the range are dropped.
		Object[] params = new Object[] {
			showMeals, fromStr, toStr, accountId,
			showPantry, "pantry",
			showMeals, fromStr, toStr, accountId	};
		// Ingredients of unchecked meals in the date range, plus pantry items that need restocking
		Cursor cursor = orm().rawQuery(Entity.class,
			" SELECT MAX(I._id) AS _id, " +
			" 	I.fullname AS fullname, I.name AS name, I.details AS details, " +
			" 	I.generic_name AS generic_name, I.price AS price, " +
			" 	SUM(I.quantity * M.servings) AS quantity, I.units AS units, " +
			" 	SUM(I.quantity * M.servings) AS reorder_qty, " +
			" 	'ingredient' AS type" +
			" FROM recipe_items I INNER JOIN " +
			" 	recipes R ON R._id = I.recipe_id INNER JOIN " +
			" 	meals M ON M.recipe_id = I.recipe_id " +
			" WHERE ? = '1'   AND (M.when_date >= ? AND M.when_date < ?)   AND M.is_checked = 0   AND M.account_id = ? " +
			" GROUP BY I.fullname, I.name, I.details, I.units HAVING quantity > 0" +
			" UNION ALL " +
			" SELECT I._id AS _id, " +
			" 	I.fullname AS fullname, I.name AS name, I.details AS details, " +
			" 	I.generic_name AS generic_name, I.price AS price, " +
			" 	CASE WHEN I.target_qty IS NOT NULL AND I.target_qty > 0 " +
			" 		THEN I.target_qty ELSE I.quantity END AS quantity, " +
			" 	I.units, " +
			" 	I.reorder_qty AS reorder_qty, " +
			" 	'pantry' " +
			" FROM items I INNER JOIN " +
			" 	lists L ON L._id = I.list_id " +
			" WHERE ? = '1'   AND L.listtype IN (?)   AND (I.reorder_qty IS NULL OR I.quantity <= I.reorder_qty)   AND (I.target_qty > 0)   " +
			" AND (? <> '1' " +
			" 		OR   " +
			" 	I.fullname NOT IN ( " +
			" 			SELECT I.fullname " +
			" 			FROM recipe_items I INNER JOIN 				recipes R ON R._id = I.recipe_id INNER JOIN " +
			" 				meals M ON M.recipe_id = I.recipe_id " +
			" 			WHERE (M.when_date >= ? AND M.when_date < ?) " +
			" 			  AND M.is_checked = 0		   )	) " +
			" AND I.account_id = ? " +
			" ORDER BY fullname ").from(MealPlanEntity.class).where(params)
			.cursor().get();
		return cursor;
	}

	public class MealPlanFetcher extends CursorFetcher<Entity>
		implements ModelFields.ItemModelFields
	{
		Long mDestinationListId;
		ItemDistributor mDistributor;
		@Override
		public MightyORM orm() {
			return (MightyORM)super.orm();
		}

		public void setDestinationList(Long currentListId) {
			this.mDestinationListId = currentListId;
			mDistributor = new ItemDistributor();
			mDistributor.setDestinationListId(mDestinationListId);
			mDistributor.create();
		}
		ItemDistributor distributor() {
			return mDistributor;
		}

		@Override
		protected Entity fetchEntity() {
			Entity result = super.fetchEntity();
			// The query selects no aisle column, so every fetched entity is placed in the ORM's
			// other aisle.
			result.original().put("aisle_id", orm().otherAisleId());

			// Only rows that can be viewed as distributable items get the shared distributor;
			// other rows pass through unchanged.
			AbsDistributableItemEntity distributable = result.as(AbsDistributableItemEntity.class);
			if (distributable != null) {
				distributable.setDistributor(distributor());
			}

			return result;
		}
	}
}
