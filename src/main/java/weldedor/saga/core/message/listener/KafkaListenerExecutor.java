/*
 * Starts one Kafka listener container for all topics registered through MessageListener and routes
 * every record to the MessageHandler along with its headers as strings. As a SmartLifecycle bean
 * it starts after singletons, and so after the post-processor has registered the annotated
 * methods. If no topics are registered, no container is created.
 */
package weldedor.saga.core.message.listener;

import weldedor.saga.core.annotation.MessageListenerEndpointRegistrar;
import weldedor.saga.core.message.listener.handler.MessageHandler;
import weldedor.saga.core.outbox.mapper.KafkaMetadataMapper;

import org.springframework.context.SmartLifecycle;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.listener.RecordInterceptor;

public class KafkaListenerExecutor implements SmartLifecycle {

    private final ConsumerFactory<String, Object> consumerFactory;

    private final MessageHandler messageHandler;

    private final MessageListenerEndpointRegistrar endpointRegistrar;

    private final KafkaMetadataMapper metadataMapper;

    /**
     * Optional; it must be set before start, because it is passed to the container only there.
     */
    private RecordInterceptor<String, Object> recordInterceptor;

    /**
     * Created in start; it stays null when no topics were registered.
     */
    private ConcurrentMessageListenerContainer<String, Object> container;

    public KafkaListenerExecutor(ConsumerFactory<String, Object> consumerFactory, MessageHandler messageHandler, MessageListenerEndpointRegistrar endpointRegistrar, KafkaMetadataMapper metadataMapper) {
        this.consumerFactory = consumerFactory;
        this.messageHandler = messageHandler;
        this.endpointRegistrar = endpointRegistrar;
        this.metadataMapper = metadataMapper;
    }

    public void setRecordInterceptor(RecordInterceptor<String, Object> recordInterceptor) {
        this.recordInterceptor = recordInterceptor;
    }

    @Override
    public void start() {
        // With no annotated listeners there is nothing to subscribe to, so no container is built.
        if (endpointRegistrar.getTopics().isEmpty()) {
            return;
        }
        // The topic set is copied at start, so endpoints registered later are not subscribed.
        container = new ConcurrentMessageListenerContainer<>(consumerFactory,
                new ContainerProperties(endpointRegistrar.getTopics().toArray(String[]::new)));
        // Each record's headers are turned into a string map so the handler can read message_id,
        // reply topic and correlation id.
        container.setupMessageListener((MessageListener<String, Object>) record ->
                messageHandler.handle(record.topic(), record.value(), metadataMapper.fromMetadata(record.headers())));
        container.setRecordInterceptor(recordInterceptor);
        container.start();
    }

    @Override
    public void stop() {
        container.stop();
    }

    @Override
    public boolean isRunning() {
        // Reports false when start found no topics, because no container exists then.
        return container != null && container.isRunning();
    }
}
