/*
 * Gives the inherited high-utilization load its connections, each taken from the host's read-only
 * transactional executor.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.database.highutilization;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;

public class DefaultHighPoolUtilizationOperation extends HighPoolUtilizationOperation {
    private final TransactionalExecutorFactory executorFactory;

    public DefaultHighPoolUtilizationOperation(TransactionalExecutorFactory executorFactory, I18nResolver i18nResolver) {
        super(i18nResolver);
        this.executorFactory = executorFactory;
    }

    @Override
    public String getKey() {
        return "HIGH_POOL_UTILIZATION";
    }

    @Override
    protected void getNewConnectionAndHoldOntoIt() {
        // The connection stays checked out for as long as the inherited sleep() keeps this
        // callback from returning. Returning null just ends the transaction.
        executorFactory.createReadOnly().newTransaction().execute(connection -> {
            sleep();
            return null;
        });
    }
}
