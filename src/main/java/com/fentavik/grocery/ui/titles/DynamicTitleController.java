/*
 * Keeps the title text in step with a parameter's current id. A listener on the params requests a
 * title for the new id and writes it into the bound title when the promise resolves. onStart does
 * the same once for the value present at start. The default request just turns the id into a
 * string, so 42 becomes "42".
 */
package com.fentavik.grocery.ui.titles;

import com.fentavik.lib.Promise;
import com.fentavik.lib.properties.LongParam;
import com.fentavik.lib.properties.ParamOf;
import com.fentavik.lib.properties.Params;

public class DynamicTitleController<T> extends TitleController {
    public static class DynamicTitleControllerLong extends DynamicTitleController<Long> {
        public DynamicTitleControllerLong(LongParam params) {
            super(params);
        }
    }

    final ParamOf<T> mParams;

    public DynamicTitleController(ParamOf<T> params) {
        mParams = params;
        mParams.listeners().add(new Params.OnParamChangedListener() {
            @Override
            public void onParamChanged(Params params) {
                // The listener ignores which params fired and always rereads the current id.
                onChangedCurrentId(mParams.currentId().get());
            }
        });
    }

    protected void onChangedCurrentId(T value) {
        final Promise<String> promise = requestCurrentTitle(value);
        promise.then(new Promise.PromisedRunnable<String>() {
            @Override
            public void run() {
                String title = promise().get();
                setCurrentTitle(title);
            }
        });
    }

    protected Promise<String> requestCurrentTitle(T currentId) {
        Promise<String> promise = new Promise<String>().set(String.valueOf(currentId));
        return promise;
    }

    protected void setCurrentTitle(String title) {
        binder().title().set(title);
    }

    @Override
    public void onStart() {
        T currentId = mParams.currentId().get();
        onChangedCurrentId(currentId);

        super.onStart();
    }

}
