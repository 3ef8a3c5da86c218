package com.jp.protection.priv.pro.lserver;

import java.util.ResourceBundle;

/**
 * Texts of the licensing server, from texts.properties beside this class.
 */
public class TextConstants
{
    /**
     * Loaded once with the class; a missing bundle makes class initialization fail.
     */
    protected static final ResourceBundle fTexts = ResourceBundle.getBundle("com.jp.protection.priv.pro.lserver.texts");

    public static String getText(String aKey)
    {
        // A missing key throws MissingResourceException instead of returning null.
        return fTexts.getString(aKey);
    }
}
