package com.jp.protection.priv.pro.lserver.mx;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Represents collection of all products that can be managed by License Server.
 */
public class ProductsData implements Serializable {

    public static final ProductsData EMPTY_PRODUCTS_DATA = new ProductsData();

    public static final long serialVersionUID = 1L;

    protected HashMap fProductMap = new HashMap();

    /**
     * Returns product by specified ID
     * 
     * @param anID
     * @return
     */
    public Product getProduct(String anID) {
        return (Product) fProductMap.get(anID);
    }

    /**
     * Adds product to the product collection
     * 
     * @param aProduct
     */
    public void addProduct(Product aProduct) {
        fProductMap.put(aProduct.getID(), aProduct);
    }

    /**
     * Removes specified product from collection
     * 
     * @param aProduct
     */
    public void removeProduct(Product aProduct) {
        fProductMap.remove(aProduct.getID());
    }

    /**
     * Returns all products from product collection
     * 
     * @return
     */
    public Collection getProducts() {
        return fProductMap.values();
    }

    /**
     * Clears all products from collection
     */
    public void clearProducts() {
        fProductMap.clear();
    }

    /**
     * Adds collection of products to product collection
     * 
     * @param aCollection
     */
    public void addProducts(Collection aCollection) {
        for (Iterator i = aCollection.iterator(); i.hasNext();) {
            Product p = (Product) i.next();
            addProduct(p);
        }
    }

    /**
     * Represents a product with its editions.
     */
    public static class Product implements Serializable {

        private static final long serialVersionUID = 1L;

        private String fID;

        private String fName;

        private String fVersion;

        public Product(String anID, String aName, String aVersion) {
            fID = anID;
            fName = aName;
            fVersion = aVersion;
        }

        protected HashMap fEditionMap = new HashMap();

        /**
         * Sets name of the edition with specified ID in this product
         * 
         * @param anEditionID
         *            ID of the edition
         * @param anEdition
         *            Edition name
         */
        public void setEditionName(String anEditionID, String anEdition) {
            fEditionMap.put(anEditionID, anEdition);
        }
        
        /**
         * Removes specified edition from product
         * 
         * @param anEditionID
         *            Identifier of edition that will be removed
         */
        public void removeEdition(String anEditionID) {
            fEditionMap.remove(anEditionID);
        }

        /**
         * Returns IDs of all editions of the product
         * 
         * @return
         */
        public Collection getEditionNames() {
            return fEditionMap.keySet();
        }

        /**
         * Clears all editions from product
         */
        public void clearEditions() {
            fEditionMap.clear();
        }

        public String getEditionName(String anEditionID) {
            return (String) fEditionMap.get(anEditionID);
        }

        /**
         * Returns ID of the product
         * 
         * @return
         */
        public String getID() {
            return fID;
        }

        /**
         * Returns Name of the product
         * 
         * @return
         */
        public String getName() {
            return fName;
        }

        /**
         * Returns product version
         * 
         * @return
         */
        public String getVersion() {
            return fVersion;
        }

    }
}
