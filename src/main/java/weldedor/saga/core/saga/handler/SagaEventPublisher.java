/*
 * Publishes a saga step. It marks the saga STARTED, then stores the message in the outbox with the
 * saga id, so the relay waits for a reply that later ends the saga.
 */
package weldedor.saga.core.saga.handler;

import weldedor.saga.core.message.Message;
import weldedor.saga.core.outbox.TransactionalMessagingManager;
import weldedor.saga.core.saga.SagaHandler;
import weldedor.saga.core.saga.repository.SagaRepository;

public class SagaEventPublisher {

    private final SagaRepository sagaRepository;

    private final SagaHandler sagaHandler;

    private final TransactionalMessagingManager transactionalMessagingManager;

    public SagaEventPublisher(SagaRepository sagaRepository, SagaHandler sagaHandler, TransactionalMessagingManager transactionalMessagingManager) {
        this.sagaRepository = sagaRepository;
        this.sagaHandler = sagaHandler;
        this.transactionalMessagingManager = transactionalMessagingManager;
    }

    public void publish(String sagaId, String topic, String payload) {
        // Runs first, so a lock rejection throws before any message is stored.
        sagaHandler.start(sagaRepository, sagaId);
        transactionalMessagingManager.send(new Message(topic, payload, sagaId));
    }
}
