/*
 * Occupies one executor thread and touches nothing else. Its description comes from the resource
 * key noisyneighbour.operation.description.NOOP.
 */
package com.atlassian.diagnostics.noisyneighbour.operations.noop;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.sal.api.message.I18nResolver;

/**
 * Holds its thread and does nothing else until interrupted.
 */
public class NoopOperation implements NoisyNeighbourOperation {
    private final I18nResolver i18nResolver;

    public NoopOperation(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public String getKey() {
        return "NOOP";
    }

    @Override
    public String getLocalizedDescription() {
        return i18nResolver.getText("noisyneighbour.operation.description." + getKey());
    }

    @Override
    public void execute() {
        try {
            // Long.MAX_VALUE milliseconds never elapses in practice, so only an interrupt, such as
            // the service's cancel(true), ends this call.
            Thread.sleep(Long.MAX_VALUE);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared, so the pool thread still sees
            // it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void terminate() {
    }
}
