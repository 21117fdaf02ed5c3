/*
 * Records received message ids in the received_message table over JDBC.
 */
package weldedor.saga.core.message.listener.repository;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class DefaultMessageRepository implements MessageRepository {

    private final JdbcTemplate jdbcTemplate;

    public DefaultMessageRepository(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    @Override
    public void save(String messageId) {
        // A repeated id fails only if id is a unique key in the table; the duplicate detector
        // depends on that failure.
        jdbcTemplate.update("INSERT INTO received_message (id) VALUES (?)", messageId);
    }
}
