/*
 * Entity for rows of the options table; it adds only the table name and the constants of the
 * interfaces it implements.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.app.MightyEntity;
import com.fentavik.grocery.models.ModelFields;
import com.renvatro.main.RenvaTro;

public class OptionsOldEntity extends MightyEntity implements ModelFields.TaltaLioTableNames, ModelFields.OptionsConsts {
    public OptionsOldEntity(RenvaTro orm) {
        super(orm);
    }

    @Override
    public String getTableName() {
        return "options";
    }
}
