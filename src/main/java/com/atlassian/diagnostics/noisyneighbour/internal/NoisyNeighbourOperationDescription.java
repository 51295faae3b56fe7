package com.atlassian.diagnostics.noisyneighbour.internal;

/**
 * An operation's key and localized description, as the admin resource and page show it.
 */
public class NoisyNeighbourOperationDescription {
    private final String key;
    private final String description;

    /**
     * Both values are stored as given; neither is checked, so an operation's key and text pass
     * through unchanged.
     */
    public NoisyNeighbourOperationDescription(final String key, final String description) {
        this.key = key;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }
}
