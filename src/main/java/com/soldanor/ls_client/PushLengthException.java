package com.soldanor.ls_client;

/**
 * Exception class used to report the cause to close a streaming connection.
 * The cause is just a time exceeding.
 */
class PushLengthException extends Exception {

    private long holdingMillis;

    /**
     * Constructor
     */
    PushLengthException(long holdingMillis) {
        super("Connection consumed");
        // The message is fixed. Only the holding time, in milliseconds, varies between instances.
        this.holdingMillis= holdingMillis;
    }

    /**
     * Returns the holding time for the connection to be closed.
     */
    public long getHoldingMillis() {
        return holdingMillis;
    }
}
