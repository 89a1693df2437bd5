/*
 * Shows a source list in the title text and a destination list in the formatted subtitle.
 * SourceListParams holds both ids, reusing the base current id as the source, and notifies its
 * listeners when either changes. On each notification, and again in onStart, the controller
 * requests both titles and writes each one when its promise resolves. The default requests just
 * turn the ids into strings.
 */
package com.fentavik.grocery.ui.titles;

import com.fentavik.grocery.R;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.properties.LongParam;
import com.fentavik.lib.properties.LongProperty;
import com.fentavik.lib.properties.Params;
import com.fentavik.lib.properties.Property;

public class SourceTitleController extends TitleController {
    public static class SourceListParams extends LongParam {
        final LongProperty mDestinationId = new LongProperty();

        public SourceListParams() {
            Property.OnChangedProperty<Long> listener = new Property.OnChangedProperty<Long>() {
                @Override
                public void onNewValue(Long value) {
                    // Suppressed while setSourceAndDestination updates both ids, so listeners
                    // never see a pair where only one id is new.
                    if (!mHoldNotifications) notifyParamChanged();
                }
            };
            sourceId().onChanged(listener);
            destinationId().onChanged(listener);
        }

        public Property<Long> sourceId() {
            return currentId();
        }

        public LongProperty destinationId() {
            return mDestinationId;
        }

        boolean mHoldNotifications = false;

        // Sets both ids, notifying listeners once
        public void setSourceAndDestination(Long srcId, Long dstId) {
            mHoldNotifications = true;
            sourceId().set(srcId);
            destinationId().set(dstId);
            mHoldNotifications = false;
            // Example: moving source 3 to 5 and destination 7 to 9 fires one notification that
            // already sees both new values, instead of one after each set.
            notifyParamChanged();
        }
    }

    final SourceListParams mParams;

    public SourceTitleController(SourceListParams params) {
        mParams = params;
        mParams.listeners().add(new Params.OnParamChangedListener() {
            @Override
            public void onParamChanged(Params params) {
                onChangedParams();
            }
        });
    }

    protected void onChangedParams() {
        // Both titles are requested on every notification, even when only one id changed.
        onChangedSourceId(mParams.sourceId().get());
        onChangedDestinationId(mParams.destinationId().get());
    }

    protected void onChangedSourceId(Long sourceId) {
        requestSourceTitle(sourceId).then(new Promise.PromisedRunnable<String>() {
            @Override
            public void run() {
                setSourceTitle(promise().get());
            }
        });
    }

    protected Promise<String> requestSourceTitle(Long sourceId) {
        Promise<String> promise = new Promise<String>().set(String.valueOf(sourceId));
        return promise;
    }

    protected void setSourceTitle(String sourceTitle) {
        binder().title().set(sourceTitle);
    }

    protected void onChangedDestinationId(Long destinationId) {
        requestDestinationTitle(destinationId).then(new Promise.PromisedRunnable<String>() {
            @Override
            public void run() {
                setDestinationTitle(promise().get());
            }
        });
    }

    protected Promise<String> requestDestinationTitle(Long destinationId) {
        Promise<String> promise = new Promise<String>().set(String.valueOf(destinationId));
        return promise;
    }

    protected void setDestinationTitle(String destinationTitle) {
        // The destination text is wrapped in the same subtitle format resource AbsTitleManager
        // uses, then written to the second title line.
        String value = String.format(Rx.string(R.string.title_format_subtitle), destinationTitle);
        binder().subtitle().set(value);
    }

    @Override
    protected void onStart() {
        super.onStart();

        onChangedParams();
    }


}
