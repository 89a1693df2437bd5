/*
 * Holds one stock summary (name, units, quantity, target), formats its quantity through
 * DetailsFormatter, and looks up the current account's pantry items that match the name and units.
 */
package com.fentavik.grocery.entities.distribution;

import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.db.DetailsFormatter;
import com.renvatro.main.EntityList;

public class PantryStockResult {
	public String fullname;
	public String units;
	public float quantity;
	public float targetQty;
	private MightyORM _orm;
	
	public PantryStockResult(MightyORM orm) {
		_orm = orm;
	}

	public MightyORM orm() {
		return _orm;
	}
	
	public String format() {
		DetailsFormatter f = new DetailsFormatter();
		f._quantity = quantity;
		f._units = units;
		String ret = f.formatQtySection();
		return ret;
	}
	
	/**
	 * Units may match either units or compare_units, and results are ordered by list order and
	 * then item order.
	 */
	public EntityList<PantryItemEntity> pantryItems() {
		EntityList<PantryItemEntity> items = (EntityList<PantryItemEntity>) orm().rawQuery(PantryItemEntity.class,
				"SELECT I.*, L.name AS list_name FROM items I INNER JOIN \tlists L ON L._id = I.list_id"
				+ " WHERE L.listtype IN ('pantry')"
							+ "   AND I.fullname = ? AND (I.units = ? OR I.compare_units = ?)"
						+ "   AND I.account_id = ? ORDER BY L.order_idx, I.order_idx "
				)
			.where(fullname, units, units, orm().accountId())
			.get();
		return items;
	}
	
}
