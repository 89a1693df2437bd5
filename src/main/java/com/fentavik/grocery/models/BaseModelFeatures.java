/*
 * Holds model flags shared by feature sets; all default to false, and subclasses change them.
 */
package com.fentavik.grocery.models;

public class BaseModelFeatures {
    public boolean isFullnameCombinedFromNameAndDetails = false;
    public boolean isRevisionTracking = false;
    public boolean hasUID = false;

    public boolean hasUID() {
        return hasUID;
    }
}
