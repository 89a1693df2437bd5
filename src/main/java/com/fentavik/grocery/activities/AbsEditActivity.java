/*
 * Edits one stored entity named by the launching intent's data URI. initializeParams turns that
 * URI into an id and an entity class. refresh starts an EntityLoadRequest that reads the entity
 * inside an ORM transaction and resolves a promise. When that request has not been discarded, the
 * promise becomes the current entity promise and onEntityChanged either binds the UI or finishes
 * the activity once the entity is gone. While the activity is resumed, a content observer for the
 * entity class triggers refresh again; the text, date, time and lookup dialogs all write their
 * values through onSaveField.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TimePicker;

import com.taltalio.lib.MightyDatePickerDialog;
import com.taltalio.lib.TaltaLioMenu;
import com.taltalio.lib.PhotoManager;
import com.fentavik.grocery.GroceryProvider;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.UIHelperMG;
import com.fentavik.lib.Analytics;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.SimpleTextEditor;
import com.fentavik.lib.TestHelper;
import com.fentavik.lib.ThisApp;
import com.fentavik.lib.Timing;
import com.fentavik.lib.UIHelper;
import com.fentavik.lib.properties.LongParam;
import com.fentavik.lib.properties.Property;
import com.fentavik.lib.ui.Scope;
import com.renvatro.main.BindingScope;
import com.renvatro.main.Entity;
import com.renvatro.main.EntityList;
import com.renvatro.main.SweetContentObserver;
import com.renvatro.main.RenvaTro;
import com.renvatro.requests.DiscardableRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbsEditActivity<EntityType extends Entity> extends AbsActivity implements ContentController.OnBackButtonClick {
    /**
     * Adds a delete command to the overflow menu, but only when the current entity reports
     * canDelete. Because it goes through entity(), it expects the entity promise to have been set
     * by refresh.
     */
    public class EditOverflowMenuController extends OverflowMenuController {
        public EditOverflowMenuController(Activity activity, MightyORM orm) {
            super(activity, orm);
        }

        @Override
        protected void onPrepareOverflowMenu(TaltaLioMenu menu) {
            super.onPrepareOverflowMenu(menu);
            if (entity().canDelete()) {
                menu
                        .add(R.string.command_delete)
                        .icon(R.attr.menuActionDelete)
                        .action(new Runnable() {
                            @Override
                            public void run() {
                                onDeleteItem();
                            }
                        })
                        ;
            }
        }
    }


    /**
     * Launch parameters: the data URI, the id held by the inherited currentId property, and the
     * entity class, all derived from that URI.
     */
    public static class EditEntityParams extends LongParam {
        Uri mUri;

        public Uri getUri() {
            return mUri;
        }

        /**
         * Sets the id before the class, so the change notification fired by the entityClass
         * listener already sees the new id.
         */
        public void setUri(Uri uri) {
            mUri  = uri;
            Long id = RenvaTro.getIdFromUri(uri);
            Class<? extends Entity> type = GroceryProvider.getInstance().getEntityClass(uri);
            currentId().set(id);
            entityClass().set(type);
        }

        /**
         * Any new value stored here triggers notifyParamChanged through the listener the
         * constructor registers.
         */
        final Property<Class<? extends Entity>> mEntityClass = new Property<Class<? extends Entity>>();

        public EditEntityParams() {
            mEntityClass.onChanged(new Property.OnChangedProperty<Class<? extends Entity>>() {
                @Override
                public void onNewValue(Class<? extends Entity> value) {
                    notifyParamChanged();
                }
            });
        }

        /**
         * Produces text like "Product.42" from the class's simple name and the id; the entity
         * class must already be set, or getSimpleName is called on null.
         */
        public String toString() {
            return String.format("%s.%s", entityClass().get().getSimpleName(), currentId().get());
    	}

        public Property<Class<? extends Entity>> entityClass() {
            return mEntityClass;
        }
    }

    /**
     * The first load starts here, and refresh assigns mEntityPromise synchronously on its first
     * call, so entity() has a promise to read from this point on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refresh();
    }

    /**
     * Whatever the intent carries as data, including null, is handed straight to setUri.
     */
    @Override
    protected void initializeParams() {
        super.initializeParams();
        Intent intent = getIntent();
        Uri uri = intent.getData();
        params().setUri(uri);
    }


    public EditEntityParams params() {
        return mParams;
    }

    /**
     * Created lazily on first use and then kept for the life of the activity.
     */
    Scope mBinder;
    public Scope binder() {
        if (mBinder == null) {
            mBinder = new Scope.ScopeOfActivity(activity());
        }
        return mBinder;
    }



    @Override
    protected ContentController.ContentViewLayoutProvider onCreateLayoutProvider() {
        return new ContentController.ContentViewLayoutProvider() {
            @Override
            public int getLayoutResId() {
                return R.layout.activity_with_drawers;
            }
        };
    }

    @Override
    protected OverflowMenuController createOverflowMenuProvider() {
        return new EditOverflowMenuController(activity(), orm());
    }


    /**
     * A single params instance serves the whole activity; setUri updates it in place.
     */
    final EditEntityParams mParams = new EditEntityParams();

    /**
     * The load currently in flight, or null when none is pending; refresh and discardDirtyRefresh
     * both read and reset it.
     */
    EntityLoadRequest mCurrentRefreshRequest;

    /**
     * One load attempt. It can be discarded so that a stale result never replaces the entity
     * produced by a newer request.
     */
    class EntityLoadRequest extends DiscardableRequest<EntityType> {
        @SuppressWarnings({ "unchecked" })
        @Override
        public Promise<EntityType> run() {
            // The class comes from the URI lookup, so the cast assumes the provider maps the URI
            // to an entity type this activity can handle.
            final Class<Entity> type = (Class<Entity>) params().entityClass().get();
            final Long id = params().currentId().get();
            String transactionName = "Load " + type.getSimpleName();

            Promise<EntityType> promise = orm().inTransaction(
                    new RenvaTro.TransactionRunnable<EntityType>(transactionName) {
                        @Override
                        public void run() {
                            if(!EntityLoadRequest.this.isDiscarded()) {
                                isLoading.set(false);
                                Timing t = new Timing();
                                // Yields null when no row matches the class and id, and that null
                                // later routes to onEntityDeleted.
                                Entity e = orm().<Entity>selectOne(type, id).get();
                                t.checkpoint();
                                if (e != null) {
                                    // Warms the entity's cache while still inside the transaction,
                                    // and only when a row was found.
                                    e.cache().load();
                                }
                                // Three checkpoints split the logged time into select, cache load,
                                // and hook plus resolve.
                                t.checkpoint();
                                // The subclass hook runs inside the transaction and may receive
                                // null.
                                onEntityRequested((EntityType)e);
                                // A request discarded during the load resolves with null, so a
                                // late result is treated as no entity rather than shown.
                                promise().set((EntityType) (EntityLoadRequest.this.isDiscarded() ? null : e));
                                t.checkpoint();
                                MightyLog.g("Load entity timing: %s", t);
                            }
                        }
                    });

            return promise;
        }
    }

    protected Promise<? extends Entity> getEntityPromise() {
        return mEntityPromise;
    }
    Promise<EntityType> mEntityPromise;
    /**
     * Reads the current entity promise. If the promise is not yet resolved, it logs an error with
     * a stack trace and then times how long get takes to return. Under tests a null result throws
     * instead of returning, with the URI in the message.
     */
    public EntityType entity() {
        Promise<? extends Entity> promise = getEntityPromise();
        Timing freeze = null;
        if (!promise.isResolved()) {
            freeze = new Timing();
            MightyLog.e("AbsEditActivity: Accessing entity which is not resolved\n%s", GenericUtils.stacktrace());
        }
        EntityType result = (EntityType) promise.get();
        if (freeze != null) {
            MightyLog.e("AbsEditActivity: Resolved entity freeze in %s", freeze);
        }
        if (TestHelper.isInTests() && result == null) {
            Intent intent = getIntent();
            Uri uri = intent.getData();
            throw new RuntimeException("Could not load entity: " + uri);
        }
        return result;
    }


    /**
     * Drops the pending request and clears the field, so the next refresh never takes the early
     * return and always starts a new load.
     */
    public void discardDirtyRefresh() {
    	if (mCurrentRefreshRequest != null) {
    		mCurrentRefreshRequest.discard();
    		mCurrentRefreshRequest = null;
    	}
    }

    AtomicBoolean isLoading = new AtomicBoolean(false);
    /**
     * If a request exists but has not started, this returns at once, since that request will still
     * read the latest data. A started request is discarded and replaced by a new one. On
     * resolution, a non-discarded request swaps in its promise and runs onEntityChanged.
     */
    public void refresh() {
        final Timing t = new Timing();
    	if (mCurrentRefreshRequest != null) {
    		if (!mCurrentRefreshRequest.isStarted()) {
    			return;
    		} else {
    			mCurrentRefreshRequest.discard();
    		}
    	}
        final EntityLoadRequest request = new EntityLoadRequest();
        mCurrentRefreshRequest = request;

    	final Promise<EntityType> promise = request.run();
    	promise.then(new Promise.PromisedRunnable<EntityType>() {

    		@Override
    		public void run() {
    			if (request.isDiscarded()) {
                    MightyLog.g("Entity load request discarded [%s] via AbsEditActivity", t);
    			} else {
    				// A newer refresh may already own the field, so it is cleared only when it
    				// still points at this request.
    				if (mCurrentRefreshRequest == request) {
    					mCurrentRefreshRequest = null;
    				}
    				// This is the promise passed to this callback, so entity() now reads the
    				// freshly resolved value.
    				mEntityPromise = promise();
    				onEntityChanged.run();
                    MightyLog.g("Entity loaded in %s via AbsEditActivity", t);
    			}
    		}


    	});
    	// This applies only on the very first call. Later refreshes keep the previously resolved
    	// entity visible until the new load resolves.
    	if (mEntityPromise == null) {
    		mEntityPromise = promise;
    	}
    }

    /**
     * Logs the params and the timing of whichever promise this runnable is attached to.
     */
    final Promise.PromisedRunnable<EntityType> onNotifyLoaded = new Promise.PromisedRunnable<EntityType>() {
        @Override
        public void run() {
            MightyLog.g("Loaded entity [%s] in %s via AbsEditActivity", params(), promise().timing());
        }
    };

    /**
     * Called inside the load transaction. The base version only checks that a transaction is
     * active, so overrides that call super keep that check.
     */
    protected void onEntityRequested(EntityType e) {
        orm().shouldBeInTransaction();
    }


    /**
     * Reacts to change notifications for the whole entity class, not just this id, and reloads
     * through the overridable hook.
     */
    final SweetContentObserver observer = new SweetContentObserver() {
        public void onChangeEx(boolean selfChange, Uri uri) {
            super.onChangeEx(selfChange, uri);
            onEntityShouldReload();
        }
    };


    /**
     * Paired with unregisterObserver through onResume and onPause, so changes made while the
     * activity is paused do not trigger reloads.
     */
    public void registerObserver() {
        Class<? extends Entity> cls = params().entityClass().get();
        String title = String.format("Data changes of %s", params());
        orm().tower().registerContentObserverSafe(cls, observer, title);
    }

    public void unregisterObserver() {
        orm().tower().unregisterContentObserver(observer);
    }


    protected void onEntityShouldReload() {
        MightyLog.i("Entity Should Reload via AbsEditActivity");
        refresh();
    }

    /**
     * Built once at construction and reused for each load; onPause clears its entity.
     */
    final BindingScope scope = new BindingScope(orm());
    /**
     * The scope gets its activity before its entity, and both are set before binding. The undo
     * button animates here, while onResume toggles it without animation. onUpdateUI runs last,
     * after the views are bound and shown.
     */
    protected void onEntityLoaded() {
        scope.activity = activity();
        scope.setEntity(entity());
        scope.bindEditActivity();
        mContentController.populateDrawers();
        scope.showView(R.id.MainWrapper, true);
        updateUndoVisibility(true);

        onUpdateUI();
    }

    /**
     * Reached when a load resolves to null, for example after the row is deleted.
     */
    protected void onEntityDeleted() {
        finish();
    }


    /**
     * Only entities implementing Entity.Photos pass their photo name to the photo manager.
     */
    protected void onUpdateUI() {
        if (entity() instanceof Entity.Photos) {
            String photoName = entity().photoName();
            _photoManager.setPhotoName(photoName);
        }
    }

    /**
     * Chooses between display and deletion purely on whether entity() returned null.
     */
    final Runnable onEntityChanged = new Runnable() {
        @Override
        public void run() {
            Timing t = new Timing();
            if (entity() != null) {
                onEntityLoaded();
                MightyLog.g("Entity displayed in: %s via AbsEditActivity.onEntityLoaded", t);
            } else {
                onEntityDeleted();
                MightyLog.g("Entity deleted in [%s]", getClass().getSimpleName());
            }
        }
    };

    /**
     * Forwards every activity result so that camera and gallery results reach the photo manager.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        _photoManager.onActivityResult(requestCode, resultCode, data);
    }


    protected PhotoManager _photoManager = new PhotoManager(this, 2002, 2003) {
        @Override
        public void onReceivedPhoto(Bitmap bitmap) {
            UIHelper.setImageBitmapOrInvisible(activity(), R.id.ImageViewProductPhoto, bitmap);
            updateProductPhotoButtonVisibility();
        }

        @Override
        public void onReceivedPhotoName(String photoName) {
            entity().setPhotoName(photoName);
        }

        @Override
        public void onBeginLoading() {
            super.onBeginLoading();
            UIHelper.showViewOrInvisible(activity(), R.id.ProgressBarLoadPhoto, true);
            updateProductPhotoButtonVisibility();
        }

        @Override
        public void onFinishedLoading() {
            super.onFinishedLoading();
            UIHelper.showViewOrInvisible(activity(), R.id.ProgressBarLoadPhoto, false);
            updateProductPhotoButtonVisibility();
        }

        // The add-photo button shows only when neither the photo nor the progress bar is visible,
        // so it is hidden while a photo is loading.
        private void updateProductPhotoButtonVisibility() {
            boolean hasPhoto = UIHelper.isVisible(activity(), R.id.ImageViewProductPhoto);
            boolean isPhotoProgress = UIHelper.isVisible(activity(), R.id.ProgressBarLoadPhoto);
            UIHelper.showViewOrInvisible(activity(), R.id.ProductPhotoButton, !hasPhoto && !isPhotoProgress);
        }
    };



    /**
     * Menu order: view (only with a photo), take, pick, then clear (only with a photo).
     */
    protected void addPhotoMenuItems(MightyMenu menu) {
        if (entity().hasPhoto()) {
            menu.addItem(R.string.title_view_photo, new Runnable() {
                @Override
                public void run() {
                    _photoManager.openPhoto();
                }
            });
        }
        menu.addItem(R.string.title_take_photo, new Runnable() {
            @Override
            public void run() {
                _photoManager.takePhoto();
            }
        });
        menu.addItem(R.string.title_pick_photo, new Runnable() {
            @Override
            public void run() {
                _photoManager.pickPhoto();
            }
        });
        if (entity().hasPhoto()) {
            menu.addItem(R.string.title_clear_photo, new Runnable() {
                @Override
                public void run() {
                    // Clearing sets the photo name to null and records the English command title
                    // as an analytics action.
                    entity().setPhotoName(null);
                    Analytics.trackAction("UI Action", Rx.stringEn(R.string.title_clear_photo));
                }
            });
        }
    }

    /**
     * Builds a fresh menu on each tap, so the items reflect the entity's current photo state.
     */
    public void onPhotoClick(View v) {
        MightyMenu menu = new MightyMenu(activity(), R.string.title_photo);
        addPhotoMenuItems(menu);
        menu.addCancel();
        menu.show();
    }

    /**
     * Together with _runOnResume, decides whether runWhenResumed posts a runnable now or defers
     * it.
     */
    protected boolean mResumed = false;

    /**
     * Registers the observer and toggles the undo button without animation. It then marks the
     * activity resumed and posts every queued runnable in insertion order under the queue lock,
     * emptying the queue. Finally it clears notifications tied to this entity's URI.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerObserver();
        UIHelperMG.fixKeyboardPan(activity());
        updateUndoVisibility(false);
        mResumed = true;
        synchronized (_runOnResume) {
            for (Runnable r : _runOnResume) {
                ThisApp.handler().post(r);
            }
            _runOnResume.clear();
        }
        AlarmSignalReceiver.clearNotifications(params().getUri());
    }

    /**
     * The flag drops first, so runnables submitted from here on are queued until the next
     * onResume; the scope's entity is cleared before observing stops.
     */
    @Override
    protected void onPause() {
        mResumed = false;
        scope.setEntity(null);
        unregisterObserver();
        super.onPause();
    }

    @Override
    public void onBackClick(View v) {
        finish();
    }

    /**
     * Kept as an alias that behaves exactly like onBackClick.
     */
    @Deprecated
    public void onDoneClick(View v) {
        onBackClick(v);
    }

    /**
     * Guarded by its own monitor in both onResume and runWhenResumed.
     */
    protected ArrayList<Runnable> _runOnResume = new ArrayList<Runnable>();

    /**
     * Even when resumed, the runnable is posted to the handler rather than run inline, so it
     * always executes after the current call returns.
     */
    protected void runWhenResumed(Runnable r) {
        synchronized (_runOnResume) {
            if (mResumed) {
                ThisApp.handler().post(r);
            } else {
                _runOnResume.add(r);
            }
        }
    }


    /**
     * Baseline undo depth. The button shows only when the ORM depth exceeds it; with the default
     * of 0, a depth of 1 shows it.
     */
    protected int _undoInitialDepth = 0;

    /**
     * Touches the view only when its visibility must change, which avoids restarting an animation.
     */
    protected void updateUndoVisibility(boolean isAnimated) {
        boolean isVisible = UIHelper.isVisible(this, R.id.ButtonUndo);
        boolean shouldBeVisible = orm().getUndoDepth() > _undoInitialDepth;
        if (isVisible != shouldBeVisible) {
            if (isAnimated) {
                UIHelper.showAnimated(this, R.id.ButtonUndo, shouldBeVisible);
            } else {
                UIHelperMG.showView(this, R.id.ButtonUndo, shouldBeVisible);
            }
        }
    }

    /**
     * Does nothing when canDelete is false; otherwise it deletes and then closes the activity.
     */
    protected void onDeleteItem() {
        if (entity().canDelete()) {
            orm().delete(entity());
            finish();
        }
    }

    	/**
    	 * Opens a text editor prefilled with the field's value cast to String, and marks it
    	 * numeric as the entity reports. onPrepareEditor can adjust the editor just before it is
    	 * shown. A saved value goes through onSaveField.
    	 */
    	protected SimpleTextEditor onEditField(final String fieldName, int titleResourceId) {
    		SimpleTextEditor editor = new SimpleTextEditor(activity()) {
    			@Override
    			public void onSaveNewValue(String newValue) {
    				super.onSaveNewValue(newValue);
    				onSaveField(fieldName, newValue);
    			}
    		};
    		editor.setTitle(titleResourceId);
    		editor.setValue((String) entity().field(fieldName).get());
            editor.setIsNumeric(entity().isNumeric(fieldName));
    		onPrepareEditor(fieldName, editor);
    		editor.show();
    		return editor;
    	}

    	/**
    	 * An empty hook that subclasses override to customise the editor.
    	 */
    	protected void onPrepareEditor(String fieldName, SimpleTextEditor editor) {

    	}


    	/**
    	 * With no stored date, the dialog starts at now plus addMinutes; for example, 30 adds
    	 * 1,800,000 ms. The offset is computed in int arithmetic, so addMinutes must stay at or
    	 * below 35,791 to avoid overflow.
    	 */
    	protected MightyDatePickerDialog onEditDateField(final String fieldName, int titleResourceId, int addMinutes) {
    		java.util.Date date = entity().field(fieldName).getDate();
    		if (date == null) {
    			long defaultTime = System.currentTimeMillis() + addMinutes * 60 * 1000;
    			date = new java.util.Date(defaultTime);
    		}
    		MightyDatePickerDialog dlg = new MightyDatePickerDialog(activity(), date) {
    			@Override
    			public void onDateChanged(java.util.Date newDate) {
    				super.onDateChanged(newDate);
    				onSaveField(fieldName, FormatHelper.formatDbDate(newDate));
    			}
    		};

    		dlg.show();
    		MightyLog.i("Start edit date Field: " + fieldName + ", " + date);
    		return dlg;
    	}

    	/**
    	 * With no stored value, the picker starts at the current time. Seconds are only logged,
    	 * while the hour and minute seed the picker. The 24-hour mode follows the device setting.
    	 */
    	protected void onEditTimeField(final String fieldName, int titleResourceId) {
    		// Use the current time as the default values for the picker
    		java.util.Date dateFromDB = entity().field(fieldName).getDate();
    		if (dateFromDB == null) {
    			dateFromDB = new java.util.Date();
    		}
    		final int h = dateFromDB.getHours();
    		final int m = dateFromDB.getMinutes();
    		final int s = dateFromDB.getSeconds();
    		MightyLog.dd("debug", "h = " + h + ", m = " + m + ", s = " + s);

    		TimeChangeListener listener = new TimeChangeListener(fieldName, dateFromDB); 

    		TimePickerDialog dlg = new TimePickerDialog(this, listener, h, m, DateFormat.is24HourFormat(this));
    		dlg.setTitle(titleResourceId); 
    		dlg.show();
    		MightyLog.i("Start edit date Field: " + fieldName);
    	}



    	/**
    	 * Keeps the stored date so that onTimeSet changes only the hour and minute.
    	 */
    	class TimeChangeListener implements TimePickerDialog.OnTimeSetListener {
    		public String _fieldName;
    		private java.util.Date _date;

    		public TimeChangeListener(String fieldName, java.util.Date date) {
    			_fieldName = fieldName;
    			_date = date;
    		} 

    		public void onTimeSet(TimePicker timePicker, int h, int m) {
    			// Works on a clone, so the date captured when the dialog opened is never mutated
    			// and a second selection starts from the same base.
    			final java.util.Date finalDate = (java.util.Date) _date.clone();
    			finalDate.setHours(h);
    			finalDate.setMinutes(m);
    			onSaveField(_fieldName, FormatHelper.formatDbDate(finalDate));
    		}
    	}
    /**
     * Uses "_id" as the only field for matching and saving ids.
     */
    protected AlertDialog onLookupField(final String fieldName, int titleResourceId, EntityList<? extends Entity> options, String listingFieldName) {
        return onLookupField(fieldName, titleResourceId, options, listingFieldName, new String[]{"_id"});
    }

    /**
     * Labels come from listingFieldName, and the code assumes their order matches options indices.
     * Empty labels become a placeholder, and blankIdx keeps the last one. The current entity is
     * the first match across listingIdFields, tried in order; no match gives index -1, so nothing
     * is preselected. An empty current value preselects the blank entry when one exists.
     */
    protected AlertDialog onLookupField(final String fieldName, int titleResourceId, final EntityList<? extends Entity> options, String listingFieldName, final String[] listingIdFields) {
        Collection<String> stringOptions = options.asListingOf(listingFieldName, false);

        CharSequence[] itemsVariants = stringOptions.toArray(new CharSequence[0]);
        int blankIdx = -1;
        for (int i = 0; i < itemsVariants.length; i++) {
            if (TextUtils.isEmpty(itemsVariants[i])) {
                itemsVariants[i] = Rx.string(R.string.title_selection_blank);
                blankIdx = i;
            }
        }

        String currentId = entity().field(fieldName).get();
        Entity currentIdEntity = null;
        for (String listingIdField : listingIdFields) {
            currentIdEntity = options.find(listingIdField, currentId);
            if (currentIdEntity != null) {
                break;
            }
        }
        int currentIdx = options.indexOf(currentIdEntity);
        if(blankIdx >= 0 && TextUtils.isEmpty(currentId)) {
            currentIdx = blankIdx;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity());
        builder.setTitle(titleResourceId);
        builder.setSingleChoiceItems(itemsVariants, currentIdx, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Entity e = options.get(which);
                String newId = null;
                // Saves the first non-empty id field of the chosen entity. If every field is
                // empty, the last value read is saved.
                for (String listingIdField : listingIdFields) {
                    newId = e.field(listingIdField).get();
                    if (!TextUtils.isEmpty(newId)) {
                        break;
                    }
                }
                onSaveField(fieldName, newId);
                dialog.dismiss();
            }
        });
        return builder.show();
    }

    /**
     * Applies the change inside the entity's uiUpdate with a fixed description. Any exception from
     * set calls resetChanges, discarding the entity's pending changes.
     */
    protected void onSaveField(final String fieldName, final String newValue) {
        entity().uiUpdate("Update entity in Edit Activity.", new Runnable(){

            @Override
            public void run() {
                try {
                    entity().field(fieldName).set(newValue);
                } catch(Exception e) {
                    entity().resetChanges();
                }
            }});
    }


	/**
	 * The base activity has no help text and returns an empty string.
	 */
	public String getHelpLinkText() {
		return "";
	}

}
