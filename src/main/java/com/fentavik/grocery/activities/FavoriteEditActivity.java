/*
 * Favorite-item editor where long-pressing the favorites star jumps to the current shopping list.
 */
package com.fentavik.grocery.activities;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.entities.FavoriteItemEntity;

public class FavoriteEditActivity extends EditActivity<FavoriteItemEntity> {
	@Override
	protected void onFavoritesStarLongPress() {
		TaltaLioApp.transitionFrom(activity()).toCurrentList();
	}
}
