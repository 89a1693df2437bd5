/*
 * Edits a product on the shared edit screen, with the default options menu and a button that
 * copies the product's default_name field into its name.
 */
package com.fentavik.grocery.activities;

import android.view.Menu;
import android.view.View;

import com.fentavik.grocery.R;
import com.fentavik.grocery.entities.ProductEntity;
import com.fentavik.grocery.models.ModelFields;

public class ProductEditActivity extends EditActivity<ProductEntity> implements ModelFields.ProductModelFields {
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.default_options_menu, menu);
        return true;
    }

    public void onEditDefaultNameClick(View v) {
        // The change runs inside uiUpdate under a label, not as a direct field write.
        entity().uiUpdate("Set default name", new Runnable() {
            public void run() {
                entity().setName(entity().getField("default_name"));
            }
        });
    }

    public String getHelpLinkText() {
        return "-product-details";
    }
}
