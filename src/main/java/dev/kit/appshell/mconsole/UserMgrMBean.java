/*
 * Management operations for console users: reading and replacing the user set, and changing the
 * current user's password.
 */
package dev.kit.appshell.mconsole;

import java.util.Collection;

public interface UserMgrMBean {

    public User getCurrentUser();

    public Collection getUsers();

    public void updateUsers(Collection aUsers);

    public boolean isCurrentUserNeedsChangePassword();

    public void changeCurrentUserPassword(String aNewPassword);

}
