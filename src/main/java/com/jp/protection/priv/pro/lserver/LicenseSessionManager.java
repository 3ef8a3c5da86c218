/*
 * Tracks license sessions on a licensing server and decides whether a client may obtain one, for
 * licensing model 4 (floating) and model 5 (named user). obtainSession and canObtainSession
 * dispatch on the model; each obtain method first re-runs its matching can method, then reuses or
 * creates a session, raises its use count and may raise a usage counter kept in the server's
 * secret storage. Limits on copies, memory, CPU and usage come from the storage module when it
 * holds a positive total, otherwise from the request. Sessions are matched in two ways: getSession
 * uses product and license number plus customer attributes, while counts and totals use the
 * server's license-equals rule. Revocation marks a session and removes it when its use count is
 * zero or below, otherwise it fires an update.
 */
package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData;
import com.jp.protection.pub.pro.lserver.LicenseData$Request;
import com.jp.protection.pub.pro.lserver.LicenseDataImpl;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult$ErrorCode;
import com.jp.protection.pub.pro.lserver.LicensingServiceResultImpl;
import com.jp.protection.utils.LicenseUtils;

import dev.lang.BitTools;
import dev.util.CalendarUtil;
import dev.util.StringUtils;
import dev.util.rule.Rule;
import dev.util.rule.RuleResult;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

public class LicenseSessionManager extends SessionManager {

  public static final String ATTR_DATE = xorString(xorChars("")); //$NON-NLS-1$

