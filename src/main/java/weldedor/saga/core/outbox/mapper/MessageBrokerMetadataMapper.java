/*
 * Maps messages to and from broker metadata of type T, under shared keys for the message id and
 * saga id.
 */
package weldedor.saga.core.outbox.mapper;

import weldedor.saga.core.message.Message;

import java.util.Map;

public interface MessageBrokerMetadataMapper<T> {

    /**
     * Header key used for duplicate detection on both the listener and reply paths.
     */
    String MESSAGE_ID = "message_id";

    String SAGA_ID = "saga_id";

    T toMetadata(Message message);

    Map<String, String> fromMetadata(T metadata);
}
