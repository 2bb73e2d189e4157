package com.atlassian.diagnostics.noisyneighbour.api;

/**
 * A load an administrator can start and stop on purpose.
 */
public interface NoisyNeighbourOperation {
    String getKey();

    String getLocalizedDescription();

    void execute();

    void terminate();
}
