package com.atlassian.diagnostics.noisyneighbour.api;

import java.util.Set;

/**
 * The operations that can be started; other code may register its own.
 */
public interface NoisyNeighbourOperationRegister {
    void registerOperation(NoisyNeighbourOperation operation);

    void unregisterOperation(NoisyNeighbourOperation operation);

    Set<NoisyNeighbourOperation> getRegisteredOperations();
}