  /**
   * Shared table of keys and messages; indexes are used below as attribute keys, exception texts
   * and result property names.
   */
  private static final String[] strs = {
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars("")),
      xorString(xorChars(""))
  };

  static ResourceBundle res = ResourceBundle.getBundle(xorString(xorChars(""))); //$NON-NLS-1$  

  /**
   * Bit flags ORed into fireSessionUpdated; a named-user update that changes both license data and
   * attributes sends 2 | 4 | 1 = 7.
   */
  public static final int UPDATE_TYPE_SESSION_DATA = 1;
  public static final int UPDATE_TYPE_LICENSE_DATA = 2;
  public static final int UPDATE_TYPE_ATTRIBUTES = 4;

  /**
   * Bit flags that select which client attributes isCustomerEquals compares between a stored
   * session and a request.
   */
  public static final int CEO_AVAILABLE_PROCESSORS = 1;
  public static final int CEO_IP_ADDRESS = 2;
  public static final int CEO_HOST_NAME = 4;
  public static final int CEO_MAC_ADDRESS = 8;
  public static final int CEO_INSTALL_ID = 16;
  public static final int CEO_USER_NAME = 32;

  /**
   * Default is 32 | 8 | 4 = 44: user name, MAC address and host name.
   */
  protected int fCustomerEqualsOptions = CEO_USER_NAME | CEO_MAC_ADDRESS | CEO_HOST_NAME;

  /**
   * Stands in when a MAC attribute is absent, so the sort and binary search below run on an empty
   * array instead of null.
   */
  private static final long[] EMPTY_LONG_ARRAY = new long[0];

  /**
   * Resolved from the bundle when the class loads; a missing key makes ResourceBundle.getString
   * throw, so class initialization fails.
   */
  public static final String MSG_NUMBER_COPIES_LIMIT = res.getString(xorString(xorChars(""))); //$NON-NLS-1$
  public static final String MSG_NOT_ALLOWED = res.getString(xorString(xorChars(""))); //$NON-NLS-1$
  public static final String MSG_NOT_ALLOWED_SEVERAL_COPIES = res.getString(xorString(xorChars("")));	 //$NON-NLS-1$

  /**
   * Counts every stored session the server's license-equals rule accepts for this request. The
   * context object is re-initialized for each session rather than recreated. A false result is
   * skipped, and an error result stops the count with an IllegalStateException.
   */
  protected int getSessionCount(ServerSessionManager$ServerSession pServerSession, LicenseData pLicenseData, Map pSessionAttributes) {
    int result = 0;
    LicenseSessionRuleContext context = new LicenseSessionRuleContext();

    for (LicenseSessionManager$LicenseSession s : (Iterable<LicenseSessionManager$LicenseSession>) fSessions) {
      context.init(pServerSession, s, pLicenseData, pSessionAttributes);
      RuleResult ruleResult = getLicenseEqualsRule().execute(context);
      if (ruleResult.isTrue()) {
        result++;
      } else if (ruleResult.isError()) {
        throw new IllegalStateException(strs[13]);
      }
    }
    return result;
  }

  /**
   * Same walk as getSessionCount, but a matching session is only counted while its use count is
   * above zero.
   */
  public int getLicenseUseCount(ServerSessionManager$ServerSession pServerSession, LicenseData pLicenseData, Map pSessionAttributes) {
    int result = 0;
    LicenseSessionRuleContext context = new LicenseSessionRuleContext();

    for (LicenseSessionManager$LicenseSession s : (Iterable<LicenseSessionManager$LicenseSession>) fSessions) {
      context.init(pServerSession, s, pLicenseData, pSessionAttributes);
      RuleResult ruleResult =   getLicenseEqualsRule().execute(context);
      if (ruleResult.isTrue() && s.getUseCount() > 0) {
        result++;
      } else if (ruleResult.isError()) {
        throw new IllegalStateException(strs[19]);
      }
    }
    return result;
  }

  public int getCustomerEqualsOptions() {
    return fCustomerEqualsOptions;
  }

  public void setCustomerEqualsOptions(int pCustomerEqualsOptions) {
    fCustomerEqualsOptions = pCustomerEqualsOptions;
  }

  /**
   * The cast throws ClassCastException if either map holds a non-String value under the name.
   */
  protected boolean equals(Map pSessionAttributes1, Map pSessionAttributes2, String pAttributeName) {
    String val1 = (String) pSessionAttributes1.get(pAttributeName);
    String val2 = (String) pSessionAttributes2.get(pAttributeName);
    return StringUtils.equals(val1, val2);
  }

  protected boolean equalsIgnoreCase(Map pSessionAttributes1, Map pSessionAttributes2, String pAttributeName) {
    String val1 = (String) pSessionAttributes1.get(pAttributeName);
    String val2 = (String) pSessionAttributes2.get(pAttributeName);
    return StringUtils.equalsIgnoreCase(val1, val2);
  }

  /**
   * Compares a stored session's attributes with a request's attributes, using each check selected
   * in fCustomerEqualsOptions. The Boolean stays null until a check runs. Each later check starts
   * from TRUE if nothing ran before and ANDs its own result in, so every selected check must pass.
   */
  protected boolean isCustomerEquals(LicenseSessionManager$LicenseSession pSession, Map pAttributes) {
    Boolean includeNewSessionAttributes = null;
    Map sessionAttributes = pSession.getAttributes();
    int customerOptions = fCustomerEqualsOptions;

    if (BitTools.checkBit(customerOptions, CEO_MAC_ADDRESS)) {
      // When the request has no value under strs[9], the MAC check is dropped and the user-name
      // and host-name checks are switched on in the local copy only; the field is left unchanged.
      if (pAttributes.get(strs[9]) == null) {
        // no MAC addresses given: compare by user name and host name
        customerOptions = BitTools.setBit(customerOptions, CEO_USER_NAME | CEO_HOST_NAME);
      } else {
        if (includeNewSessionAttributes == null) {
          includeNewSessionAttributes = Boolean.FALSE;
        }

        // Both MAC lists are parsed to longs and sorted so binarySearch is valid. The check passes
        // if any request value occurs in the session's list: session {3, 7} and request {5, 7}
        // match on 7. An empty request list fails.
        String mac1 = (String) sessionAttributes.get(strs[6]);
        long[] macs1 = mac1 != null ? LicenseUtils.toLongs(mac1) : EMPTY_LONG_ARRAY;
        Arrays.sort(macs1);

        String mac2 = (String) pAttributes.get(strs[6]);
        long[] macs2 = mac2 != null ? LicenseUtils.toLongs(mac2) : EMPTY_LONG_ARRAY;
        Arrays.sort(macs2);

        boolean matchingMac = false;
        for (int idx = 0; !matchingMac && idx < macs2.length; idx++) {
          matchingMac = Arrays.binarySearch(macs1, macs2[idx]) > -1;
        }

        includeNewSessionAttributes = matchingMac ? Boolean.TRUE : Boolean.FALSE;
      }
    }

    if (BitTools.checkBit(customerOptions, CEO_AVAILABLE_PROCESSORS)) {
      if (includeNewSessionAttributes == null) {
        includeNewSessionAttributes = Boolean.TRUE; // Previous rules passed because no rules
      }

      // Non-short-circuit & evaluates the comparison even when an earlier check already failed; &
      // binds tighter than ?:, so its result picks TRUE or FALSE. A MAC match with a different
      // processor value gives FALSE.
      includeNewSessionAttributes
          = includeNewSessionAttributes.booleanValue() & equals(sessionAttributes, pAttributes, strs[1])
          ? Boolean.TRUE : Boolean.FALSE;
    }

    if (BitTools.checkBit(customerOptions, CEO_IP_ADDRESS)) {
      if (includeNewSessionAttributes == null) {
        includeNewSessionAttributes = Boolean.TRUE; // Previous rules passed because no rules
      }

      includeNewSessionAttributes
          = includeNewSessionAttributes.booleanValue() & equals(sessionAttributes, pAttributes, strs[8])
          ? Boolean.TRUE : Boolean.FALSE;
    }

    // Host names are compared without regard to case; every other attribute must match exactly.
    if (BitTools.checkBit(customerOptions, CEO_HOST_NAME)) {
      if (includeNewSessionAttributes == null) {
        includeNewSessionAttributes = Boolean.TRUE; // Previous rules passed because no rules
      }  

      includeNewSessionAttributes
          = includeNewSessionAttributes.booleanValue() & equalsIgnoreCase(sessionAttributes, pAttributes, strs[7])
          ? Boolean.TRUE : Boolean.FALSE;      
    }

    if (BitTools.checkBit(customerOptions, CEO_USER_NAME)) {
      if (includeNewSessionAttributes == null) {
        includeNewSessionAttributes = Boolean.TRUE; // Previous rules passed because no rules
      }

      includeNewSessionAttributes
          = includeNewSessionAttributes.booleanValue() & equals(sessionAttributes, pAttributes, strs[10])
          ? Boolean.TRUE : Boolean.FALSE;      
    }

    if (BitTools.checkBit(customerOptions, CEO_INSTALL_ID)) {
      if (includeNewSessionAttributes == null) {
        includeNewSessionAttributes = Boolean.TRUE; // Previous rules passed because no rules
      }  

      includeNewSessionAttributes
          = includeNewSessionAttributes.booleanValue() & equals(sessionAttributes, pAttributes, strs[5])
          ? Boolean.TRUE : Boolean.FALSE;      
    }        

    return includeNewSessionAttributes;
  }

  /**
   * Direct comparison of product and license number, independent of the configurable
   * license-equals rule.
   */
  protected boolean isLicenseEquals(LicenseSessionManager$LicenseSession pSession, LicenseData pLicenseData) {
    return StringUtils.equals(pSession.getLicenseData().getProduct(), pLicenseData.getProduct())
        && StringUtils.equals(pSession.getLicenseData().getLicenseNumber(), pLicenseData.getLicenseNumber());
  }

  /**
   * Returns the first session, in fSessions order, that matches both the license and the customer,
   * or null if none does.
   */
  protected LicenseSessionManager$LicenseSession getSession(ServerSessionManager$ServerSession pServerSession, LicenseData pLicenseData,
      Map pSessionAttributes) {
    LicenseSessionManager$LicenseSession result = null;

    Iterator itSessions = fSessions.iterator();
    while (result == null && itSessions.hasNext()) {
      LicenseSessionManager$LicenseSession session = (LicenseSessionManager$LicenseSession) itSessions.next();
      if (isLicenseEquals(session, pLicenseData) && isCustomerEquals(session, pSessionAttributes)) {
        result = session;
      }
    }

    return result;
  }

  /**
   * Both rules come from the licensing server's rule set on every call, so a change there applies
   * to the next count without touching this class.
   */
  public Rule getLicenseEqualsRule() {
    return fLicensingServer.getLicenseServerRules().getLicenseEqualsRule();
  }

  public Rule getCustomerEqualsRule() {
    return fLicensingServer.getLicenseServerRules().getCustomerEqualsRule();
  }

  public LicenseSessionManager(LicensingServer pLicensingServer) {
    super(pLicensingServer);
  }

  /**
   * Synchronized so the check-then-create sequence in the obtain methods cannot interleave with
   * another request or with revocation. Model 4 goes to the floating path and 5 to the named-user
   * path; any other model throws with the model number appended to the message.
   */
  public synchronized LicensingServiceResult obtainSession(ServerSessionManager$ServerSession pServerSession, LicenseData$Request pRequest,
      Map pSessionAttributes) {
    LicensingServiceResult result;
    switch (pRequest.getUserLicensingModel()) {
      case 4:
        result = obtainFloatingUserSession(pServerSession, pRequest, pSessionAttributes);
        break;
      case 5:
        result = obtainNamedUserSession(pServerSession, pRequest, pSessionAttributes);
        break;
      default:
        throw new UnsupportedOperationException(strs[12] + pRequest.getUserLicensingModel());
    }

    return result;
  }

  /**
   * Runs the same checks as obtainSession without creating a session or changing any counter.
   */
  public synchronized LicensingServiceResult canObtainSession(ServerSessionManager$ServerSession pServerSession, LicenseData$Request pRequest,
      Map pSessionAttributes) {
    LicensingServiceResult result;
    switch (pRequest.getUserLicensingModel()) {
      case 4:
        result = canObtainFloatingUserSession(pServerSession, pRequest, pSessionAttributes);
        break;
      case 5:
        result = canObtainNamedUserSession(pServerSession, pRequest, pSessionAttributes);
        break;
      default:
        throw new UnsupportedOperationException(strs[12] + pRequest.getUserLicensingModel());
    }

    return result;
  }

  /**
   * Bit 16 of the license options: when set, every obtain creates a fresh session instead of
   * reusing the client's existing one, and limits are always checked.
   */
  protected boolean isCountAnyHosts(LicenseData$Request pRequest) {
    return BitTools.checkBit(pRequest.getLicenseOptions(), 16);
  }

  /**
   * Result code 1 means success and 2 failure throughout. On success the client's existing session
   * is reused unless isCountAnyHosts holds; otherwise a non-persistent session is created from the
   * request. Its use count is raised and its ID returned.
   */
  protected LicensingServiceResult obtainFloatingUserSession(ServerSessionManager$ServerSession pServerSession, LicenseData$Request pRequest,
      Map pSessionAttributes) {

    LicensingServiceResult result = canObtainFloatingUserSession(pServerSession, pRequest, pSessionAttributes);
    if (result.getResult() == 1) {

      LicenseSessionManager$LicenseSession session = null;
      if (!isCountAnyHosts(pRequest)) {
        session = getSession(pServerSession, pRequest, pSessionAttributes);
      }

      if (session == null) {
        session = createSession(pSessionAttributes, new LicenseDataImpl(pRequest), false);
      }

      session.incUseCount();

      // A use count above 1 means an existing session was reused, so listeners are told; a
      // brand-new session with count 1 fires nothing here.
      if (session.getUseCount() > 1) {
        fireSessionUpdated(session, UPDATE_TYPE_SESSION_DATA);
      }

      result = new LicensingServiceResultImpl(1, null, session.getSessionID());
      // With a positive request usage limit, the stored usage counter is raised by one, and both
      // it and the storage module's total limit are returned in the result properties.
      if (pRequest.getUsageLimit() > 0) {
        int currentUsageCount = incUsageCount(pRequest, 1);
        result.getProperties().put(strs[16], currentUsageCount);
        result.getProperties().put(strs[17], fLicensingServer.getLicenseStorageModule().getTotalUsageLimit(pRequest.getLicenseNumber()));
      }

    }
    return result;
  }

  /**
   * Gets a new ID through createSessionImpl and adds the session to fSessions. It is not
   * synchronized itself, so callers outside obtainSession need their own lock.
   */
  public LicenseSessionManager$LicenseSession createSession(Map sessionAttributes, LicenseData pLicenseData, boolean pPersistent) {
    LicenseSessionManager$LicenseSession session = (LicenseSessionManager$LicenseSession) createSessionImpl(sessionAttributes);
    session.setLicenseData(pLicenseData);
    session.setPersistent(pPersistent);
    fSessions.add(session);
    return session;
  }

  /**
   * Rebuilds a session under a known ID; the creation date passed up is null and the persistence
   * flag keeps its default of false.
   */
  public LicenseSessionManager$LicenseSession createSession(String pSessionID, Map sessionAttributes, LicenseData pLicenseData) {
    LicenseSessionManager$LicenseSession session = new LicenseSessionManager$LicenseSession(this, pSessionID, sessionAttributes, null);
    session.setLicenseData(pLicenseData);
    fSessions.add(session);
    return session;
  }

  /**
   * Limits are checked only when a new session would be created, or always when isCountAnyHosts
   * holds. If the client already holds a matching session it will be reused, so it costs no extra
   * copy. The usage limit is checked in every case.
   */
  protected LicensingServiceResult canObtainFloatingUserSession(ServerSessionManager$ServerSession pServerSession, LicenseData$Request pRequest,
      Map pSessionAttributes) {
    LicensingServiceResult result = new LicensingServiceResultImpl(1);

    int numberOfCopies = getNumberOfCopies(pRequest, pSessionAttributes);
    // limits are checked for a new session, or always if this license counts any hosts
    LicenseSessionManager$LicenseSession s = getSession(pServerSession, pRequest, pSessionAttributes);
    boolean doCheck = isCountAnyHosts(pRequest) || s == null;

    if (doCheck) {
      int sessionCount = getSessionCount(pServerSession, pRequest, pSessionAttributes);
      // The new session would be one more, so reaching the limit already fails: with 5 copies and
      // 5 matching sessions the request is refused.
      if (sessionCount >= numberOfCopies) {
        result = new LicensingServiceResultImpl(2, MSG_NUMBER_COPIES_LIMIT,
            LicensingServiceResult$ErrorCode.NUMBER_OF_COPIES_EXCEEDED);
      }

      if (result.getResult() == 1) {
        long memoryLimit = getMemoryLimit(pRequest);
        if (memoryLimit > 0) {
          long mem = getTotalMemory(pServerSession, pRequest, pSessionAttributes);

          long m = 0;
          try {
            // The request's own memory figure; a missing or non-numeric value leaves 0. Example:
            // limit 1024, sessions total 800, request 300 gives 1100, which exceeds the limit and
            // fails.
            m = Long.parseLong((String) pSessionAttributes.get(strs[3]));
          } catch (Exception e) {
          }

          if (memoryLimit < mem + m) {
            result = new LicensingServiceResultImpl(2, strs[14],
                LicensingServiceResult$ErrorCode.MEMORY_LIMIT_EXCEEDED);
          }
        }
      }

      if (result.getResult() == 1) {
        long cpuLimit = getCpuLimit(pRequest);
        if (cpuLimit > 0) {
          long cpu = getTotalCpu(pServerSession, pRequest, pSessionAttributes);

          int c = 0;
          try {
            // The request's CPU figure under strs[1]; a parse failure leaves 0, so only the
            // existing total is compared with the limit.
            c = Integer.parseInt((String) pSessionAttributes.get(strs[1]));
          } catch (Exception e) {
          }

          if (cpuLimit < cpu + c) {
            result = new LicensingServiceResultImpl(2, strs[15],
                LicensingServiceResult$ErrorCode.CPU_LIMIT_EXCEEDED);
          }
        }
      }
    }

    if (result.getResult() == 1 && !checkUsageLimit(pRequest)) {
      result = new LicensingServiceResultImpl(2, strs[11],
          LicensingServiceResult$ErrorCode.USAGE_LIMIT_EXCEEDED);
    }

    return result;
  }

  protected boolean checkUsageLimit(LicenseData$Request pRequest) {
    // A request limit of zero or less disables the check, but when it is positive the count is
    // compared with getUsageLimit. Example: request limit 10, stored total 50, count 20 gives 20 <
    // 50, which passes.
    return pRequest.getUsageLimit() <= 0 || getUsageCount(pRequest) < getUsageLimit(pRequest);
  }

  protected int getUsageLimit(LicenseData$Request pRequest) {
    // return total limit, if it's set
    int totalUsageLimit = pRequest.getUsageLimit();
    // A positive total held by the storage module replaces the request's value; zero or less keeps
    // the request's value.
    int n = getLicensingServer().getLicenseStorageModule().getTotalUsageLimit(pRequest.getLicenseNumber());
    if (n > 0) {
      totalUsageLimit = n;
    }
    return totalUsageLimit;
  }

  protected long getMemoryLimit(LicenseData$Request pRequest) {
    // return total limit, if it's set
    long totalLimit = pRequest.getMemoryLimit();
    // Same override rule as getUsageLimit, for the memory limit.
    long n = getLicensingServer().getLicenseStorageModule().getTotalMemoryLimit(pRequest.getLicenseNumber());
    if (n > 0) {
      totalLimit = n;
    }
    return totalLimit;
  }

  protected int getCpuLimit(LicenseData$Request pRequest) {
    // return total limit, if it's set
    int totalLimit = pRequest.getCPULimit();
    // Same override rule, for the CPU limit.
    int n = getLicensingServer().getLicenseStorageModule().getTotalCPULimit(pRequest.getLicenseNumber());
    if (n > 0) {
      totalLimit = n;
    }
    return totalLimit;
  }

  @Override
  protected SessionManager$Session createSessionImpl(Map pSessionAttributes) {
    return new LicenseSessionManager$LicenseSession(this, getNewSessionID(), pSessionAttributes, null);
  }

  /**
   * Protected so a subclass can return false, which makes the named-user paths refuse clients
   * without an existing session.
   */
  protected boolean isAutocreateNamedUserSessions() {
    return true;
  }

  /**
   * Re-runs canObtainNamedUserSession, then finds the client's session or creates a persistent one
   * recording the effective copy count. The copy limit is then checked once more with the session
   * included. On success the use count is raised, the session is brought up to date with the
   * request and its ID is returned.
   */
  protected LicensingServiceResult obtainNamedUserSession(ServerSessionManager$ServerSession pServerSession, LicenseData$Request pRequest,
      Map pSessionAttributes) {
    LicensingServiceResult result = canObtainNamedUserSession(pServerSession, pRequest, pSessionAttributes);
    if (result.getResult() == 1) {
      int numberOfCopies = getNumberOfCopies(pRequest, pSessionAttributes);
      LicenseSessionManager$LicenseSession session = getSession(pServerSession, pRequest, pSessionAttributes);
      if (session == null) {
        if (isAutocreateNamedUserSessions()) {
          if (getSessionCount(pServerSession, pRequest, pSessionAttributes) < numberOfCopies) {
            LicenseDataImpl ld = new LicenseDataImpl(pRequest);
            ld.setNumberCopies(numberOfCopies);
            session = createSession(pSessionAttributes, ld, true);
          } else {
            result = new LicensingServiceResultImpl(2, MSG_NUMBER_COPIES_LIMIT);
          }
        } else {
          result = new LicensingServiceResultImpl(2, MSG_NOT_ALLOWED);
        }
      }

      if (session != null) {
        int sessionCount = getSessionCount(pServerSession, pRequest, pSessionAttributes);
        // Uses > rather than >= because the client's own session is already part of the count: 3
        // copies with 3 matching sessions still passes.
        if (sessionCount > numberOfCopies) {
          result = new LicensingServiceResultImpl(2, MSG_NUMBER_COPIES_LIMIT);
        } else if (session.getUseCount() > 0 && BitTools.checkBit(pRequest.getLicenseOptions(), 64)) {
          result = new LicensingServiceResultImpl(2, MSG_NOT_ALLOWED_SEVERAL_COPIES);
        } else {
          session.incUseCount();

          updateSession(session, pRequest, pSessionAttributes);

          result = new LicensingServiceResultImpl(1, null, session.getSessionID());

          if (pRequest.getUsageLimit() > 0) {
            incUsageCount(pRequest, 1);
          }
        }
      }
    }

    return result;
  }

  /**
   * Replaces the session's license data when it no longer equals the request. It compares the
   * stored attributes key by key with the request's attributes and copies them over when a value
   * differs. Listeners always receive at least UPDATE_TYPE_SESSION_DATA, plus a bit for each part
   * that changed.
   */
  protected void updateSession(LicenseSessionManager$LicenseSession pSession, LicenseData$Request pRequest, Map pSessionAttributes) {
    int updateType = 0;

    if (!pSession.getLicenseData().equals(pRequest)) {
      int numberOfCopies = getNumberOfCopies(pRequest, pSessionAttributes);
      LicenseDataImpl ld = new LicenseDataImpl(pRequest);
      ld.setNumberCopies(numberOfCopies);
      pSession.setLicenseData(ld);
      updateType |= UPDATE_TYPE_LICENSE_DATA;
    }

    boolean isAttributesChanged = pSession.getAttributes().size() != pSessionAttributes.size();
    if (!isAttributesChanged) {
      for (Iterator<?> iter = pSession.getAttributes().keySet().iterator(); !isAttributesChanged && iter.hasNext();) {
        Object key = iter.next();
        // Calls equals on the stored value, so a null value stored in the session would throw
        // here.
        isAttributesChanged = !pSession.getAttributes().get(key).equals(pSessionAttributes.get(key));
      }

      if (isAttributesChanged) {
        pSession.getAttributes().clear();
        pSession.getAttributes().putAll(pSessionAttributes);
      }
    }

    if (isAttributesChanged) {
      updateType |= UPDATE_TYPE_ATTRIBUTES;
    }

    fireSessionUpdated(pSession, updateType | UPDATE_TYPE_SESSION_DATA);
  }

  /**
   * A client without a session may join while fewer than numberOfCopies sessions match. A client
   * with a session passes unless the count exceeds the limit or bit 64 forbids a second use. The
   * usage limit is checked last for every successful outcome.
   */
  protected LicensingServiceResult canObtainNamedUserSession(ServerSessionManager$ServerSession pServerSession, LicenseData$Request pRequest,
      Map pSessionAttributes) {
    LicensingServiceResult result = null;

    int numberOfCopies = getNumberOfCopies(pRequest, pSessionAttributes);
    LicenseSessionManager$LicenseSession session = getSession(pServerSession, pRequest, pSessionAttributes);
    if (session == null) {
      if (isAutocreateNamedUserSessions()) {
        if (getSessionCount(pServerSession, pRequest, pSessionAttributes) < numberOfCopies) {
          result = new LicensingServiceResultImpl(1);
        } else {
          result = new LicensingServiceResultImpl(2, MSG_NUMBER_COPIES_LIMIT);
        }
      } else {
        result = new LicensingServiceResultImpl(2, MSG_NOT_ALLOWED);
      }
    } else {
      int sessionCount = getSessionCount(pServerSession, pRequest, pSessionAttributes);
      if (sessionCount > numberOfCopies) {
        result = new LicensingServiceResultImpl(2, MSG_NUMBER_COPIES_LIMIT);
      } else if (session.getUseCount() > 0 && BitTools.checkBit(pRequest.getLicenseOptions(), 64)) {
        result = new LicensingServiceResultImpl(2, MSG_NOT_ALLOWED_SEVERAL_COPIES);
      } else {
        result = new LicensingServiceResultImpl(1);
      }
    }

    if (result.getResult() == 1 && !checkUsageLimit(pRequest)) {
      result = new LicensingServiceResultImpl(2, strs[11]);
    }

    return result;
  }

  /**
   * The storage module's positive total replaces the copy count carried by the request.
   */
  protected int getNumberOfCopies(LicenseData$Request pRequest, Map pSessionAttributes) {
    int totalNumberOfCopies = pRequest.getNumberCopies();
    int cc = getLicensingServer().getLicenseStorageModule().getTotalNumberOfCopies(pRequest.getLicenseNumber());
    if (cc > 0) {
      totalNumberOfCopies = cc;
    }
    return totalNumberOfCopies;
  }

  /**
   * Pattern for the refusal message; argument 0 is the session ID and argument 1 is the date until
   * which the session is locked.
   */
  protected static final MessageFormat FMT_UNABLE_REVOKE = new MessageFormat(strs[20]);

  /**
   * Returns null when the session may be revoked, or a message naming the date until which it is
   * locked. Only model-5 sessions are locked: by the lock period counted from creation, and by the
   * checkout period counted from the checkout date. Example: lock period 30 days and created 10
   * days ago gives a lock until creation plus 30 days; the later of the two end dates is reported.
   * An unknown ID throws through noSessionError.
   */
  public String checkRevokeSession(String pSessionID) {
    String result = null;
    LicenseSessionManager$LicenseSession session = (LicenseSessionManager$LicenseSession) getSession(pSessionID);
    if (session != null) {
      if (session.getLicenseData().getUserLicensingModel() == 5) {
        Date p = null;
        Date chDays = null;
        if (Math.abs(CalendarUtil.getDaysDifferenceInt(new Date(), session.getCreationDate())) < session.getLicenseData().getLockPeriod()) {
          p = CalendarUtil.incDay(session.getCreationDate(), session.getLicenseData().getLockPeriod());
        }
        if (session.getCheckoutDate() != null &&
            Math.abs(CalendarUtil.getDaysDifferenceInt(new Date(), session.getCheckoutDate())) < session.getLicenseData().getCheckoutPeriod()) {
          chDays = CalendarUtil.incDay(session.getCheckoutDate(), session.getLicenseData().getCheckoutPeriod());
        }

        Date pp = CalendarUtil.max(p, chDays);

        if (pp != null) {
          result = FMT_UNABLE_REVOKE.format(new Object[] {pSessionID, pp});
        }
      }
    } else {
      noSessionError(pSessionID);
    }
    return result;
  }

  /**
   * Marks the session revoked with its reason. Because the revoke flag has just been set, the
   * persistence part of the condition always holds, so removal depends only on a use count of zero
   * or less. A session still in use stays and listeners are notified instead.
   */
  public synchronized void revokeLicenseSession(String pSessionID, String pLicenseRevokeReason, boolean pIgnoreError) {
    LicenseSessionManager$LicenseSession session = (LicenseSessionManager$LicenseSession) getSession(pSessionID);
    if (session != null) {
      session.setLicenseRevoke(true);
      session.setLicenseRevokeReason(pLicenseRevokeReason);
      if (session.getUseCount() <= 0
          && (!session.isPersistent() || session.isPersistent() && session.isLicenseRevoke())) {

        // remove session immediatly
        removeSession(pSessionID);
      } else {
        fireSessionUpdated(session, UPDATE_TYPE_SESSION_DATA);
      }
    } else if (!pIgnoreError) {
      noSessionError(pSessionID);
    }
  }

  /**
   * Revokes the first session whose license number equals pProduct and whose attributes match the
   * customer data. Only keys present in pCustomerData are compared: data holding just strs[10]
   * compares that attribute alone, and an empty map matches any session with that license number.
   * Any exception during revocation is swallowed and reported as false.
   */
  public boolean revokeLicenseSession(String pProduct, Map<String, String> pCustomerData, String pReason) {
    boolean result = false;
    LicenseSessionManager$LicenseSession found = null;
    for (LicenseSessionManager$LicenseSession ss : (List<LicenseSessionManager$LicenseSession>) getSessions()) {
      if (ss.getLicenseData().getLicenseNumber().equals(pProduct)) {
        boolean match = true;
        match &= !pCustomerData.containsKey(strs[10]) || pCustomerData.get(strs[10])
            .equals(ss.getAttributes().get(strs[10]));

        match &= !pCustomerData.containsKey(strs[7]) || pCustomerData.get(strs[7])
            .equals(ss.getAttributes().get(strs[7]));

        match &= !pCustomerData.containsKey(strs[8]) || pCustomerData.get(strs[8])
            .equals(ss.getAttributes().get(strs[8]));

        if (match) {
          found = ss;
          break;
        }
      }
    }
    if (found != null) {
      try {
        revokeLicenseSession(found.getSessionID(), pReason, false);
        result = true;
      } catch (Exception e) {
      }
    }
    return result;
  }

  /**
   * Always throws IllegalArgumentException, with the session ID appended to the message.
   */
  protected void noSessionError(String pSessionId) {
    throw new IllegalArgumentException(strs[0] + pSessionId);
  }

  /**
   * A session counts as active while its use count is above zero; sessions kept with count zero or
   * below are excluded.
   */
  public synchronized int getActiveSessionCount() {
    int result = 0;
    for (LicenseSessionManager$LicenseSession s : (Iterable<LicenseSessionManager$LicenseSession>) fSessions) {
      if (s.getUseCount() > 0) {
        result++;
      }
    }
    return result;
  }

  /**
   * Sums the memory attribute strs[3] over the sessions the license-equals rule accepts. A
   * non-numeric value is printed and skipped, and a rule error throws IllegalStateException.
   */
  protected long getTotalMemory(ServerSessionManager$ServerSession pServerSession, LicenseData pLicenseData, Map pSessionAttributes) {
    long result = 0;
    LicenseSessionRuleContext c = new LicenseSessionRuleContext();
    for (LicenseSessionManager$LicenseSession s : (Iterable<LicenseSessionManager$LicenseSession>) fSessions) {
      c.init(pServerSession, s, pLicenseData, pSessionAttributes);
      RuleResult ruleResult = getLicenseEqualsRule().execute(c);
      if (ruleResult.isTrue()) {
        if (s.getAttributes().containsKey(strs[3])) {
          try {
            result = result + Long.parseLong((String) s.getAttributes().get(strs[3]));
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } else if (ruleResult.isError()) {
        throw new IllegalStateException(strs[4]);
      }
    }
    return result;
  }

  /**
   * Same walk as getTotalMemory, summing the CPU attribute strs[1] as int.
   */
  protected int getTotalCpu(ServerSessionManager$ServerSession pServerSession, LicenseData pLicenseData, Map pSessionAttributes) {
    int result = 0;
    LicenseSessionRuleContext c = new LicenseSessionRuleContext();
    for (LicenseSessionManager$LicenseSession s : (Iterable<LicenseSessionManager$LicenseSession>) fSessions) {
      c.init(pServerSession, s, pLicenseData, pSessionAttributes);
      RuleResult ruleResult = getLicenseEqualsRule().execute(c);
      if (ruleResult.isTrue()) {
        if (s.getAttributes().containsKey(strs[1])) {
          try {
            result = result + Integer.parseInt((String) s.getAttributes().get(strs[1]));
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      } else if (ruleResult.isError()) {
        throw new IllegalStateException(strs[2]);
      }
    }
    return result;
  }

  /**
   * Builds the secret-storage key for a license number by prefixing strs[18].
   */
  protected static String getUsageCountPropertyName(String pProduct) {
    return strs[18] + pProduct + ""; //$NON-NLS-1$
  }

  public int getUsageCount(LicenseData pLicenseData) {
    return getUsageCount(pLicenseData.getLicenseNumber());
  }

  /**
   * Reads the stored counter for the license number; any exception, including a missing or
   * non-numeric value, is printed and yields 0.
   */
  public int getUsageCount(String pLicenseNumber) {
    int currentUsageCount = 0;
    try {
      currentUsageCount = Integer.parseInt(fLicensingServer.loadSecretStorageProperty(getUsageCountPropertyName(pLicenseNumber), ""));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return currentUsageCount;
  }

  /**
   * Read, add and write are separate steps with no lock here; the obtain paths call it under
   * obtainSession's lock. Example: stored 4 with pDiff 1 saves "5" and returns 5.
   */
  public int incUsageCount(LicenseData pLicenseData, int pDiff) {
    int currentUsageCount = getUsageCount(pLicenseData) + pDiff;
    fLicensingServer.saveSecretStorageProperty(getUsageCountPropertyName(pLicenseData.getLicenseNumber()), String.valueOf(currentUsageCount));
    return currentUsageCount;
  }

  // a single-character string gets its only char flipped first
  private static char[] xorChars(String str) {
    // The XOR with 7 happens before xorString, so a single character ends up XORed with 7 and then
    // with 8.
    char[] cc = str.toCharArray();
    if (cc.length == 1) {
      cc[0] ^= 7;
    }
    return cc;
  }

  /**
   * XORs each character in place with a key chosen by its index modulo 5, so index 6 uses the case
   * 1 key; the array passed in is modified and the interned string returned.
   */
  private static String xorString(char[] cc) {
    int lastIdx = 0;
    while (lastIdx < cc.length) {
      switch(lastIdx % 5) {
        case 0:
          cc[lastIdx] ^= 8;
          break;
        case 1:
          cc[lastIdx] ^= 59;
          break;
        case 2:
          cc[lastIdx] ^= 120;
          break;
        case 3:
          cc[lastIdx] ^= 11;
          break;
        case 4:
          cc[lastIdx] ^= 7;
          break;
      }
      lastIdx++;
    }
    return new String(cc).intern();
  }
}
