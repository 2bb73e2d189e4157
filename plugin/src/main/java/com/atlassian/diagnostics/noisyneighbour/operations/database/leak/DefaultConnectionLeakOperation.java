/*
 * Takes one connection from the host's read-only executor and keeps it by sleeping inside the
 * transaction callback, so the pool has one connection fewer while this runs.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.database.leak;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

/**
 * Takes a connection and holds it for 16 minutes, or until its thread is interrupted.
 */
public class DefaultConnectionLeakOperation extends ConnectionLeakOperation {
    private final TransactionalExecutorFactory executorFactory;

    public DefaultConnectionLeakOperation(TransactionalExecutorFactory executorFactory, I18nResolver i18nResolver) {
        super(i18nResolver);
        this.executorFactory = executorFactory;
    }

    @Override
    public String getKey() {
        return "CONNECTION_LEAK";
    }

    @Override
    public void execute() {
        executorFactory.createReadOnly().newTransaction().execute(connection -> {
            sleep();
            return null;
        });
    }

    /**
     * The body is empty, so stopping relies on the service's cancel(true) interrupting the thread
     * that is inside execute.
     */
    @Override
    public void terminate() {
    }
}
