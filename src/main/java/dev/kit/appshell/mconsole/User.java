/*
 * Serializable management console account whose name and role are fixed at construction, while the
 * password can be replaced later. The password is kept and returned exactly as given, and is null
 * when the two-argument constructor is used.
 */
package dev.kit.appshell.mconsole;

import java.io.Serializable;

/**
 * Management console user; role 1 is an administrator, 2 a manager, 3 a user.
 */
public class User implements Serializable {

    public static final long serialVersionUID = 1L;

    protected String fName;
    protected String fPassword;
    protected int fRole;

    public User(String aName, int aRole) {

        this(aName, null, aRole);

    }

    public User(String aName, String aPassword, int aRole) {

        fName = aName;
        fPassword = aPassword;
        fRole = aRole;

    }

    public String getName() {

        return fName;

    }

    public int getRole() {

        return fRole;

    }

    public String getPasword() {

        return fPassword;

    }

    public void setPasword(String aPassword) {

        fPassword = aPassword;

    }

}
