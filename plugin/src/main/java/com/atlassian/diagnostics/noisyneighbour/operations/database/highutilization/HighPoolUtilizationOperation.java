package com.atlassian.diagnostics.noisyneighbour.operations.database.highutilization;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HighPoolUtilizationOperation implements NoisyNeighbourOperation {
    private static final Logger logger = LoggerFactory.getLogger(HighPoolUtilizationOperation.class);

    private static final int MAX_CONNECTIONS = 200;
    private final I18nResolver i18nResolver;
    /**
     * One thread per queued task, so all 200 connection requests run at once instead of waiting on
     * each other.
     */
    private volatile ExecutorService threadPool = Executors.newFixedThreadPool(MAX_CONNECTIONS);

    protected HighPoolUtilizationOperation(final I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String getLocalizedDescription() {
        return i18nResolver.getText("noisyneighbour.operation.description." + getKey());
    }

    @Override
    public void execute() {
        // queue a large amount of connections to be requested
        for (int count = 0; count < MAX_CONNECTIONS; count++) {
            threadPool.submit(this::getNewConnectionAndHoldOntoIt);
        }
    }

    @Override
    public void terminate() {
        // Interrupts the holding tasks, ending their sleep early; a new pool lets a later execute()
        // hold its connections again.
        threadPool.shutdownNow();
        threadPool = Executors.newFixedThreadPool(MAX_CONNECTIONS);
    }

    protected abstract void getNewConnectionAndHoldOntoIt();

    /**
     * Holds for 16 minutes unless interrupted; an interrupt is logged and the method returns with the
     * thread's interrupt status restored.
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
