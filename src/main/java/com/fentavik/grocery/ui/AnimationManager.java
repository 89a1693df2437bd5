/*
 * Tracks highlight animations on list rows and stops them when its activity pauses. Whichever
 * manager was resumed last becomes the static instance returned by instance(), and pausing clears
 * that instance only if it is still this manager. startHighlightAnimation plays a glow on a row's
 * highlight view and records the view. The view is hidden and dropped from the record when the
 * animation ends or when the entity is not new, and onPause clears every recorded animation.
 */
package com.fentavik.grocery.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.taltalio.lib.ActivityStateListeners;
import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.lib.MightyLog;
import com.renvatro.main.Entity;

import java.util.ArrayList;

public class AnimationManager implements ActivityStateListeners.OnActivityStateListener
{
	private static AnimationManager _animationManager;


	/**
	 * Null before any manager resumes and after the current one pauses.
	 */
	public static AnimationManager instance()
	{
		return _animationManager;
	}

	/**
	 * Guarded by synchronizing on the list itself.
	 */
	protected ArrayList<View> _animatingViews = new ArrayList<View>();

	public static interface OnAnimationManagerProvider {
		public AnimationManager getAnimationManager();
	}


	public MightyORM orm() { return TaltaLioApp.orm(); }


	@Override public void onStart()
	{
	}

	@Override public void onResume()
	{
		_animationManager = this;
	}

	@Override public void onStop()
	{
	}

	@Override public void onPause()
	{
		// The identity check stops a manager that pauses after another has resumed from clearing
		// the newer one.
		if ( _animationManager == this )
		{
			_animationManager = null;
		}

		onStopAnimations();
		MightyLog.dd( "debug", "Stopping animations" );
	}

	protected boolean onStopAnimations()
	{
		synchronized ( _animatingViews )
		{
			// True means nothing was animating.
			boolean result = ( _animatingViews.size() == 0 );

			// Iterates over a copy so that changes to the list while views are cleared do not
			// disturb the loop.
			ArrayList<View> copyOfAnimatingViews = new ArrayList<View>( _animatingViews );
			for( View view : copyOfAnimatingViews )
			{
				view.clearAnimation();
			}
			_animatingViews.clear();

			return result;
		}
	}

	protected void clearAnimation( View view )
	{
		// Hiding the view removes the highlight even if no animation was running.
		view.setVisibility( View.GONE );
		view.clearAnimation();

		synchronized ( _animatingViews )
		{
			_animatingViews.remove( view );
		}
	}

	public void startHighlightAnimation( Context context, final Entity e, final View rowView, boolean isNew )
	{
		if ( rowView == null )
			return;

		final View highlighterView = rowView.findViewById( R.id.RowHighlight );
		if ( highlighterView == null )
			return;

		if ( isNew )
		{
			final Animation anim = AnimationUtils.loadAnimation( context, R.anim.highlight_item_glow );
			anim.setAnimationListener( new Animation.AnimationListener() {
				@Override public void onAnimationStart( Animation paramAnimation )
				{
				}

				@Override public void onAnimationRepeat( Animation paramAnimation )
				{
				}

				@Override public void onAnimationEnd( Animation paramAnimation )
				{
					// On end, the entity leaves the ORM's highlight set and the view is hidden and
					// untracked; the listener is then detached from the animation.
					orm().highlightEntities().removeEntity( e );
					AnimationManager.this.clearAnimation( highlighterView );
					anim.setAnimationListener( null );

					MightyLog.dd( "debug", "Stopped animation for entity id ("+ e +")" );
				}
			});

			highlighterView.setVisibility( View.VISIBLE );
			highlighterView.startAnimation( anim );

			synchronized ( _animatingViews )
			{
				_animatingViews.add( highlighterView );
			}

			MightyLog.dd( "debug", "Highlight new item ("+ e +")" );
		}
		else
		{
			// A row for an entity that is not new has its highlight hidden at once.
			clearAnimation( highlighterView );
		}
	}

	public boolean hasAnimations()
	{
		// Reads the size without taking the list lock.
		return _animatingViews.size() > 0;
	}
}
