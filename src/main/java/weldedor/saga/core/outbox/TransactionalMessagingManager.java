/*
 * Implements the outbox. send stores the message in the outbox table and publishes it as an
 * application event. relay sends it to the broker and marks the row sent. relayUnsent re-sends any
 * rows left unsent, and OutboxPollingWorker calls it.
 */
package weldedor.saga.core.outbox;

import weldedor.saga.core.message.Message;
import weldedor.saga.core.outbox.relay.MessageRelay;
import weldedor.saga.core.outbox.repository.OutboxRepository;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.transaction.event.TransactionalEventListener;

public class TransactionalMessagingManager {

    private final OutboxRepository outboxRepository;

    private final MessageRelay messageRelay;

    private final ApplicationEventPublisher applicationEventPublisher;

    public TransactionalMessagingManager(OutboxRepository outboxRepository, MessageRelay messageRelay, ApplicationEventPublisher applicationEventPublisher) {
        this.outboxRepository = outboxRepository;
        this.messageRelay = messageRelay;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    public void send(Message message) {
        // The row is written in the caller's transaction, if there is one, so it is rolled back
        // with the business change.
        outboxRepository.save(message);
        // Publishing the event is what makes relay run, and the listener waits for the commit.
        applicationEventPublisher.publishEvent(message);
    }

    /**
     * Runs after the surrounding transaction commits, which is the default listener phase.
     * fallbackExecution makes it run at once when no transaction is active.
     */
    @TransactionalEventListener(fallbackExecution = true)
    public void relay(Message message) {
        messageRelay.relay(message);
        // Marked only after relay returns; if relay throws, the row stays unsent for the poller.
        outboxRepository.markSent(message.id());
    }

    public void relayUnsent() {
        // Calls relay directly rather than through an event, so the rows are sent at once.
        outboxRepository.findUnsent().forEach(this::relay);
    }
}
