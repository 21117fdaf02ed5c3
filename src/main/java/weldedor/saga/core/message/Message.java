/*
 * Immutable message carrying an id, topic, payload and optional saga id.
 */
package weldedor.saga.core.message;

import java.util.UUID;

public record Message(String id, String topic, String payload, String sagaId) {

    /**
     * Assigns a random UUID as the id; the outbox and the message_id header both use that id.
     */
    public Message(String topic, String payload, String sagaId) {
        this(UUID.randomUUID().toString(), topic, payload, sagaId);
    }
}
