/*
 * A concrete shopping-list screen that takes all its behaviour from ShoppingListActivityBase.
 */
package com.fentavik.grocery.activities;

public class ShoppingListActivity extends ShoppingListActivityBase {
}
