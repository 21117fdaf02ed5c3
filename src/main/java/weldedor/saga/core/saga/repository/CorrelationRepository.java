/*
 * Stores which correlation id a message id belongs to.
 */
package weldedor.saga.core.saga.repository;

public interface CorrelationRepository {

    void save(String correlationId, String messageId);
}
