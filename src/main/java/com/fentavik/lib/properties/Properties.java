/*
 * Groups small Property subclasses that fix the value type to Boolean or to view click listeners.
 */
package com.fentavik.lib.properties;

import android.view.View;

public class Properties {
  public static class BooleanProperty extends Property<Boolean> { }

  public static class OnClickProperty extends Property<View.OnClickListener> { }

  public static class OnLongClickProperty extends Property<View.OnLongClickListener> { }
}
