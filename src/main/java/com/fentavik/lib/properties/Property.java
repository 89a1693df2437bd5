/*
 * An observable single value. set calls the will-change listener, stores the value through
 * assignValue, then calls the changed listener. Each kind of listener holds at most one callback,
 * and registering another replaces it.
 */
package com.fentavik.lib.properties;

public class Property<T> {
  OnWillChangeProperty<T> mWillChangeListener;
  OnChangedProperty<T> mChangedListener;
  T value;

  public T get() { return value; }

  public void set(T newValue) {
    if (mWillChangeListener != null) {
      mWillChangeListener.onNewValue(newValue);
    }

    // The value is stored after the will-change callback, so that callback can still read the old
    // value through get.
    assignValue(newValue);

    if (mChangedListener != null) {
      mChangedListener.onNewValue(newValue);
    }
  }

  /**
   * Subclasses can override this to change how the value is stored, and both listeners still fire
   * around it.
   */
  protected void assignValue(T newValue) {
    this.value = newValue;
  }

  public interface OnWillChangeProperty<T> {
    boolean onNewValue(T value);
  }

  public void onWillChange(OnWillChangeProperty<T> action) {
    this.mWillChangeListener = action;
  }

  // Observer pattern
  public interface OnChangedProperty<T> {
    void onNewValue(T value);
  }

  public void onChanged(OnChangedProperty<T> action) {
    this.mChangedListener = action;
  }
}
