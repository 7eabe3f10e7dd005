package com.soldanor.ls_client;

import java.util.regex.Pattern;

/**
 * <b>Public interface.</b> Represents the message to be sent, with some related parameters.
 */ 
public class MessageInfo {

    // Allowed characters for sequence names
    private static final Pattern ext_alpha_numeric = Pattern.compile("^[a-zA-Z0-9_]*$");

    private static final String noMessage = "Message cannot be null";

    private static final String wrongSeqName = "Sequence name can only contain alphanumeric characters and/or underscores" +
            " and can't be null nor an empry string";

    /**
     * Sequence for unordered messages. Can be passed to the following
     * MessageInfo constructor to have no ordering constraints apply: 
     * {@link #MessageInfo(String,String,int) constructor}.
     */
    public static final String UNORDERED_MESSAGES = "UNORDERED_MESSAGES";

    private String sequence = null;

    private String message = null;

    /**
     * See {@link #MessageInfo(String message, String sequence, int delayTimeout) constructor}.
     */
    private int delayTimeout = -1;

    /**
     * Constructor for a message to be sent with no timeout for its
     * progressive in the sequence.
     * @param message the message body; can't be null
     * @param sequence the sequence used for the message; can contain alphanumeric characters
     * and '_' only.
     */
    public MessageInfo(String message, String sequence) {
        // -1 selects no timeout.
        this(message,sequence,-1);
    }

    /**
     * Full constructor. Permits specifying the sequence and timeout for the specific rules
     * to apply in the processing of the message.
     * The sequence name can only contain alphanumeric characters and/or underscores
     * and can't be null nor an empry string.
     * @param message the message body; can't be null
     * @param sequence the sequence used for the message; must be a valid sequence name.
     * @param delayTimeout the timeout used in enqueueing of the message; the timeout is the
     * maximum time the message can be deferred due to possible gaps in the sequence for the
     * progressive number associated with the message. The timeout is expressed in milliseconds;
     * -1 means no timeout.
     * @throws IllegalArgumentException if the message is null or the sequence name is invalid
     */
    public MessageInfo(String message, String sequence, int delayTimeout) {
        // The sequence is checked before the message, so when both are invalid the sequence error
        // is the one reported.
        validateSequence(sequence);
        if (message == null) {
            throw new IllegalArgumentException(noMessage);
        }
        this.message= message;
        this.sequence = sequence;
        // The delay timeout is stored as given; no range check is made, and -1 is the documented
        // "no timeout" value.
        this.delayTimeout = delayTimeout;
    }

    /**
     * A valid name is non-null, non-empty and only letters, digits and '_'. The pattern alone
     * would accept "", so the explicit empty check is what rejects it. "ORDER_1" passes; "a-b" and
     * " " fail.
     */
    private static void validateSequence(String sequence) {
        if (sequence == null || sequence.equals("")) {
            throw new IllegalArgumentException(wrongSeqName);
        }
        if (!ext_alpha_numeric.matcher(sequence).matches()) {
            throw new IllegalArgumentException(wrongSeqName);
        }
    }

    /**
     * Returns a String representation of this object.
     * Namely, it's made of three pieces: sequence, timeout and message.
     */
    @Override
    public String toString() {
        // For example, sequence "S1", timeout -1 and message "hi" give "S1/-1/hi". The message may
        // itself contain '/'.
        return sequence + "/" + delayTimeout + "/" + message;
    }

    /**
     * Getter method for the delayTimeout parameter. See constructor.
     * @return the int value
     */
    public int getDelayTimeout() {
        return delayTimeout;
    }

    /**
     * Getter method for the sequence parameter. See constructor.
     * @return the String value
     */
    public String getSequence() {
        return sequence;
    }

    /**
     * Getter method for the message body.
     * @return the String value
     */
    public String getMessage() {
        return message;
    }
}
