/*
 * Serializable description of a product: its ID, names, edition and version, plus a map from
 * edition IDs to display names that callers fill through getProductEditionMap.
 * getProductEditionName looks IDs up in that map and falls back to the ID itself.
 */
package com.jp.protection.pub;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Product a protection launcher is made for.
 */
public class ProductInfo implements Serializable
{
    public static final long serialVersionUID = 1L;

    protected String fID;
    protected String fName;
    protected String fShortName;
    protected String fEdition;
    protected int fMajorVersion;
    protected int fMinorVersion;
    /**
     * The map starts empty and the constructor does not fill it, so names come only from callers
     * writing into the returned map.
     */
    protected Map fProductEditionMap = new HashMap();

    public ProductInfo(String anID, String aName, String aShortName, String anEdition, int aMajorVersion, int aMinorVersion)
    {
        fID = anID;
        fName = aName;
        fShortName = aShortName;
        fEdition = anEdition;
        fMajorVersion = aMajorVersion;
        fMinorVersion = aMinorVersion;
    }

    public String getID() { return fID; }

    public String getName() { return fName; }

    public String getShortName() { return fShortName; }

    public String getEdition() { return fEdition; }

    public int getMajorVersion() { return fMajorVersion; }

    public int getMinorVersion() { return fMinorVersion; }

    /**
     * @return edition id to edition name
     */
    public Map getProductEditionMap() { return fProductEditionMap; }

    public String getProductEditionName(String anEditionID)
    {
        String name = (String) fProductEditionMap.get(anEditionID);
        // An unknown ID comes back unchanged; for example, "pro" with an empty map gives "pro".
        return name != null ? name : anEditionID;
    }
}
