/*
 * Reads a license from properties into the fields it inherits from LicenseDataImpl and into its
 * own fields, converting numbers and dates and rejecting a missing license number. load reads the
 * file and turns number errors into an IOException that names the file; called directly, the
 * constructor lets NumberFormatException escape. Dates use the yyyy-MM-dd pattern in the default
 * time zone, and isValid compares the expiry date with the current time.
 */
package com.jp.protection.pub;

import com.jp.protection.pub.pro.lserver.LicenseDataImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * A license read from a license file: Java properties, one key per value.
 */
public class License extends LicenseDataImpl
{
    public static final long serialVersionUID = 1L;

    public static final String DATE_PATTERN = "yyyy-MM-dd";

    protected String fMainLicenseNumber;
    protected String fProductEdition;
    protected int fMajorVersion;
    protected int fMinorVersion;
    protected Date fLicenseIssueDate;
    protected Date fLicenseExpiryDate;
    /**
     * -1 stands for a grace period that was not given; the constructor applies the same default
     * when the key is absent.
     */
    protected int fUsageGracePeriod = -1;

    public License(Properties aProperties) throws IOException
    {
        fLicenseNumber = aProperties.getProperty("licenseNumber");
        // The license number is the only required key, and a blank value counts as missing.
        if (fLicenseNumber == null || fLicenseNumber.trim().length() == 0) {
            throw new IOException("licenseNumber missing");
        }
        fMainLicenseNumber = aProperties.getProperty("mainLicenseNumber");
        fProduct = aProperties.getProperty("product");
        fProductEdition = aProperties.getProperty("productEdition");
        // Absent integer keys default to 0; a present but non-numeric value throws
        // NumberFormatException.
        fMajorVersion = getInt(aProperties, "majorVersion", 0);
        fMinorVersion = getInt(aProperties, "minorVersion", 0);
        fLicenseIssueDate = getDate(aProperties, "issueDate");
        fLicenseExpiryDate = getDate(aProperties, "expiryDate");
        fUserLicensingModel = getInt(aProperties, "userLicensingModel", 0);
        fLicenseOptions = getInt(aProperties, "licenseOptions", 0);
        fNumberCopies = getInt(aProperties, "numberCopies", 0);
        fUsageLimit = getInt(aProperties, "usageLimit", 0);
        fUsageGracePeriod = getInt(aProperties, "usageGracePeriod", -1);
        // memoryLimit is parsed as a long rather than through getInt, so values beyond the int
        // range are accepted.
        fMemoryLimit = Long.parseLong(aProperties.getProperty("memoryLimit", "0").trim());
        fCPULimit = getInt(aProperties, "cpuLimit", 0);
        fLockPeriod = getInt(aProperties, "lockPeriod", 0);
        fCheckoutPeriod = getInt(aProperties, "checkoutPeriod", 0);
    }

    public static License load(File aFile) throws IOException
    {
        Properties p = new Properties();
        InputStream in = new FileInputStream(aFile);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        try {
            return new License(p);
        } catch (NumberFormatException e) {
            // Turns number errors into IOException so load throws a single exception type, with
            // the file put before the message.
            throw new IOException(aFile + ": " + e.getMessage());
        }
    }

    protected static int getInt(Properties aProperties, String aKey, int aDefault)
    {
        String value = aProperties.getProperty(aKey);
        // Trimming lets a value such as "5 " parse as 5.
        return value != null ? Integer.parseInt(value.trim()) : aDefault;
    }

    protected static Date getDate(Properties aProperties, String aKey) throws IOException
    {
        String value = aProperties.getProperty(aKey);
        try {
            // SimpleDateFormat is lenient by default, so a month of 13 rolls over into the next
            // year instead of failing; only text that does not fit the pattern raises
            // ParseException.
            return value != null ? new SimpleDateFormat(DATE_PATTERN).parse(value.trim()) : null;
        } catch (ParseException e) {
            throw new IOException(aKey + ": " + e.getMessage());
        }
    }

    /**
     * A license is valid until its expiry date has passed.
     */
    public boolean isValid()
    {
        // A license with no expiry date is valid for ever. The expiry date is parsed as midnight
        // at the start of that day and after is strict, so the license stops being valid as the
        // expiry day begins.
        return fLicenseExpiryDate == null || fLicenseExpiryDate.after(new Date());
    }

    public String getMainLicenseNumber() { return fMainLicenseNumber; }

    public String getProductEdition() { return fProductEdition; }

    public int getMajorVersion() { return fMajorVersion; }

    public int getMinorVersion() { return fMinorVersion; }

    public Date getLicenseIssueDate() { return fLicenseIssueDate; }

    public int getUsageGracePeriod() { return fUsageGracePeriod; }
}
