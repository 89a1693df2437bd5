/*
 * Shows the current favorites list as a shopping list screen that serves as a source list. The
 * adapter provider builds a FavoritesList from the favorites list id, which both getShoppingListId
 * and getSourceId return. getDestinationId instead returns the current id held in params. The
 * title reads Favorites, with a subtitle naming the list loaded for that current id. The checkout
 * toolbar and checkout mode are off, and checking an entry crosses it out.
 */
package com.fentavik.grocery.activities;

import android.os.Bundle;
import android.view.View;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.db.AdapterProvider;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.entities.FavoriteItemEntity;
import com.fentavik.grocery.selectors.FavoritesList;
import com.fentavik.grocery.selectors.ShoppingList;
import com.fentavik.grocery.ui.OnGetHelpLinkText;
import com.fentavik.grocery.ui.titles.DynamicTitleController;
import com.fentavik.grocery.ui.titles.TitleScope;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.renvatro.main.Entity;

public class FavoritesActivity extends ShoppingListActivityBase implements OnGetHelpLinkText {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected FavoritesTitleController titleController() {
		return (FavoritesTitleController) super.titleController();
	}
	
	@Override
	protected FavoritesTitleController onCreateTitleController() {
		FavoritesTitleController controller = new FavoritesTitleController();
		return controller;
	}
	
	class FavoritesTitleController extends DynamicTitleController.DynamicTitleControllerLong {
		public FavoritesTitleController() {
			super(params2());
		}

		@Override
		public void onBindTo(TitleScope binder) {
			super.onBindTo(binder);
			binder().title().set(R.string.title_favorites);
		}

		@Override
		protected Promise<String> requestCurrentTitle(Long currentId) {
			return orm().listService().selectListName(currentId);
		}

		@Override
		protected void setCurrentTitle(String title) {
			String subtitle = String.format(Rx.string(R.string.title_format_subtitle), title);
			binder().subtitle().set(subtitle);
		}
	}

	@Override
	protected AdapterProvider onCreateAdapterProvider() {
		return new FavoritesAdapterProvider();
	}
	
	class FavoritesAdapterProvider extends ShoppingAdapterProvider {
		@Override
		public Class<? extends Entity> getEntityClass() {
			return FavoriteItemEntity.class;
		}

		@Override
		protected ShoppingList onCreateListing() {
			return new FavoritesList(orm(), getSourceId());
		}
	}

	@Override
	protected Long getShoppingListId() {
		long listId = orm().currentFavoritesListId();
		return listId;
	}
	
	@Override
	public Long getSourceId() {
		return orm().currentFavoritesListId();
	}

	@Override
	protected boolean isSourceList() {
		return true;
	}
	
	@Override
	public Long getDestinationId() {
		// The params value is cast to Long. A missing current id gives null as the destination.
		return (Long) params().currentId().get();
	}
	
	public void onGotoList(View view) {
		TaltaLioApp.transitionFrom(activity()).toCurrentList();
	}

	@Override
	public boolean isShowCheckoutToolbar() {
		return false;
	}
	
	@Override
	protected String getSortOptionsCode() {
		return "favorites";
	}

	@Override
	public boolean isCheckout() {
		return false;
	}

	@Override
	protected void onCheckEntity(Entity entity) {
		// Here a check means crossing the item out, through the shared AbsItemEntity path.
		onCrossOutItem(entity.as(AbsItemEntity.class));
	}

	@Override
	public String getHelpLinkText() {
		return "favorites";
	}
}
