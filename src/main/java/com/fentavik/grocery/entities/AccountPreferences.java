/*
 * Wraps the account's preferences column and exposes named subfields of it, such as item text size
 * and design theme, as SweetFields that read and write through that column.
 */
package com.fentavik.grocery.entities;

import com.fentavik.grocery.models.ModelFields;
import com.renvatro.main.SweetField;

public class AccountPreferences implements ModelFields.AccountModelFields {

    private SweetField prefContainer;

    protected AccountPreferences(AccountEntity account_) {
        prefContainer = account_.field("preferences");
    }

    public SweetField field() {
        return prefContainer;
    }

    public SweetField subfield(String path_) {
        return prefContainer.subfield(path_);
    }

    public SweetField textSize() {
        return prefContainer.subfield("itemTextSize");
    }

    public SweetField designTheme() {
        return prefContainer.subfield("currentDesignTheme");
    }
}
