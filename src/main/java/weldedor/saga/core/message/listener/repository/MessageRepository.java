/*
 * Stores a received message id.
 */
package weldedor.saga.core.message.listener.repository;

public interface MessageRepository {

    void save(String messageId);
}
