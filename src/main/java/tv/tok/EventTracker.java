package tv.tok;

/**
 * A host-side event tracker that TokTv can hold (TokTv.getEventTracker).
 */
public interface EventTracker {
}
