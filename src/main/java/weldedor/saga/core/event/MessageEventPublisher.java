/*
 * Publishes a message that is not tied to a saga. It records which correlation id the new message
 * belongs to, then hands the message to the transactional outbox.
 */
package weldedor.saga.core.event;

import weldedor.saga.core.message.Message;
import weldedor.saga.core.outbox.TransactionalMessagingManager;
import weldedor.saga.core.saga.repository.CorrelationRepository;

public class MessageEventPublisher {

    private final TransactionalMessagingManager transactionalMessagingManager;

    private final CorrelationRepository correlationRepository;

    public MessageEventPublisher(TransactionalMessagingManager transactionalMessagingManager, CorrelationRepository correlationRepository) {
        this.transactionalMessagingManager = transactionalMessagingManager;
        this.correlationRepository = correlationRepository;
    }

    public void publish(String correlationId, String topic, String payload) {
        // A null saga id means the relay sends with the plain template and waits for no reply.
        Message message = new Message(topic, payload, null);
        // The mapping is keyed by the freshly generated message id, so it has to be saved after
        // the Message is built and before sending.
        correlationRepository.save(correlationId, message.id());
        transactionalMessagingManager.send(message);
    }
}
