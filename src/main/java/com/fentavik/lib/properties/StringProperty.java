/*
 * A String Property whose extra setters convert an int through Rx.string, or a CharSequence
 * through toString.
 */
package com.fentavik.lib.properties;

import com.fentavik.lib.Rx;

public class StringProperty extends Property<String> {
	public final void set(int titleId) { set(Rx.string(titleId)); }
	
  public void set(CharSequence title) {
  	set(title.toString());
  }

}
