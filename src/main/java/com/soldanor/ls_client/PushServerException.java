/*
 * Checked exception carrying an integer error code from the constants below. Its message is the
 * default text for that code, with any extra text appended after a colon. The code stays available
 * through getErrorCode.
 */
package com.soldanor.ls_client;

/**
 * Exception class used to report problems from the push server.
 */
public class PushServerException extends Exception {

    // Error codes
    public final static int TABLE_ERROR       = 0x01;
    public final static int ITEMS_ERROR       = 0x02;
    public final static int FIELDS_ERROR      = 0x03;
    public final static int UNEXPECTED_END    = 0x04;
    public final static int SYNTAX_ERROR      = 0x05;
    public final static int NO_ANSWER         = 0x06;
    public final static int PROTOCOL_ERROR    = 0x07;
    public final static int SYNC_ERROR        = 0x08;
    public final static int SERVER_REFUSAL    = 0x09;
    public final static int SERVER_TIMEOUT    = 0x0A;
    public final static int RECONNECTION_TIMEOUT = 0x0B;
    public final static int UNEXPECTED_ERROR  = 0x0C;
    public final static int MESSAGE_ERROR     = 0x0D;
    public final static int MAXFREQ_ERROR     = 0x0E;

    /**
     * Indexed directly by error code, so entry N must describe code N; index 0 serves as fallback
     * for unknown codes.
     */
    private static final String[] defaultMsgs = {
        "Unspecified error",
        "Wrong table number",
        "Wrong item number",
        "Wrong number of fields",
        "Answer was interrupted",
        "Incorrect answer",
        "No answer",
        "Unexpected answer",
        "Session not found",
        "Server refusal",
        "No data from server",
        "No more answer from server",
        "Unexpected error",
        "Wrong message sequence or progressive number",
        "Maximum frequency cannot be set"
    };
    /**
     * Error code.
     */
    private int errorCode;

    /**
     * Constructor
     */
    public PushServerException(int errorCode, String extraMsg) {
        super(getMsg(errorCode, extraMsg));
        this.errorCode= errorCode;
    }

    /**
     * Constructor
     */
    public PushServerException(int errorCode) {
        super(getMsg(errorCode, null));
        this.errorCode= errorCode;
    }

    /**
     * Constructor
     */
    public PushServerException(int errorCode, Throwable e) {
        // The cause's message becomes the extra text and the cause is kept for chaining.
        super(getMsg(errorCode, e.getMessage()), e);
        this.errorCode= errorCode;
    }

    /**
     * Returns the error code.
     */
    public int getErrorCode() {
        return errorCode;
    }
    
    /**
     * Returns a descriptive message for the error code.
     */
    private static String getMsg(int errorCode, String extraMsg) {
        // Codes outside 1 to length-1 keep the fallback; for example, code 0x0B with extra "x"
        // gives "No more answer from server: x", while code 0 or 20 gives "Unspecified error".
        String result= defaultMsgs[0];
        if (errorCode > 0 && errorCode < defaultMsgs.length)
            result= defaultMsgs[errorCode];
        if (extraMsg != null)
            result+= ": " + extraMsg;
        return result;
    }
}
