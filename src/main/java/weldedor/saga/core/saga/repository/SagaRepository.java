/*
 * Saves a saga's status string and looks it up by saga id.
 */
package weldedor.saga.core.saga.repository;

public interface SagaRepository {

    void save(String sagaId, String status);

    String findStatus(String sagaId);
}
