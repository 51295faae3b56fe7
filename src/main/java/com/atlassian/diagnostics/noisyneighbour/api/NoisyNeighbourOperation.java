package com.atlassian.diagnostics.noisyneighbour.api;

/**
 * One kind of load that the plug-in can put on the host, started and stopped by an administrator.
 */
public interface NoisyNeighbourOperation {

    /**
     * The operation's unique key, also the suffix of its i18n description key.
     */
    String getKey();

    /**
     * Text shown beside the key when operations are listed; the service asks for it on every
     * listing and keeps no copy.
     */
    String getLocalizedDescription();

    /**
     * Puts the load on the host. Runs on a thread of its own, which is interrupted when the
     * operation is stopped.
     */
    void execute() throws Exception;

    /**
     * Releases what the operation holds beyond its own thread when it is stopped.
     */
    default void terminate() {
    }
}
