/*
 * Turns speech recognition results into new item entities in a list through the RenvaTro ORM.
 * onVoiceInsertRecognitionResults runs inside one ORM transaction and calls onVoiceInsertItem for
 * each result, collecting the entities that were created. A result with an empty name yields a
 * null item that is skipped, and so does every call with a list id of zero or less.
 */
package com.fentavik.grocery.services;

import android.text.TextUtils;

import com.fentavik.grocery.db.Recognizer;
import com.fentavik.grocery.entities.AbsItemEntity;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.lib.Promise;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.RenvaTro;
import com.renvatro.main.RenvaTroService;

public class VoiceRecognitionService extends RenvaTroService implements ModelFields.ItemModelFields
{
	public VoiceRecognitionService( RenvaTro orm )
	{
		super( orm );
	}

	/** =============================== listeners =============================== */

	public Promise<EntityList<Entity>> onVoiceInsertRecognitionResults( final Class<? extends AbsItemEntity> type,
		final Recognizer recognizer, final long listId )
	{
		// The transaction's promise resolves with the created entities in the order of
		// recognizer.getResults(); with no results it resolves with an empty list.
		return orm().inTransaction( new RenvaTro.TransactionRunnable<EntityList<Entity>>( "Process voice input" )
		{
			@Override public void run()
			{
				EntityList<Entity> list = new EntityList<Entity>();

				for( Recognizer.RecognitionResult res : recognizer.getResults() )
				{
					AbsItemEntity newItem = onVoiceInsertItem( type, res, listId ).get();
					if ( newItem != null )
					{
						list.add( newItem );
					}
				}

				promise().set( list );
			}
		});
	}

	public Promise<AbsItemEntity> onVoiceInsertItem( Class<? extends AbsItemEntity> type, final Recognizer.RecognitionResult res, final long listId )
	{
		// Starts already resolved with null, so callers get a usable promise when nothing is
		// created.
		Promise<AbsItemEntity> result = new Promise<AbsItemEntity>();
		result.set( null );

		final String itemName = res._name;

		if ( !TextUtils.isEmpty(itemName) && listId > 0 )
		{
			// The cast is needed because newEntity takes Class<AbsItemEntity>, not a wildcard
			// subtype.
			@SuppressWarnings( "unchecked" )
			Class<AbsItemEntity> entityType = (Class<AbsItemEntity>) type;

			result = orm().newEntity( entityType, new RenvaTro.EntityCreator<AbsItemEntity>()
			{
				@Override public void populate( AbsItemEntity entity )
				{
					entity.setField( "name", itemName );
					entity.parentId().set( listId );

					// Price, quantity and units are written only when the recognizer supplied
					// them; otherwise this method leaves those fields unset.
					if ( res._price != null )
					{
						entity.setField( "unit_price", res._price );
					}

					if ( res._quantity != null )
					{
						entity.setField( "quantity", res._quantity );
					}

					if ( res._units != null )
					{
						entity.setField( "units", res._units );
					}
				}
			});
		}

		return result;
	}


}
