/*
 * Tracks saga status as STARTED, COMPLETED or FAILED in a SagaRepository. With the semantic lock
 * enabled, it refuses to start a saga whose previous step is still STARTED.
 */
package weldedor.saga.core.saga;

import weldedor.saga.core.saga.repository.SagaRepository;

public class SagaHandler {

    public static final String STARTED = "STARTED";

    public static final String COMPLETED = "COMPLETED";

    public static final String FAILED = "FAILED";

    /**
     * Off by default, so start always overwrites the status.
     */
    private boolean useSemanticLock;

    public void setUseSemanticLock(boolean useSemanticLock) {
        this.useSemanticLock = useSemanticLock;
    }

    public void start(SagaRepository sagaRepository, String sagaId) {
        // With the lock on, a saga whose status is STARTED because an earlier step has not yet
        // been replied to throws. A COMPLETED, FAILED or unknown saga is allowed through.
        if (useSemanticLock && STARTED.equals(sagaRepository.findStatus(sagaId))) {
            throw new IllegalStateException("Saga " + sagaId + " is locked by an open step");
        }
        sagaRepository.save(sagaId, STARTED);
    }

    public void end(SagaRepository sagaRepository, String sagaId, boolean replied) {
        // true means a reply arrived, and false means a timeout or failure.
        sagaRepository.save(sagaId, replied ? COMPLETED : FAILED);
    }
}
