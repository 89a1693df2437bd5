/*
 * Starts the app once and dumps the first screen's view tree to standard output. Each visible view
 * with an app id or text gets one line, indented two spaces per level of nesting.
 */
package com.fentavik.grocery;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentavik.grocery.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app as Android does (its provider, then the launcher activity that the
 * manifest names, with the Application class) and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        HomeActivity home = AppHarness.startApp();
        System.out.println("Screen: " + home.getClass().getSimpleName() + " (" + home.delegate().getClass().getSimpleName() + ")");
        print(home.getWindow().getDecorView(), "");
    }

    /** Prints the visible views that have an id of the app or a text. */
    static void print(View v, String indent) {
        // An invisible view hides its whole subtree, so the walk stops at that view.
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Only ids in the app's own package space (top byte 0x7f) get an entry name; framework ids
        // and views with no id print no name.
        String name = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
        // A text view with empty text falls through to the id-only line.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + name + " \"" + ((TextView) v).getText() + "\"");
        else if (!name.isEmpty())
            System.out.println(indent + name);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
