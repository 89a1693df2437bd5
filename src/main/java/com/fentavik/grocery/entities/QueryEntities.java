/*
 * Groups query-result entities: a favorite item that also exposes target list id and name columns,
 * and a name entity that adds nothing to MightyEntity.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.app.MightyEntity;
import com.renvatro.main.SweetField;
import com.renvatro.main.RenvaTro;

public class QueryEntities {
	
	public static class ListSpecificFavoriteEntity extends FavoriteItemEntity {
		public ListSpecificFavoriteEntity(RenvaTro ormObject) {
			super(ormObject);
		}

		public SweetField targetListId() {
			return field("target_list_id");
		}

		public SweetField targetListName() {
			return field("target_list_name");
		}
	}

	public static class GenericNameEntity extends MightyEntity {
		public GenericNameEntity(RenvaTro ormObject) {
			super(ormObject);
		}
	}
}
