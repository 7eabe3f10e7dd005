package tv.tok;

/**
 * A host-side event tracker that TokTv can hold (TokTv.getIdentityProvider).
 */
public interface EventTracker {
}
