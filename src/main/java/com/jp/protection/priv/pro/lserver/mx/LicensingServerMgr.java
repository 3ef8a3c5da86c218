/*
 * Exposes License Server management through the MBean interface. It forwards status queries to the
 * wrapped LicensingServer and runs a manager permission check before any call that changes state.
 * Shutdown and restart answer the caller first, then end the JVM from a separate thread shortly
 * after, with exit code 0 or EXIT_CODE_RESTART. Log messages and the property separator come from
 * the strings table, which the static initializer fills once at class load; the methods index it
 * from 0 to 4.
 */
package com.jp.protection.priv.pro.lserver.mx;

import com.jp.protection.priv.pro.lserver.LicensingServer;
import com.jp.protection.utils.ProtectionLogger;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of License Server management interface
 */

public class LicensingServerMgr implements LicensingServerMgrMBean
{
    protected LicensingServer fLicensingServer;
    
    /**
     * Exit status that restart passes to System.exit and returns to the caller; shutdown uses 0
     * instead.
     */
    public static final int EXIT_CODE_RESTART = 99999;

    public LicensingServerMgr(LicensingServer aLicensingServer) {
        fLicensingServer = aLicensingServer;
    }

    

    
    
    /**
     * The 200 ms sleep on a new thread lets the calling remote method return its value before
     * System.exit ends the process. An interrupt only cuts the wait short, and the exit still
     * happens.
     */
    protected void backgroundExit(final int anExitCode) {
      new Thread() {
        public void run() {
          try {
            Thread.currentThread().sleep(200);
          }
          catch (InterruptedException e) {}
          System.exit(anExitCode);
        }
      }.start();
    }


    
    
    /**
     * Every state-changing method calls this first, so a caller without manager rights gets the
     * exception before anything is logged or changed.
     */
    protected void checkUserPermissions() {
      UserMgr.checkManagerPermissions();
    }


    public boolean isDeveloperEdition() throws RemoteException {
      return fLicensingServer.isDeveloperEdition();
    }
    

    /**
     * Reported straight from the wrapped server with no permission check, like the other read-only
     * queries.
     */
    public boolean isLicensed() throws RemoteException {
      return fLicensingServer.isLicensed();
    }


    
    protected ProtectionLogger getLogger() {
        return fLicensingServer.getLogger();
    }


    /* (non-Javadoc)
     * @see com.jp.protection.priv.pro.lserver.mx.LicensingServerMgrMBean#shutdown()
     */
    public int shutdown() throws RemoteException {
        checkUserPermissions(); // throws exception
        // strings[1] is formatted with the current user's name as argument 0.
        getLogger().info(MessageFormat.format(strings[1], new Object[]{(UserMgr.getCurrentUserStatic().getName())}));
        backgroundExit(0);
        return 0;
    }
    
    
    
    
    /**
     * Unlike shutdown, restart logs nothing before exiting.
     */
    public int restart() throws RemoteException {
      checkUserPermissions(); // throws exception
      backgroundExit(EXIT_CODE_RESTART);
      return EXIT_CODE_RESTART;
    }


    public boolean canRestart() throws RemoteException {
      return fLicensingServer.canRestart();
    }


    public boolean isEnabled() throws RemoteException {
        return fLicensingServer.isEnabled();
    }
    
    

    public void setEnabled(boolean aFlag, String aReason) throws RemoteException {
        checkUserPermissions(); // throws exception
        // strings[4] receives strings[2] or strings[3], picked by aFlag, as argument 0 and the
        // current user's name as argument 1.
        getLogger().info(MessageFormat.format(strings[4], new Object[] {
              aFlag?strings[2]:strings[3], 
              UserMgr.getCurrentUserStatic().getName()
        }));
        // Enabling clears the stored reason to null, while disabling keeps aReason. The reason is
        // set before the enabled flag changes.
        fLicensingServer.setDisabledReason(aFlag?null: aReason);
        fLicensingServer.setEnabled(aFlag);
    }
    
    
    

    public String getSystemProperties() throws RemoteException {
      StringBuffer buf = new StringBuffer();
      // Keys are copied into a list and sorted, so the output order is stable. Each key becomes
      // one line: key, the strings[0] separator, value and a newline.
      List keys = new ArrayList(System.getProperties().keySet());
      Collections.sort(keys);
      for (Iterator i = keys.iterator(); i.hasNext();) {
        String key = (String)i.next();
        buf.append(key).append(strings[0]).append(System.getProperty(key)).append("\n" ); 
      }
      return buf.toString();
    }

    
    
