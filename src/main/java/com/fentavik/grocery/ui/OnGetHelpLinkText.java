package com.fentavik.grocery.ui;

/**
 * Supplies the text for a help link.
 */
public interface OnGetHelpLinkText {
    String getHelpLinkText();
}
