/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.fentavik.grocery;

public final class Manifest { 
    public static final class permission { 
        public static final java.lang.String C2D_MESSAGE="com.fentavik.grocery.permission.C2D_MESSAGE";
    } 
}
