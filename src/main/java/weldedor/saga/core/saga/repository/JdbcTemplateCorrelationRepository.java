/*
 * Writes correlation entries to the correlation table over JDBC.
 */
package weldedor.saga.core.saga.repository;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcTemplateCorrelationRepository implements CorrelationRepository {

    private final JdbcTemplate jdbcTemplate;

    public JdbcTemplateCorrelationRepository(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    @Override
    public void save(String correlationId, String messageId) {
        // Inserted values are passed in the column order message_id, then correlation_id, which is
        // the reverse of the method's parameters.
        jdbcTemplate.update("INSERT INTO correlation (message_id, correlation_id) VALUES (?, ?)", messageId, correlationId);
    }
}
