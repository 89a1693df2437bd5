/*
 * Connects app-level observers to the Android content resolver through weak wrappers.
 * ObserverTower wraps each SweetContentObserver in a WeakObserver, registers that wrapper with the
 * resolver, and keeps the pairing in a WeakHashMap so a repeat registration of the same observer
 * reuses its wrapper. When the resolver reports a change, the wrapper posts one coalesced call to
 * the app handler, which forwards to the observer or unregisters the wrapper once the observer has
 * been collected. notifyChange and notifyChanges post resolver notifications onto that same
 * handler, and NotificationInterceptor gathers URIs into a set.
 */
package com.renvatro.main;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SweetContentObserver extends ContentObserver {

	/**
	 * Shared counter that gives each instance a distinct id, starting at 1.
	 */
	static AtomicInteger observerSeq = new AtomicInteger(1);
	
	public int observerUniqueId = observerSeq.getAndIncrement();
	
	public SweetContentObserver(Handler handler) {
		super(handler);
	}
	
	public SweetContentObserver() {
		this(ThisApp.handler());
	}
	
	/**
	 * Outside tests, this checks that the call is on the UI thread, then forwards to
	 * onChange(boolean); the uri is not passed on.
	 */
	public void onChangeEx(boolean selfChange, Uri uri) {		
		if (!TestHelper.isInTests()) {
			ThisApp.shouldBeUIThread();
		}
		onChange(selfChange);
	}
	
	public static class NotificationInterceptor {
		final Set<Uri> mNotifications = new HashSet<Uri>();
		
		public void notify(Uri uri) {
			mNotifications.add(uri);
		}
		
		public Collection<Uri> notifications() {
			return mNotifications;
		}

		public void notify(Collection<Uri> changes) {
			mNotifications.addAll(changes);
		}
	}

	public static class ObserverTower {
	    
	    /**
	     * Weak keys let an observer be garbage-collected while still registered, since its
	     * WeakObserver value reaches it only through a WeakReference.
	     */
	    Map<SweetContentObserver, WeakObserver> registeredObservers = new WeakHashMap<>();
	    
	    private RenvaTro _orm;
	    
	    public ObserverTower(RenvaTro orm) {
	    	_orm = orm;
	    }

	    public RenvaTro orm() {
	    	return _orm;
	    }
	    
	    public WeakObserver registerContentObserverSafe(Uri uri, SweetContentObserver observer, String name) {
	        WeakObserver result;
			// A null uri registers nothing and returns null.
			if (uri == null) {
	            result = null;
	        } else {
	            // A known observer reuses its existing wrapper, but that wrapper is still
	            // registered with the resolver again for the given uri.
	            if (registeredObservers.containsKey(observer)) {
	            	result = registeredObservers.get(observer);
	            } else {
	            	result = new WeakObserver(uri, observer, name);
	            	registeredObservers.put(observer, result);
	            }
	            registerContentObserver(uri, result);
	        }
	        
	        return result;
	    }
	    
	    public void registerContentObserverSafe(Class<? extends Entity> type, SweetContentObserver observer, String name) {
	        try {
	            // The uri comes from a sample instance of the type. Any failure here is printed
	            // and the registration is skipped.
	            final Entity entity = orm().sampleOf(type);
	            registerContentObserverSafe(entity.getUriOfClass(), observer, name);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	    
	    public void registerContentObserver(Uri uri, ContentObserver observer) {	        
	        ThisApp.context().getContentResolver().registerContentObserver(uri, true, observer);
	    }

	    public void unregisterContentObserver(ContentObserver observer) {
	        // Callers may pass either the original observer or its wrapper. A map hit swaps in the
	        // wrapper, because the wrapper is what the resolver holds.
	        final WeakObserver wr = registeredObservers.remove(observer);
	        ContentObserver observer1 = wr != null ? wr : observer;
	        final ContentResolver cr = ThisApp.context().getContentResolver();			
            cr.unregisterContentObserver(observer1);
	    }
	    
	    private void internalNotifyChange(Uri uri) {
	        if (getContext() != null && getContext().getContentResolver() != null) {
	        	getContext().getContentResolver().notifyChange(uri, null);
	        }
	    }
	    
	    public void notifyChanges(final Collection<Uri> changes) { 
	        if (changes != null && changes.size() > 0) {
	            ThisApp.handler().post(new Runnable() {
					@Override
					public void run() {
						for (final Uri uri : changes) {
		                    internalNotifyChange(uri);
		                }
					}
	            });
	        }
	    }
	    
	    public void notifyChange(final Uri change) {
	        ThisApp.handler().post(new Runnable() {
				public void run() {
					internalNotifyChange(change);        	
			    }
	        });
	    }
	    
	    private Context getContext() {
	        return ThisApp.context();
	    }
	    
	    public class WeakObserver extends ContentObserver {

	        protected WeakReference<SweetContentObserver> ref;
	        protected Uri uri;
	        protected String name;
	        boolean selfChange;
	        
	        /**
	         * Kept as a single reusable runnable so onChange can remove a pending post before
	         * posting again. This collapses a burst of changes into one call that sees the latest
	         * selfChange.
	         */
	        final Runnable callObserver = new Runnable() {					
				@Override
				public void run() {
					SweetContentObserver observer = ref.get();
			    	if (observer != null) {
			    		observer.onChangeEx(selfChange, uri);
			        } else {
			            unregisterContentObserver(WeakObserver.this);
			        }					
				}
			};
	        
	        public WeakObserver(Uri uri, SweetContentObserver observer, String name) {
	            super(ThisApp.handler());
	            ref = new WeakReference<SweetContentObserver>(observer);
	            this.uri = uri;
	            this.name = name;
	        }
	        
	        @Override
	        public void onChange(boolean selfChange) {
	        	super.onChange(selfChange);
	        	this.selfChange = selfChange;
	        	if (TestHelper.isInTests()) {
	        		callObserver.run();
	        	} else {
		        	ThisApp.handler().removeCallbacks(callObserver);
		        	ThisApp.handler().post(callObserver);
	        	}
	        }

			public void clear() {
				ref.clear();
			}

			public WeakReference<SweetContentObserver> ref() {
				return ref;
			}
	    }

	}
}
