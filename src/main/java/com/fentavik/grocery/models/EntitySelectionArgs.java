/*
 * Prepares a where clause and its arguments for a content-provider query. The id filter goes
 * first, and the caller's condition is put in parentheses so an OR inside it stays bound.
 */
package com.fentavik.grocery.models;

import android.content.ContentUris;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

// Combines the id from a content URI with an optional selection and its arguments
public class EntitySelectionArgs {
    long _id;
    public String condition;
    public String[] params;

    public EntitySelectionArgs(Uri uri, String condition, String[] params) {
        try {
            // A failed parse, or a negative id, leaves idAsString empty, and then the caller's
            // condition and params pass through unchanged.
            this._id = ContentUris.parseId(uri);
        } catch (Exception e) {
            _id = -1;
        }

        List<String> conditions = new ArrayList<>(2);
        // Example: .../items/5 with "list_id = ?" and ["3"] becomes "_id = ? AND (list_id = ?)"
        // with ["5", "3"]; the id placeholder comes first, so its argument must be params[0].
        if(!TextUtils.isEmpty(idAsString())) {
            conditions.add("_id = ?");
            if(!TextUtils.isEmpty(condition))
                conditions.add("(" + condition + ")");
            this.condition = TextUtils.join(" AND ", conditions);
        } else {
            this.condition = condition;
        }

        if(!TextUtils.isEmpty(idAsString())) {
            if(null == params) {
                this.params = new String[] { String.valueOf(this._id) };
            } else {
                this.params = new String[params.length + 1];
                this.params[0] = this.idAsString();
                System.arraycopy(params, 0, this.params, 1, params.length);
            }
        } else {
            this.params = params;
        }
    }

    String idAsString() {
        return _id < 0 ? "" : String.valueOf(_id);
    }
}
