package jp.minodex.guide.log;

/**
 * One error record that Logger sends: where it happened, what happened and the failed answer or exception message.
 */
public class LogData {
    /** The function where the error happened (AppUtil.getTag()). */
    public String prettyFunction;

    /** What happened. */
    public String message;

    /** The exception message or the failed answer. */
    public String response;
}
