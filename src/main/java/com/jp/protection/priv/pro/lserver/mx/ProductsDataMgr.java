/*
 * Builds a fresh ProductsData snapshot from the launcher configurations that the License Server
 * stores, with one Product per configuration and its edition map copied in.
 */
package com.jp.protection.priv.pro.lserver.mx;

import com.jp.protection.priv.pro.lserver.LauncherStorageModule;
import com.jp.protection.priv.pro.lserver.LicensingServer;
import com.jp.protection.pub.ProductInfo;
import com.jp.protection.pub.launch.ProtectionLauncherConfig;

import java.util.Iterator;

public class ProductsDataMgr implements ProductsDataMgrMBean
{
    protected LicensingServer fLicensingServer;

    public ProductsDataMgr(LicensingServer aLicensingServer) {
        fLicensingServer = aLicensingServer;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jp.protection.priv.pro.lserver.mx.ProductsDataMgrMBean#getProductsData()
     */
    public ProductsData getProductsData() {
        ProductsData res = null;
        LauncherStorageModule m = fLicensingServer
                .getLauncherStorageModule();
        if (m != null) {
            res = new ProductsData();
            for (Iterator i = m.getLauncherConfigs().iterator(); i.hasNext();) {
                ProtectionLauncherConfig config = (ProtectionLauncherConfig) i
                        .next();
                ProductInfo productInfo = config.getProductInfo();
                // The product ID becomes the Product ID, the short name becomes its name, and
                // getName() fills its version field.
                ProductsData.Product p = new ProductsData.Product(productInfo
                        .getID(), productInfo.getShortName(), productInfo
                        .getName());
                String editionName;
                // Each edition ID from the product info is copied, with its name, into the
                // Product.
                for (Iterator ie = productInfo.getProductEditionMap().keySet()
                        .iterator(); ie.hasNext();) {
                    editionName = (String) ie.next();
                    p.setEditionName(editionName, (String) productInfo
                            .getProductEditionMap().get(editionName));
                }
                res.addProduct(p);
            }
        }
        // With no launcher storage module, the shared EMPTY_PRODUCTS_DATA constant is returned
        // instead of null, so callers never get null from this method.
        return res != null ? res : ProductsData.EMPTY_PRODUCTS_DATA;
    }
}
