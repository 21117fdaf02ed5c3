/*
 * Stores outbox rows over JDBC with a boolean sent flag.
 */
package weldedor.saga.core.outbox.repository;

import weldedor.saga.core.message.Message;

import java.util.List;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;

public class JdbcTemplateOutboxRepository implements OutboxRepository {

    private final JdbcTemplate jdbcTemplate;

    public JdbcTemplateOutboxRepository(DataSource dataSource) {
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    @Override
    public void save(Message message) {
        // New rows start with sent as false, so they show up in findUnsent until marked.
        jdbcTemplate.update("INSERT INTO outbox (id, topic, payload, saga_id, sent) VALUES (?, ?, ?, ?, ?)",
                message.id(), message.topic(), message.payload(), message.sagaId(), false);
    }

    @Override
    public List<Message> findUnsent() {
        // Columns are read by position in the order id, topic, payload, saga_id to match the
        // record's constructor. No ORDER BY is given, so the row order is up to the database.
        return jdbcTemplate.query("SELECT id, topic, payload, saga_id FROM outbox WHERE sent = ?",
                (rs, row) -> new Message(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)), false);
    }

    @Override
    public void markSent(String id) {
        // Updating an id with no row changes nothing and raises no error.
        jdbcTemplate.update("UPDATE outbox SET sent = ? WHERE id = ?", true, id);
    }
}
