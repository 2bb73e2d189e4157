package com.atlassian.diagnostics.noisyneighbour.operations.database.leak;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConnectionLeakOperation implements NoisyNeighbourOperation {
    private static final Logger logger = LoggerFactory.getLogger(ConnectionLeakOperation.class);

    private final I18nResolver i18nResolver;

    protected ConnectionLeakOperation(final I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String getLocalizedDescription() {
        return i18nResolver.getText("noisyneighbour.operation.description." + getKey());
    }

    /**
     * Blocks the caller for 16 minutes; an interrupt is logged, not rethrown, and ends the wait
     * early with the thread's interrupt status restored.
     */
    protected void sleep() {
        try {
            TimeUnit.MINUTES.sleep(16);
        } catch (InterruptedException e) {
            logger.error("Sleep interrupted", e);
            Thread.currentThread().interrupt();
        }
    }
}
