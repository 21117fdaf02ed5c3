/*
 * Entry point for non-saga events that forwards straight to MessageEventPublisher.
 */
package weldedor.saga.core.event;

public class SimpleEventHandler {

    private final MessageEventPublisher messageEventPublisher;

    public SimpleEventHandler(MessageEventPublisher messageEventPublisher) {
        this.messageEventPublisher = messageEventPublisher;
    }

    public void handle(String correlationId, String topic, String payload) {
        messageEventPublisher.publish(correlationId, topic, payload);
    }
}
