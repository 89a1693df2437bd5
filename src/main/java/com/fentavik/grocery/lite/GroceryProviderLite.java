/*
 * Sets up the base GroceryProvider as the non-full edition, which answers with its own fixed
 * content authority string.
 */
package com.fentavik.grocery.lite;

import com.fentavik.grocery.GroceryProvider;

public final class GroceryProviderLite extends GroceryProvider {

    @Override
    protected boolean internalIsFullVersion() {
        return false;
    }

    @Override
    protected String internalGetAuthority() {
        return "com.fentavik.grocery.lite.GroceryData";
    }
}
