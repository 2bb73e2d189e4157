// Stand-in for the host's SAL API: only the members the plug-in calls.
package com.atlassian.sal.api.user;

public interface UserManager {
    String getRemoteUsername();

    boolean isSystemAdmin(String username);
}
