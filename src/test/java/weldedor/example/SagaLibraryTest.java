/*
 * Integration tests run the application on an embedded single-partition Kafka broker with semantic
 * locking, a 5-second reply timeout, a 1-second outbox interval and debug logging for the event
 * package. Listener prints are read from captured output and awaited because delivery is
 * asynchronous, while JdbcTemplate reads the correlation and outbox tables directly.
 */
package weldedor.example;

import weldedor.autoconfigure.saga.kafka.KafkaSagaConfiguration;
import weldedor.autoconfigure.saga.outbox.OutboxConfiguration;
import weldedor.saga.core.event.SimpleEventHandler;
import weldedor.saga.core.message.Message;
import weldedor.saga.core.outbox.TransactionalMessagingManager;
import weldedor.saga.core.saga.SagaHandler;
import weldedor.saga.core.saga.handler.SagaEventHandler;
import weldedor.saga.core.saga.repository.SagaRepository;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.transaction.support.TransactionTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatIllegalStateException;
import static org.awaitility.Awaitility.await;

// a devon.saga.kafka.* system property would reach the context runner too
@SpringBootTest(properties = {"devon.saga.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}", "devon.saga.use-semanticlock=true",
        "devon.saga.kafka.reply-timeout=5s", "devon.saga.outbox.interval=1s", "logging.level.weldedor.saga.core.event=debug"})
@EmbeddedKafka(partitions = 1)
@ExtendWith(OutputCaptureExtension.class)
class SagaLibraryTest {

    @Autowired JdbcTemplate jdbcTemplate;
    @Autowired SimpleEventHandler simpleEventHandler;
    @Autowired SagaEventHandler sagaEventHandler;
    @Autowired SagaRepository sagaRepository;
    @Autowired TransactionalMessagingManager transactionalMessagingManager;
    @Autowired TransactionTemplate transactionTemplate;

    @Test
    void kafkaAndOutboxPartsStayOffWithoutTheirProperties() {
        // No devon.saga properties are set, so both configurations must stay out of the context.
        new ApplicationContextRunner().withUserConfiguration(KafkaSagaConfiguration.class, OutboxConfiguration.class)
                .run(context -> assertThat(context).doesNotHaveBean(KafkaSagaConfiguration.class).doesNotHaveBean(OutboxConfiguration.class));
    }

    @Test
    void plainEventReachesItsListenerUnderItsCorrelationId(CapturedOutput output) {
        simpleEventHandler.handle("correlation-1", "events", "hello");
        // The correlation row holds the outbox row id; sent is read without waiting, so handle is
        // expected to have marked the row before returning.
        String messageId = jdbcTemplate.queryForObject("SELECT message_id FROM correlation WHERE correlation_id = ?", String.class, "correlation-1");
        assertThat(jdbcTemplate.queryForObject("SELECT sent FROM outbox WHERE id = ?", Boolean.class, messageId)).isTrue();
        await().until(() -> output.getOut().contains("Event: hello"));
    }

    @Test
    void listenerGetsEachMessageOnceAndNoneRolledBack(CapturedOutput output) {
        // The same Message relayed twice must print only once.
        Message message = new Message("events", "twice", null);
        transactionalMessagingManager.relay(message);
        transactionalMessagingManager.relay(message);
        // Sent inside a transaction marked rollback-only, this message must never reach the
        // listener.
        transactionTemplate.executeWithoutResult(status -> {
            transactionalMessagingManager.send(new Message("events", "rolled back", null));
            status.setRollbackOnly();
        });
        // On a single partition records stay in order, so once this prints the earlier ones have
        // been consumed.
        simpleEventHandler.handle("correlation-2", "events", "last");
        await().until(() -> output.getOut().contains("Event: last"));
        // The consumed-record line comes from the debug logging set in the test properties.
        assertThat(output.getOut()).containsOnlyOnce("Event: twice").doesNotContain("Event: rolled back").contains("Consumed record from events");
    }

    @Test
    void sagaCompletesOnItsReplyFailsWithoutOneAndLocksAnOpenStep(CapturedOutput output) {
        // The orders listener returns a value that comes back as the reply, so saga-1 can
        // complete.
        sagaEventHandler.handle("saga-1", "orders", "order-1");
        // No listener handles unanswered, so no reply arrives within the 5-second timeout.
        sagaEventHandler.handle("saga-2", "unanswered", "order-2");
        // With semantic locking on, a second event for saga-2 while its step is still open is
        // rejected.
        assertThatIllegalStateException().isThrownBy(() -> sagaEventHandler.handle("saga-2", "unanswered", "order-3"));
        await().until(() -> SagaHandler.COMPLETED.equals(sagaRepository.findStatus("saga-1")));
        assertThat(output.getOut()).contains("Reply: accepted order-1");
        // Awaitility's default limit of 10 seconds leaves room for the 5-second reply timeout to
        // expire.
        await().until(() -> SagaHandler.FAILED.equals(sagaRepository.findStatus("saga-2")));
    }

    @Test
    void workerRelaysRowsLeftUnsent(CapturedOutput output) {
        // Inserted directly with sent false, so only the worker, polling every second, can relay
        // it.
        jdbcTemplate.update("INSERT INTO outbox (id, topic, payload, sent) VALUES (?, ?, ?, ?)", "unsent-1", "events", "polled", false);
        // Awaited until the worker sets sent to true.
        await().until(() -> jdbcTemplate.queryForObject("SELECT sent FROM outbox WHERE id = ?", Boolean.class, "unsent-1"));
        await().until(() -> output.getOut().contains("Event: polled"));
    }
}
