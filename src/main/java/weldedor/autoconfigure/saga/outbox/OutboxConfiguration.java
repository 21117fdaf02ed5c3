/*
 * Wires the saga outbox into Spring. A JDBC repository is built from the DataSource. The
 * TransactionalMessagingManager combines that repository with a MessageRelay from the context and
 * the event publisher. The OutboxPollingWorker drives the manager using the enabled flag and
 * interval from OutboxProperties.
 */
package weldedor.autoconfigure.saga.outbox;

import weldedor.common.condition.ConditionalOnDefaultProperties;
import weldedor.saga.core.outbox.OutboxPollingWorker;
import weldedor.saga.core.outbox.TransactionalMessagingManager;
import weldedor.saga.core.outbox.relay.MessageRelay;
import weldedor.saga.core.outbox.repository.JdbcTemplateOutboxRepository;
import weldedor.saga.core.outbox.repository.OutboxRepository;

import javax.sql.DataSource;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@ConditionalOnDefaultProperties(prefix = "devon.saga.outbox", value = OutboxProperties.class)
@EnableConfigurationProperties(value = {
        OutboxProperties.class
})
public class OutboxConfiguration {

    @Bean
    public TransactionalMessagingManager transactionalMessagingManager(OutboxRepository outboxRepository,
                                                                      MessageRelay messageRelay,
                                                                      ApplicationEventPublisher applicationEventPublisher) {
        return new TransactionalMessagingManager(outboxRepository, messageRelay, applicationEventPublisher);
    }

    @Bean
    public OutboxPollingWorker outboxPollingWorker(TransactionalMessagingManager transactionalMessagingManager,
                                                   OutboxProperties outboxProperties) {
        // The enabled flag and interval are read when the bean is created and passed in as
        // constructor values.
        return new OutboxPollingWorker(transactionalMessagingManager,
                outboxProperties.isEnabled(),
                outboxProperties.getInterval());
    }

    @Bean
    public OutboxRepository outboxRepository(DataSource dataSource) {
        // Outbox records are stored through the application's DataSource.
        return new JdbcTemplateOutboxRepository(dataSource);
    }
}
