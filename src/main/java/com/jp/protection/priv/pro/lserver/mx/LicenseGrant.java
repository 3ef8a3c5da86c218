/*
 * Holds a grant identity together with lists of user identities and user-group identities. The
 * identity is set only by construction, because setIdentity always throws. A grant is
 * serializable.
 */
package com.jp.protection.priv.pro.lserver.mx;

import dev.entities.IdentityHolder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LicenseGrant
  implements Serializable, IdentityHolder
{
  public static final long serialVersionUID = 1L;
  protected Object fIdentity;
  /**
   * Both identity lists start empty and are returned directly by the getters, so callers change
   * the grant by editing these lists in place.
   */
  protected List fUserIdentities = new ArrayList();
  protected List fUserGroupIdentities = new ArrayList();
  /**
   * Message used for the IllegalArgumentException that setIdentity throws.
   */
  private static final String errorMessage;

  static
  {
    // decodes the obfuscated message text
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 24;
          break;
        case 1:
          key = 30;
          break;
        case 2:
          key = 124;
          break;
        case 3:
          key = 85;
          break;
        default:
          key = 22;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    errorMessage = new String(chars).intern();
  }

  /**
   * The int identity is stored boxed as an Integer.
   */
  public LicenseGrant(int aIdentity)
  {
    this.fIdentity = new Integer(aIdentity);
  }

  /**
   * Leaves fIdentity null.
   */
  protected LicenseGrant()
  {
  }

  public List getUserGroupIdentities()
  {
    return this.fUserGroupIdentities;
  }

  public List getUserIdentities()
  {
    return this.fUserIdentities;
  }

  public Object getIdentity()
  {
    return this.fIdentity;
  }

  /**
   * Always throws, whatever the argument is, so the identity cannot be changed after construction.
   */
  public void setIdentity(Object aIdentity)
  {
    throw new IllegalArgumentException(errorMessage);
  }
}
