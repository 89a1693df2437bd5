/*
 * Navigation controller base whose subclasses expose the current identifier as a Property<Long>.
 */
package com.fentavik.grocery.drawers;

import com.fentavik.lib.properties.Property;

public abstract class AbsShoppingListNavigationController extends NavigationController {
    protected abstract Property<Long> currentId();
}
