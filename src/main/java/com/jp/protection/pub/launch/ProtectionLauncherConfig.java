/*
 * Serializable holder for the product a protection launcher is configured for; the product is set
 * once in the constructor and only read after that.
 */
package com.jp.protection.pub.launch;

import com.jp.protection.pub.ProductInfo;

import java.io.Serializable;

/**
 * Configuration of a protection launcher.
 */
public class ProtectionLauncherConfig implements Serializable
{
    public static final long serialVersionUID = 1L;

    protected ProductInfo fProductInfo;

    public ProtectionLauncherConfig(ProductInfo aProductInfo)
    {
        fProductInfo = aProductInfo;
    }

    public ProductInfo getProductInfo() { return fProductInfo; }
}
