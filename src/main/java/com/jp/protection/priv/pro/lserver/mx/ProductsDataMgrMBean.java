package com.jp.protection.priv.pro.lserver.mx;

/**
 * Management interface listing the products the server has launchers for.
 */
public interface ProductsDataMgrMBean
{
    /**
     * As a standard MBean getter, this is exposed as the read-only attribute ProductsData.
     */
    ProductsData getProductsData();
}
