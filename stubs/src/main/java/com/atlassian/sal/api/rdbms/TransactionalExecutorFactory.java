// Stand-in for the host's SAL API: only the members the plug-in calls.
package com.atlassian.sal.api.rdbms;

public interface TransactionalExecutorFactory {
    TransactionalExecutor createReadOnly();
}