    public String getLicenseInfo() throws RemoteException {
      return fLicensingServer.getLicenseInfo();
    }

    private static final String[] strings;

    /**
     * Fills the five entries of strings. Each entry starts from a char array, every character is
     * XORed with one of five constants chosen by its position modulo 5, and the result is
     * interned.
     */
    static
    {
        final String astr[] = new String[5];
        char ac[] = "".toCharArray();
        for (int i = 0; i < ac.length; i++) {
            switch (i % 5) {
                case 0: // '\0'
                    ac[i] = (char)(ac[i] ^ 0x3f);
                    break;
    

                case 1: // '\001'
                    ac[i] = (char)(ac[i] ^ 0x42);
                    break;
    

                case 2: // '\002'
                    ac[i] = (char)(ac[i] ^ 0x14);
                    break;
    

                case 3: // '\003'
                    ac[i] = (char)(ac[i] ^ 0x60);
                    break;
    

                default:
                    ac[i] = (char)(ac[i] ^ 0x7b);
                    break;
            }
        }
    
        astr[0] = (new String(ac)).intern();
        ac = "".toCharArray();
        for (int j = 0; j < ac.length; j++) {
            switch (j % 5) {
                case 0: // '\0'
                    ac[j] = (char)(ac[j] ^ 0x3f);
                    break;
    

                case 1: // '\001'
                    ac[j] = (char)(ac[j] ^ 0x42);
                    break;
    

                case 2: // '\002'
                    ac[j] = (char)(ac[j] ^ 0x14);
                    break;
    

                case 3: // '\003'
                    ac[j] = (char)(ac[j] ^ 0x60);
                    break;
    

                default:
                    ac[j] = (char)(ac[j] ^ 0x7b);
                    break;
            }
        }
    
        astr[1] = (new String(ac)).intern();
        ac = "".toCharArray();
        for (int k = 0; k < ac.length; k++) {
            switch (k % 5) {
                case 0: // '\0'
                    ac[k] = (char)(ac[k] ^ 0x3f);
                    break;
    

                case 1: // '\001'
                    ac[k] = (char)(ac[k] ^ 0x42);
                    break;
    

                case 2: // '\002'
                    ac[k] = (char)(ac[k] ^ 0x14);
                    break;
    

                case 3: // '\003'
                    ac[k] = (char)(ac[k] ^ 0x60);
                    break;
    

                default:
                    ac[k] = (char)(ac[k] ^ 0x7b);
                    break;
            }
        }
    
        astr[2] = (new String(ac)).intern();
        ac = "".toCharArray();
        for (int l = 0; l < ac.length; l++) {
            switch (l % 5) {
                case 0: // '\0'
                    ac[l] = (char)(ac[l] ^ 0x3f);
                    break;
    

                case 1: // '\001'
                    ac[l] = (char)(ac[l] ^ 0x42);
                    break;
    

                case 2: // '\002'
                    ac[l] = (char)(ac[l] ^ 0x14);
                    break;
    

                case 3: // '\003'
                    ac[l] = (char)(ac[l] ^ 0x60);
                    break;
    

                default:
                    ac[l] = (char)(ac[l] ^ 0x7b);
                    break;
            }
        }
    
        astr[3] = (new String(ac)).intern();
        ac = "".toCharArray();
        for (int i1 = 0; i1 < ac.length; i1++) {
            switch (i1 % 5) {
                case 0: // '\0'
                    ac[i1] = (char)(ac[i1] ^ 0x3f);
                    break;
    

                case 1: // '\001'
                    ac[i1] = (char)(ac[i1] ^ 0x42);
                    break;
    

                case 2: // '\002'
                    ac[i1] = (char)(ac[i1] ^ 0x14);
                    break;
    

                case 3: // '\003'
                    ac[i1] = (char)(ac[i1] ^ 0x60);
                    break;
    

                default:
                    ac[i1] = (char)(ac[i1] ^ 0x7b);
                    break;
            }
        }
    
        astr[4] = (new String(ac)).intern();
    
        // Assigned only after all five entries are built, so the final field is set once.
        strings = astr;
    }
}
