/*
 * Holds a serializable snapshot of one license session: its license data, revoke flag, use count,
 * attributes, session ID and creation and checkout dates. Instances are built by the full
 * constructor and are read-only through getters. The exception is update, which copies this
 * object's state into another instance. toString goes through a shared BeanPresentationPrinter
 * whose pattern is applied once when the class loads.
 */
package com.jp.protection.priv.pro.lserver.mx;

import com.jp.protection.pub.pro.lserver.LicenseData;

import dev.beans.presentation.BeanPresentationPrinter;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class LicenseSessionData
  implements Serializable
{
  public static final long serialVersionUID = 1L;
  protected boolean fPersistent = false;
  protected LicenseData fLicenseData;
  protected boolean fLicenseRevoke = false;
  protected int fUseCount = 0;
  protected Map fAttributes;
  protected String fSessionID;
  protected Date fCreationDate;
  protected Date fCheckoutDate;
  /**
   * Formats every instance's toString. The pattern is applied in the static block below, before
   * any instance can print.
   */
  static final BeanPresentationPrinter PRINTER;

  static
  {
    PRINTER = new BeanPresentationPrinter(LicenseSessionData.class);

    BeanPresentationPrinter printer = PRINTER;
    // decodes the obfuscated presentation pattern
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 47;
          break;
        case 1:
          key = 62;
          break;
        case 2:
          key = 124;
          break;
        case 3:
          key = 64;
          break;
        default:
          key = 33;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    printer.applyPattern(new String(chars).intern());
  }

  /**
   * Leaves fLicenseData, fAttributes, the ID and the dates null, so an instance built this way
   * cannot be the source or the target of update.
   */
  public LicenseSessionData()
  {
  }

  public LicenseSessionData(Date aCreationDate, boolean aPersistent, LicenseData aLicenseData, boolean aLicenseRevoke, int aUseCount, Map aAttributes, String aSessionID, Date aCheckoutDate)
  {
    this.fCreationDate = aCreationDate;
    this.fPersistent = aPersistent;
    this.fLicenseData = aLicenseData;
    this.fLicenseRevoke = aLicenseRevoke;
    this.fUseCount = aUseCount;
    this.fAttributes = aAttributes;
    this.fSessionID = aSessionID;
    this.fCheckoutDate = aCheckoutDate;
  }

  /**
   * Copies from this object into lsd, not the other way round. The license data is cloned, and
   * lsd's own attribute map is cleared and refilled, so it keeps its identity. The dates are
   * shared, not copied. This object's fLicenseData and fAttributes and lsd's fAttributes must be
   * non-null.
   */
  public void update(LicenseSessionData lsd)
  {
    lsd.fPersistent = this.fPersistent;
    lsd.fLicenseData = ((LicenseData)this.fLicenseData.clone());
    lsd.fLicenseRevoke = this.fLicenseRevoke;
    lsd.fUseCount = this.fUseCount;
    lsd.fAttributes.clear();
    lsd.fAttributes.putAll(this.fAttributes);
    lsd.fSessionID = this.fSessionID;
    lsd.fCreationDate = this.fCreationDate;
    lsd.fCheckoutDate = this.fCheckoutDate;
  }

  public Date getCreationDate()
  {
    return this.fCreationDate;
  }

  /**
   * Returns the live map, so changes to it show in this snapshot.
   */
  public Map getAttributes()
  {
    return this.fAttributes;
  }

  public LicenseData getLicenseData()
  {
    return this.fLicenseData;
  }

  public boolean isLicenseRevoke()
  {
    return this.fLicenseRevoke;
  }

  public boolean isPersistent()
  {
    return this.fPersistent;
  }

  public String getSessionID()
  {
    return this.fSessionID;
  }

  public int getUseCount()
  {
    return this.fUseCount;
  }

  public String toString()
  {
    return PRINTER.print(this);
  }

	public Date getCheckoutDate() {
		return fCheckoutDate;
	}
}
