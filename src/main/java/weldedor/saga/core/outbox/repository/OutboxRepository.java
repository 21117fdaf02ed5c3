/*
 * Outbox storage: save a message, list unsent ones, and mark one as sent.
 */
package weldedor.saga.core.outbox.repository;

import weldedor.saga.core.message.Message;

import java.util.List;

public interface OutboxRepository {

    void save(Message message);

    List<Message> findUnsent();

    void markSent(String id);
}
