/*
 * Stores saga status rows over JDBC.
 */
package weldedor.saga.core.saga.repository;

import javax.sql.DataSource;

import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcTemplateSagaRepository implements SagaRepository {

    private final JdbcTemplate jdbcTemplate;

    public JdbcTemplateSagaRepository(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    @Override
    public void save(String sagaId, String status) {
        // Works as an upsert: it tries an update first and inserts only when no row matched, so a
        // first save creates the row and later saves change its status.
        if (jdbcTemplate.update("UPDATE saga SET status = ? WHERE id = ?", status, sagaId) == 0) {
            jdbcTemplate.update("INSERT INTO saga (id, status) VALUES (?, ?)", sagaId, status);
        }
    }

    @Override
    public String findStatus(String sagaId) {
        // singleResult returns null when there is no row, which the semantic lock treats as not
        // locked; more than one row raises an exception.
        return DataAccessUtils.singleResult(jdbcTemplate.queryForList("SELECT status FROM saga WHERE id = ?", String.class, sagaId));
    }
}
