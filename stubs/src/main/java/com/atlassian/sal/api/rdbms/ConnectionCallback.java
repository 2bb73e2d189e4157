// Stand-in for the host's SAL API: only the members the plug-in calls.
package com.atlassian.sal.api.rdbms;

import java.sql.Connection;

public interface ConnectionCallback<A> {
    A execute(Connection connection);
}
