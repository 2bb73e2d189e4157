/*
 * Holds the operations that can be started: those passed to the constructor plus any registered
 * later, less any unregistered. The service reads this set on every lookup, so changes take effect
 * at once.
 */
package com.atlassian.diagnostics.noisyneighbour.internal;

import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperation;
import com.atlassian.diagnostics.noisyneighbour.api.NoisyNeighbourOperationRegister;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultNoisyNeighbourOperationRegister implements NoisyNeighbourOperationRegister {
    /**
     * Concurrent, so callers may register while the service streams over it. An operation equal to
     * one already held is kept once.
     */
    private final Set<NoisyNeighbourOperation> operations = ConcurrentHashMap.newKeySet();

    public DefaultNoisyNeighbourOperationRegister(List<NoisyNeighbourOperation> operations) {
        this.operations.addAll(operations);
    }

    @Override
    public void registerOperation(NoisyNeighbourOperation operation) {
        operations.add(operation);
    }

    @Override
    public void unregisterOperation(NoisyNeighbourOperation operation) {
        operations.remove(operation);
    }

    @Override
    public Set<NoisyNeighbourOperation> getRegisteredOperations() {
        // Returns the live set, not a copy, so readers see later changes.
        return operations;
    }
}
