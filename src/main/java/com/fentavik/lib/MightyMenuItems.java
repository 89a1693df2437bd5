/*
 * Holds menu entries as an ordered list of MenuItem objects, each configured through chained
 * setters that return the item itself, so a call like add(...).icon(...).action(...) reads as one
 * expression. Every item takes a distinct id from a shared static counter when built, owns an
 * empty child list for a submenu, and runs its stored action only when one is set. The add
 * overloads create, append and return the item, so callers keep configuring it after it is already
 * in the list.
 */
package com.fentavik.lib;

import com.fentavik.lib.ui.StyleConsts;

import java.util.ArrayList;

public class MightyMenuItems extends ArrayList<MightyMenuItems.MenuItem> {

    private static final long serialVersionUID = 4148251147010504804L;

    /**
     * Getter and setter share each property name; the setters return this so configuration chains.
     */
    public static class MenuItem implements StyleConsts {

        protected String          mTitle;
        protected String          mComment;
        protected int             mIconResId;
        protected int             mAnalytics;
        protected Runnable        mAction;
        protected boolean         mIsExpanded;
        /**
         * Starts as "default"; section(true) switches it to "section" and section(false) back to
         * "default", replacing any other style set before.
         */
        protected String          mStyle    = "default";
        /**
         * Each item owns its own empty child list from the start, so submenu() never returns null
         * and children are added to it directly.
         */
        protected MightyMenuItems mSubmenu  = new MightyMenuItems();
        protected long            mId;

        public MenuItem() {
            // The first item ever created gets 1, the next 2, and so on, no matter which list
            // either ends up in.
            mId = nextId++;
        }

        public long id() {
            return mId;
        }

        public String title() {
            return mTitle;
        }

        public MenuItem title(String value) {
            mTitle = value;
            return this;
        }

        public MenuItem title(int value) {
            mTitle = Rx.string(value);
            return this;
        }
        
        public int icon() {
            return mIconResId;
        }
        
        public MenuItem icon(int value) {
            mIconResId = value;
            return this;
        }
        
        public int analytics() {
            return mAnalytics;
        }
        
        public MenuItem analytics(int value) {
            mAnalytics = value;
            return this;
        }
        
        public String comment() {
            return mComment;
        }
        
        public MenuItem comment(String value) {
            mComment = value;
            return this;
        }
        
        public MenuItem comment(int resId) {
            mComment = Rx.string(resId);
            return this;
        }
        
        public boolean expanded() {
            return mIsExpanded;
        }

        public MenuItem expanded(boolean value) {
            mIsExpanded = value;
            return this;
        }

        public Runnable action() {
            return mAction;
        }

        public MenuItem action(Runnable value) {
            mAction = value;
            return this;
        }

        /**
         * With no action set this does nothing, so selecting a plain entry is a no-op.
         */
        public void runAction() {
            if (action() != null) {
                action().run();
            }
        }

        public String style() {
            return mStyle;
        }

        public MenuItem style(String value) {
            mStyle = value;
            return this;
        }

        /**
         * Returns nothing, unlike style(String), so it cannot be used inside a chain.
         */
        public void section(boolean value) {
            style(value ? "section" : "default");
        }

        public MightyMenuItems submenu() {
            return mSubmenu;
        }
    }

    /**
     * Shared by all MenuItem instances, so ids stay distinct across every menu, not just within
     * one list.
     */
    static long nextId = 1;

    public MenuItem add(int titleResId) {
        // The title id also becomes the analytics value; add(String) leaves analytics at 0.
        MenuItem result = new MenuItem().title(titleResId);
        result.analytics(titleResId);
        add(result);
        return result;
    }

    public MenuItem add(String title) {
        MenuItem result = new MenuItem().title(title);
        add(result);
        return result;
    }

}
