package weldedor.saga.core.outbox.relay;

import weldedor.saga.core.message.Message;

/**
 * Sends one message to the broker.
 */
public interface MessageRelay {

    void relay(Message message);
}
