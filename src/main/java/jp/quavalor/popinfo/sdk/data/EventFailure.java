package jp.quavalor.popinfo.sdk.data;

/**
 * An event that the tracking server did not take, and whether it should be sent again.
 */
public final class EventFailure {
    /**
     * Boxed, so it can be null; unboxing a null throws.
     */
    public Integer id;
    public boolean retry;
    public String errorCode;
}
