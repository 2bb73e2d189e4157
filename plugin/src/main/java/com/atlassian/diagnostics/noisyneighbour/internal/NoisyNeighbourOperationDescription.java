/*
 * Pairs an operation's key with its localized description as an immutable value. The service
 * builds one per registered operation, and the admin API returns the list as JSON.
 */
package com.atlassian.diagnostics.noisyneighbour.internal;

public class NoisyNeighbourOperationDescription {
    private final String key;
    private final String description;

    public NoisyNeighbourOperationDescription(String key, String description) {
        this.key = key;
        this.description = description;
    }

    /**
     * For JSON readers.
     */
    private NoisyNeighbourOperationDescription() {
        this(null, null);
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }
}
