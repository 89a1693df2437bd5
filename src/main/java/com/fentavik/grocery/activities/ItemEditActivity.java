/*
 * Item edit screen. All its behaviour comes from EditActivity typed to ItemEntity.
 */
package com.fentavik.grocery.activities;

import com.fentavik.grocery.entities.ItemEntity;

public class ItemEditActivity extends EditActivity<ItemEntity> {
}
