/*
 * Processes one incoming message, given its topic, payload and headers as strings.
 */
package weldedor.saga.core.message.listener.handler;

import java.util.Map;

public interface MessageHandler {

    void handle(String topic, Object payload, Map<String, String> metadata);
}
