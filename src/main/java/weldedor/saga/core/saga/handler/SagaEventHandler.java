/*
 * Entry point for saga events that forwards to SagaEventPublisher.
 */
package weldedor.saga.core.saga.handler;

public class SagaEventHandler {

    private final SagaEventPublisher sagaEventPublisher;

    public SagaEventHandler(SagaEventPublisher sagaEventPublisher) {
        this.sagaEventPublisher = sagaEventPublisher;
    }

    public void handle(String sagaId, String topic, String payload) {
        sagaEventPublisher.publish(sagaId, topic, payload);
    }
}
