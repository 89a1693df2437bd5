/*
 * A Property over an insertion-ordered LinkedHashSet. add, remove and contains edit that set in
 * place without firing any listener.
 */
package com.fentavik.lib.properties;

import java.util.LinkedHashSet;
import java.util.Set;

public class SetProperty<E> extends Property<Set<E>> {
  public SetProperty() {
    value = new LinkedHashSet<E>();
  }

  public void add(E e) {
    value.add(e);
  }
  public void remove(E e) { value.remove(e); }

  public boolean contains(E e) {
    return value.contains(e);
  }


}
