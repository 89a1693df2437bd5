/*
 * Translates list-type codes to 1-based ids and display names by reading the listtypes and
 * listtype_names string arrays through the application context on each call. A code's id is its
 * array position plus one, and the same position in the names array gives its name.
 */
package com.fentavik.grocery.models;

import android.text.TextUtils;

import com.fentavik.grocery.R;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.ThisApp;

public class ListTypeModel implements ModelFields.ListTypeModelConsts {

    public static boolean isSupported(String aLisTtype) {
        if (SettingsWrapper.isDebug());
        return true;
    }

    /**
     * Example: a code stored at index 2 yields 3, and a code not found in the array yields -1.
     */
    public static long getIdByCode(String code) {
        String[] codes = ThisApp.context().getResources().getStringArray(R.array.listtypes);
        int i = 1;
        for (String check : codes) {
            if (TextUtils.equals(check, code)) return i;
            i++;
        }
        return -1;
    }

    public static String getCodeById(long id) {
        String[] codes = ThisApp.context().getResources().getStringArray(R.array.listtypes);
        String code = "";
        try {
            code = codes[(int) (id - 1)];
        } catch (Exception e) {
        }
        return code;
    }

    public static String getNameById(long id) {
        String[] names = ThisApp.context().getResources().getStringArray(R.array.listtype_names);
        String name = "";
        try {
            name = names[(int) (id - 1L)];
        } catch (Exception e) {
        }
        return name;
    }

    /**
     * An unknown code gives id -1, so getNameById reads index -2. The exception is swallowed and
     * an empty name is returned.
     */
    public static String getNameByCode(String code) {
        if (TextUtils.equals(code, ModelFields.ListTypeModelConsts.LISTTYPE_ANY_LIST)) {
            return "Any lists";
        }
        return getNameById(getIdByCode(code));
    }
}
