/*
 * Wraps a java.util.logging Logger named at construction. debug logs at FINE, below the default
 * INFO threshold, and error logs at SEVERE with the throwable's text and stack.
 */
package com.jp.protection.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the protection products, over java.util.logging.
 */
public class ProtectionLogger
{
    protected Logger fLogger;

    public ProtectionLogger(String aName)
    {
        fLogger = Logger.getLogger(aName);
    }

    public void info(String aMessage)
    {
        fLogger.info(aMessage);
    }

    public void debug(String aMessage)
    {
        fLogger.fine(aMessage);
    }

    public void error(Throwable anError)
    {
        fLogger.log(Level.SEVERE, String.valueOf(anError), anError);
    }
}
