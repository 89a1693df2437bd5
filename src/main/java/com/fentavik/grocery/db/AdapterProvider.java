/*
 * Base for screens that show an entity listing through a lazily created adapter. A lifecycle
 * object drives the flow: start registers content observers for the provider's entity classes and
 * refreshes, stop unregisters them and drops the adapter's promise. A change seen while resumed
 * refreshes at once; otherwise it is remembered and replayed on the next resume. A refresh hands
 * the adapter an EntityRefreshRequest, which loads the listing from the subclass inside an ORM
 * transaction. A counter of queries in flight is used to time each batch of loads.
 */
package com.fentavik.grocery.db;

import android.net.Uri;

import com.fentavik.grocery.TaltaLioApp;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.entities.EntityTreeAdapter;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.Promise;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.lib.app.LifeCycle;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.SweetContentObserver;
import com.renvatro.main.RenvaTro;

public abstract class AdapterProvider {

    protected MightyEntityListAdapter mAdapter;
    Timing mQueryTiming;
    /**
     * Delay in milliseconds used by requeryAdapter(); zero posts at once.
     */
    protected long mRequeryAdapterDelay = 0;

    public AdapterProvider() {
    }

    @SuppressWarnings("unchecked")
    public Class<? extends Entity> getInsertEntityClass() {
        return getEntityClass();
    }

    @SuppressWarnings("unchecked")
    public Class<?>[] getEntityClasses() {
        return new Class[] {getEntityClass()};
    }


    public MightyEntityListAdapter adapter() {
        if (mAdapter == null) {
            mAdapter = onCreateAdapter();
        }
        return mAdapter;
    }

    public void requeryAdapter() {
        // Removing the pending callback before posting coalesces bursts of calls into one refresh,
        // run the delay after the last call.
        ThisApp.handler().removeCallbacks(onRequeryAdapter);
        ThisApp.handler().postDelayed(onRequeryAdapter, mRequeryAdapterDelay);
    }

    public void requeryAdapter(int delay) {
        // The new delay is kept and applies to later parameterless calls too.
        mRequeryAdapterDelay = delay;
        requeryAdapter();
    }

    public void forceRecreateAdapter() {
    }

    Runnable onRequeryAdapter = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    protected abstract Promise<EntityList<Entity>> onCreateEntityListPromise();

    protected abstract MightyEntityListAdapter onCreateAdapter();

    public abstract Class<? extends Entity> getEntityClass();

    public void refresh() {
        // A direct refresh also cancels any pending delayed requery, so the two do not both run.
        ThisApp.handler().removeCallbacks(onRequeryAdapter);
        EntityRefreshRequest request = createEntityListPromise();
        adapter().setRequest(request);
    }

    /**
     * Returns a request object, not a promise; the load starts when the adapter runs it.
     */
    public final EntityRefreshRequest createEntityListPromise() {
        EntityRefreshRequest result = new EntityRefreshRequest();
        return result;
    }

    protected long mQueryCount = 0;

    public boolean isBusy() {
        return mQueryCount > 0;
    }

    protected void onStartedListQuery(Promise<EntityList<Entity>> promise) {
        if (!isBusy()) {
            // The timer starts only when no query is in flight. Overlapping queries are timed as
            // one batch that ends when the counter returns to zero.
            mQueryTiming = new Timing();
        }
        mQueryCount += 1;
        promise.then(new Runnable() {
            @Override
            public void run() {
                mQueryCount -= 1;
                if (!isBusy()) {
                    onFinishedQueries();
                }
            }
        });
    }

    protected void onFinishedQueries() {
        MightyLog.i("Query of listing [%s] in %s via AdapterProvider", getClass().getSimpleName(), mQueryTiming);
    }

    protected MightyORM orm() {
        return TaltaLioApp.orm();
    }

    SweetContentObserver mObserver = new SweetContentObserver(ThisApp.handler()) {

        @Override
        public void onChangeEx(boolean selfChange, Uri uri) {
            super.onChangeEx(selfChange, uri);

            ThisApp.shouldBeUIThread();
            MightyLog.g("refresh", "Refresh: EntityListAdapter [%s]: Initiate refresh of %s", observerUniqueId, uri);

            // Changes that arrive while not resumed only set a flag, which onResume turns into one
            // refresh.
            if (lifeCycle().isResumed()) {
                refresh();
            } else {
                mListChangeObserved = true;
            }
        }
    };

    protected void registerObserver() {
        for (Class<?> entityClass: getEntityClasses()) {
            String observerName = "EntityListAdapter: " + entityClass.getSimpleName();
            orm().tower().registerContentObserverSafe((Class<Entity>) entityClass, mObserver, observerName);
        }
        // The flag is reset because onStart refreshes right after registering.
        mListChangeObserved = false;
    }

    protected void unregisterObserver() {
        orm().tower().unregisterContentObserver(mObserver);
    }

    boolean mListChangeObserved = false;

    final AdapterLifeCycle mLifeCycle = new AdapterLifeCycle();

    class AdapterLifeCycle extends LifeCycle {
        @Override
        public void onCreate() {
            adapter();
            super.onCreate();
        }

        @Override
        public void onStart() {
            registerObserver();
            refresh();
            super.onStart();
        }

        @Override
        public void onStop() {
            unregisterObserver();
            // Clearing the adapter's promise drops any pending listing result while the screen is
            // stopped.
            adapter().setPromise(null);
            super.onStop();
        }

        @Override
        public void onResume() {
            if (mListChangeObserved) {
                refresh();
            }
            super.onResume();
        }

        @Override
        public void onPause() {
            // Cleared on pause, so only changes observed after pausing cause a refresh on resume.
            mListChangeObserved = false;
            super.onPause();
        }

        @Override
        public void onNewIntent() {
            refresh();
            super.onNewIntent();
        }
    }

    public LifeCycle lifeCycle() {
        return mLifeCycle;
    }

    public class EntityRefreshRequest extends EntityTreeAdapter.ListingRequest {

        @Override
        public Promise<EntityList<Entity>> run() {
            Promise<EntityList<Entity>> promise = orm().inTransaction(new RenvaTro.TransactionRunnable<EntityList<Entity>>("Load entity listing") {
                @Override
                public void run() {
                    // A request discarded before its transaction runs does no loading.
                    if (EntityRefreshRequest.this.isDiscarded())
                        return;

                    EntityRefreshRequest.this.start();

                    final Promise<EntityList<Entity>> promise = onCreateEntityListPromise();

                    // Counting and timing are posted to the app handler, so the counter is updated
                    // there and not on the transaction's thread.
                    ThisApp.handler().post(new Runnable() {
                        @Override
                        public void run() {
                            onStartedListQuery(promise);
                        }
                    });

                    // Blocks the transaction until the subclass's listing is loaded.
                    EntityList<Entity> listing = promise.get();

                    // A request discarded during the load resolves with null instead of the stale
                    // listing.
                    promise().set(EntityRefreshRequest.this.isDiscarded() ? null : listing);
                }
            });
            return promise;
        }
    }
}
