package weldedor.saga.core.message.listener.detector;

/**
 * Callers skip handling when this returns true.
 */
public interface DuplicateMessageDetector {

    // records the id and says whether it was recorded before
    boolean isDuplicate(String messageId);
}
