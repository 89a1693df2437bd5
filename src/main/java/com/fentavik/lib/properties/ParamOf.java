/*
 * Ties a Property used as the current id to Params. The constructor installs the id's only changed
 * listener, so every set on currentId calls notifyParamChanged, and replacing that listener would
 * stop notifications.
 */
package com.fentavik.lib.properties;

public class ParamOf<T> extends Params {
  final Property<T> mCurrentId = new Property<T>();

  public ParamOf() {
    mCurrentId.onChanged(new Property.OnChangedProperty<T>() {
      @Override
      public void onNewValue(T id) {
        notifyParamChanged();
      }
    });
  }

  public Property<T> currentId() {
    return mCurrentId;
  }
}
