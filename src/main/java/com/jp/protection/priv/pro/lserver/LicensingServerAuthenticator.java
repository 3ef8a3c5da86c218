/*
 * Loads management accounts from a properties file when it is built, checks JMX login credentials
 * against them, and rewrites the file when the account list is replaced. authenticate, getUsers
 * and updateUsers share fUsers and synchronize on this instance. updateUsers replaces fUsers with
 * a copy of the collection it is given, unless it is given the current list itself.
 */
package com.jp.protection.priv.pro.lserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.management.remote.JMXAuthenticator;
import javax.security.auth.Subject;

/**
 * Logs JMX users in against a users file: for each user name the keys
 * name.password, name.role and name.passwordChangeDate (milliseconds, empty if never changed).
 */
public class LicensingServerAuthenticator implements JMXAuthenticator
{
    protected File fUsersFile;
    /**
     * Kept in days and returned by getPasswordValidityPeriod; authenticate does not read it.
     */
    protected int fPasswordValidityPeriod;
    protected List fUsers = new ArrayList();

    public LicensingServerAuthenticator(File aUsersFile, int aPasswordValidityPeriod) throws IOException
    {
        fUsersFile = aUsersFile;
        fPasswordValidityPeriod = aPasswordValidityPeriod;
        // A missing file leaves the list empty, so every login fails until updateUsers writes the
        // file.
        if (fUsersFile.exists()) {
            Properties p = new Properties();
            InputStream in = new FileInputStream(fUsersFile);
            try {
                p.load(in);
            } finally {
                in.close();
            }
            // Each account is found through its ".password" key, so role and change-date keys with
            // no matching password key are ignored. For example, key "ann.password" gives the name
            // "ann", and then "ann.role" and "ann.passwordChangeDate" are read.
            for (Iterator it = p.stringPropertyNames().iterator(); it.hasNext();) {
                String key = (String) it.next();
                if (key.endsWith(".password")) {
                    String name = key.substring(0, key.length() - ".password".length());
                    // The role defaults to 3 when the key is absent; a non-numeric role throws
                    // NumberFormatException out of the constructor.
                    LicensingServerAuthenticator$User user = createUser(name, p.getProperty(key),
                        Integer.parseInt(p.getProperty(name + ".role", "3").trim()));
                    String changed = p.getProperty(name + ".passwordChangeDate", "").trim();
                    // A missing or empty value leaves the date null; any other value is read as
                    // milliseconds since the epoch.
                    user.setPasswordChangeDate(changed.length() > 0 ? new Date(Long.parseLong(changed)) : null);
                    fUsers.add(user);
                }
            }
        }
    }

    public Subject authenticate(Object aCredentials)
    {
        // JMX hands the credentials over as an Object; anything but a two-element String array of
        // name and password is refused.
        String[] credentials = aCredentials instanceof String[] ? (String[]) aCredentials : null;
        if (credentials == null || credentials.length != 2) {
            throw new SecurityException("User name and password expected");
        }
        synchronized (this) {
            for (Iterator it = fUsers.iterator(); it.hasNext();) {
                LicensingServerAuthenticator$User user = (LicensingServerAuthenticator$User) it.next();
                // Name and password must both match exactly; the first match in list order wins if
                // names repeat.
                if (user.getName().equals(credentials[0]) && user.getPassword().equals(credentials[1])) {
                    Subject subject = new Subject();
                    // The role travels in the Principal, so later checks can read it from the
                    // returned Subject.
                    subject.getPrincipals().add(new LicensingServerAuthenticator$Principal(user.getName(), user.getRole()));
                    return subject;
                }
            }
        }
        throw new SecurityException("Wrong user name or password");
    }

    /**
     * Returns the live list, not a copy, so a caller's changes to it affect logins.
     */
    public synchronized Collection getUsers()
    {
        return fUsers;
    }

    /**
     * The constructor calls this for each account it reads, so overriding it changes the type of
     * every loaded account.
     */
    public LicensingServerAuthenticator$User createUser(String aName, String aPassword, int aRole)
    {
        return new LicensingServerAuthenticator$User(aName, aPassword, aRole);
    }

    /**
     * Replaces the users and saves them to the users file.
     */
    public synchronized void updateUsers(Collection aUsers)
    {
        // The whole file is rebuilt from aUsers, so any account not in aUsers is dropped from the
        // file.
        Properties p = new Properties();
        for (Iterator it = aUsers.iterator(); it.hasNext();) {
            LicensingServerAuthenticator$User user = (LicensingServerAuthenticator$User) it.next();
            p.setProperty(user.getName() + ".password", user.getPassword());
            p.setProperty(user.getName() + ".role", String.valueOf(user.getRole()));
            p.setProperty(user.getName() + ".passwordChangeDate",
                user.getPasswordChangeDate() != null ? String.valueOf(user.getPasswordChangeDate().getTime()) : "");
        }
        try {
            OutputStream out = new FileOutputStream(fUsersFile);
            try {
                // store overwrites the file. A write failure is rethrown as IllegalStateException
                // before the swap below, so fUsers stays as it was.
                p.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // When the current list is passed back, no copy is made; otherwise the copy keeps later
        // changes to the caller's collection away from logins.
        if (aUsers != fUsers) {
            fUsers = new ArrayList(aUsers);
        }
    }

    /**
     * @return days a password stays valid, 0 for ever
     */
    public int getPasswordValidityPeriod()
    {
        return fPasswordValidityPeriod;
    }
}
