/*
 * Wires the Kafka transport for sagas on top of the beans from SagaConfiguration and the
 * application's DataSource. Outgoing messages go through a plain KafkaTemplate and through a
 * replying template that reads replies from sagaReplyContainer; the KafkaMessageRelay receives
 * both templates. Incoming messages flow from consumers built by KafkaListenerExecutor, past
 * KafkaConsumerInterceptor, to KafkaMessageHandler. The handler works with the
 * MessageListenerEndpointRegistrar that the listener annotation post-processor is built with. One
 * DuplicateMessageDetector over the SQL-backed MessageRepository is shared by the replying
 * template and the handler. One ConsumerFactory feeds both the reply container and the listener
 * executor.
 */
package weldedor.autoconfigure.saga.kafka;

import weldedor.autoconfigure.saga.SagaConfiguration;
import weldedor.common.condition.ConditionalOnDefaultProperties;
import weldedor.saga.core.annotation.MessageListenerAnnotationBeanPostProcessor;
import weldedor.saga.core.annotation.MessageListenerEndpointRegistrar;
import weldedor.saga.core.annotation.ReceiveEndpointRegistrar;
import weldedor.saga.core.annotation.ReplyMessageListenerAnnotationBeanPostProcessor;
import weldedor.saga.core.event.KafkaConsumerInterceptor;
import weldedor.saga.core.event.MessageEventPublisher;
import weldedor.saga.core.event.SimpleEventHandler;
import weldedor.saga.core.message.kafka.RegisterFutureReplyingKafkaTemplate;
import weldedor.saga.core.message.listener.KafkaListenerExecutor;
import weldedor.saga.core.message.listener.detector.DuplicateMessageDetector;
import weldedor.saga.core.message.listener.detector.SqlTableBasedDuplicateMessageDetector;
import weldedor.saga.core.message.listener.handler.KafkaMessageHandler;
import weldedor.saga.core.message.listener.handler.MessageHandler;
import weldedor.saga.core.message.listener.repository.DefaultMessageRepository;
import weldedor.saga.core.message.listener.repository.MessageRepository;
import weldedor.saga.core.outbox.TransactionalMessagingManager;
import weldedor.saga.core.outbox.mapper.KafkaMetadataMapper;
import weldedor.saga.core.outbox.mapper.MessageBrokerMetadataMapper;
import weldedor.saga.core.outbox.relay.KafkaMessageRelay;
import weldedor.saga.core.saga.SagaHandler;
import weldedor.saga.core.saga.handler.SagaEventHandler;
import weldedor.saga.core.saga.handler.SagaEventPublisher;
import weldedor.saga.core.saga.repository.CorrelationRepository;
import weldedor.saga.core.saga.repository.SagaRepository;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.header.Headers;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.kafka.KafkaAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties;

/**
 * entry point for the bootable auto-configure
 */

@Configuration(proxyBeanMethods = false)
@ConditionalOnDefaultProperties(prefix = "devon.saga.kafka", value = KafkaSagaProperties.class)
@EnableConfigurationProperties({KafkaSagaProperties.class, KafkaSagaConsumerProperties.class, KafkaSagaProducerProperties.class})
@AutoConfigureAfter({DataSourceAutoConfiguration.class, SagaConfiguration.class})
@AutoConfigureBefore(KafkaAutoConfiguration.class)
public class KafkaSagaConfiguration {

    // Resolves to null instead of failing startup when spring.application.name is absent.
    @Value("${spring.application.name:#{null}}")
    private String applicationName;


    // -------------------------------------The following are for the reply receiving---------------------------/

    @Primary
    @Bean(name = "registerFutureReplyingKafkaTemplate")
    public RegisterFutureReplyingKafkaTemplate<String, Object, Object> registerFutureReplyingKafkaTemplate(ProducerFactory<String, Object> producerFactory,
                                                                                                           ConcurrentMessageListenerContainer<String, Object> sagaReplyContainer,
                                                                                                           DuplicateMessageDetector duplicateMessageDetector,
                                                                                                           SagaRepository sagaRepository,
                                                                                                           SagaHandler sagaHandler,
                                                                                                           KafkaMetadataMapper kafkaMetadataMapper,
                                                                                                           ReceiveEndpointRegistrar receiveEndpointRegistrar) {
        RegisterFutureReplyingKafkaTemplate<String, Object, Object> replyingKafkaTemplate = new RegisterFutureReplyingKafkaTemplate<>(producerFactory, sagaReplyContainer, duplicateMessageDetector, sagaRepository, sagaHandler, kafkaMetadataMapper);
        // The registrar is set through a setter after construction; it is the same singleton that
        // receiveAnnotationBeanPostProcessor is constructed with, so both hold one shared
        // instance.
        replyingKafkaTemplate.setReceiveEndpointRegistrar(receiveEndpointRegistrar);
        // Copies the container's flag, so the template is marked for auto-start exactly when the
        // container is, which happens only when reply topics are configured.
        replyingKafkaTemplate.setAutoStartup(sagaReplyContainer.isAutoStartup());
        return replyingKafkaTemplate;
    }


    /**
     * The reply container is always created. Without configured reply topics it listens on a
     * placeholder topic and does not start automatically.
     */
    @Bean(name = "sagaReplyContainer")
    public ConcurrentMessageListenerContainer<String, Object> sagaReplyContainer(ConsumerFactory<String, Object> consumerFactory, KafkaSagaProperties kafkaSagaProperties, KafkaSagaConsumerProperties consumerProperties) {
        ConcurrentMessageListenerContainer<String, Object> container = null;
        // An unset reply-topics property yields null, which the next check treats the same as an
        // empty array.
        String[] replyTopics = consumerProperties.getReplyTopics();
        if (replyTopics != null && replyTopics.length != 0) {
            // Example: reply topics ["order-reply", "payment-reply"] give one container subscribed
            // to both, started with the context.
            ContainerProperties containerProps = new ContainerProperties(replyTopics);
            container = new ConcurrentMessageListenerContainer<>(consumerFactory, containerProps);
            container.setAutoStartup(true);
        } else {
            // ContainerProperties needs at least one topic, so a fixed placeholder is used; with
            // auto-start off, the container consumes nothing unless it is started explicitly.
            replyTopics = new String[]{"notsupported"};
            ContainerProperties containerProps = new ContainerProperties(replyTopics);
            container = new ConcurrentMessageListenerContainer<>(consumerFactory, containerProps);
            container.setAutoStartup(false);
        }
        return container;
    }

    // The qualifier lets injection points that ask for @Qualifier("kafkaTemplate") select this
    // bean; it uses the same ProducerFactory as the replying template.
    @Bean
    @Qualifier("kafkaTemplate")
    public KafkaTemplate<String, Object> kafkaTemplate(ProducerFactory<String, Object> producerFactory) {
        return new KafkaTemplate<>(producerFactory);
    }

    // Registered only when the context has no other ProducerFactory; the class is ordered before
    // KafkaAutoConfiguration, so this factory is evaluated ahead of Spring Boot's default one.
    @ConditionalOnMissingBean(ProducerFactory.class)
    @Bean
    public ProducerFactory<String, Object> producerFactory(KafkaSagaProperties kafkaSagaProperties,
                                                           KafkaSagaProducerProperties producerProperties) {
        // Only the bootstrap servers and the key and value serializers are set; every other
        // producer setting is left at the Kafka client default.
        Map<String, Object> props = new HashMap<>();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaSagaProperties.getBootstrapServers());
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, producerProperties.getKeySerializer());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, producerProperties.getValueSerializer());
        return new DefaultKafkaProducerFactory<>(props);
    }

    // ----------------------------------The following are for the sender & consumer of certain message-------------/

    @Bean
    public DuplicateMessageDetector duplicateMessageDetector(MessageRepository messageRepository) {
        // The replying template and KafkaMessageHandler both receive this one detector, so both
        // consult the same message repository.
        return new SqlTableBasedDuplicateMessageDetector(messageRepository);
    }


    // Takes the same DataSource bean that backs the saga and correlation repositories; the class
    // is ordered after DataSourceAutoConfiguration so that bean exists.
    @Bean
    public MessageRepository messageRepository(DataSource dataSource) {
        return new DefaultMessageRepository(dataSource);
    }

    // The replying template and the listener executor both receive this one mapper instance.
    @Bean
    public KafkaMetadataMapper messageBrokerMetadataMapper() {
        return new KafkaMetadataMapper();
    }

    // Its registrar argument resolves to the receiveEndpointRegistrar singleton from
    // SagaConfiguration.
    @Bean
    public ReplyMessageListenerAnnotationBeanPostProcessor receiveAnnotationBeanPostProcessor(ReceiveEndpointRegistrar receiveEndpointRegistrar) {
        return new ReplyMessageListenerAnnotationBeanPostProcessor(receiveEndpointRegistrar);
    }

    // Combines the saga repository and handler from SagaConfiguration with the
    // TransactionalMessagingManager; within this class, sagaEventHandler is its only consumer.
    @Bean(name = "sagaEventPublisher")
    public SagaEventPublisher sagaEventPublisher(SagaRepository sagaRepository, SagaHandler sagaHandler, TransactionalMessagingManager transactionalMessagingManager) {
        return new SagaEventPublisher(sagaRepository, sagaHandler, transactionalMessagingManager);
    }

    // @Primary makes this bean the choice for unqualified MessageEventPublisher injection points,
    // such as simpleEventHandler below, when other beans of that type exist.
    @Primary
    @Bean(name = "messageEventPublisher")
    public MessageEventPublisher messageEventPublisher(TransactionalMessagingManager transactionalMessagingManager, CorrelationRepository correlationRepository) {
        return new MessageEventPublisher(transactionalMessagingManager, correlationRepository);
    }

    @Bean(name = "simpleEventHandler")
    public SimpleEventHandler simpleEventHandler(MessageEventPublisher eventPublisher) {
        return new SimpleEventHandler(eventPublisher);
    }

    // Saga events and simple events go through separate publishers: this one reaches the saga
    // repository and handler, while the simple one reaches the correlation repository.
    @Bean(name = "sagaEventHandler")
    public SagaEventHandler sagaEventHandler(SagaEventPublisher sagaEventPublisher) {
        return new SagaEventHandler(sagaEventPublisher);
    }

    @Bean
    public KafkaMessageRelay messageRelay(MessageBrokerMetadataMapper<Headers> metadataMapper,
                                          RegisterFutureReplyingKafkaTemplate<String, Object, Object> replyKafkaTemplate,
                                          KafkaTemplate<String, Object> kafkaTemplate,
                                          KafkaSagaProperties kafkaSagaProperties) {
        KafkaMessageRelay messageRelay = new KafkaMessageRelay(metadataMapper, replyKafkaTemplate, kafkaTemplate);
        // When no timeout is configured, the setter is skipped and the relay keeps its own value;
        // for example, devon.saga.kafka.reply-timeout=30s passes a 30-second Duration.
        if (kafkaSagaProperties.getReplyTimeout() != null) {
            messageRelay.setReplyTimeout(kafkaSagaProperties.getReplyTimeout());
        }
        return messageRelay;
    }

    // Registered only when no other ConsumerFactory exists; whichever factory ends up in the
    // context serves both the reply container and the listener executor.
    @ConditionalOnMissingBean(ConsumerFactory.class)
    @Bean
    public ConsumerFactory<String, Object> consumerFactory(KafkaSagaProperties kafkaSagaProperties, KafkaSagaConsumerProperties consumerProperties) {
        Map<String, Object> props = new HashMap<>();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, kafkaSagaProperties.getBootstrapServers());
        // The group id applies to every consumer this factory creates, including the reply
        // container's.
        props.put(ConsumerConfig.GROUP_ID_CONFIG, consumerProperties.getGroupId());
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, consumerProperties.getKeyDeserializer());
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, consumerProperties.getValueDeserializer());
        // Spring Kafka's ErrorHandlingDeserializer reads these two keys to find the delegate key
        // and value deserializers; they have no effect unless that class is the configured
        // deserializer.
        props.put("spring.deserializer.key.delegate.class", consumerProperties.getDeserializer().getKeyDelegateClass());
        props.put("spring.deserializer.value.delegate.class", consumerProperties.getDeserializer().getValueDelegateClass());
        // Spring Kafka's JsonDeserializer reads this key to limit which packages it will
        // instantiate from type information.
        props.put("spring.json.trusted.packages", consumerProperties.getTrustedPackages());
        // Decides where a consumer group with no committed offset starts reading, for example
        // earliest or latest.
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, consumerProperties.getAutoOffsetReset());
        return new DefaultKafkaConsumerFactory<>(props);
    }

    // The listener annotation post-processor, KafkaMessageHandler and KafkaListenerExecutor all
    // receive this one registrar instance.
    @Bean
    public MessageListenerEndpointRegistrar kafkaMessageListenerEndpointRegistrar() {
        return new MessageListenerEndpointRegistrar();
    }

    @Bean
    public MessageListenerAnnotationBeanPostProcessor kafkaMessageListenerAnnotationBeanPostProcessor(MessageListenerEndpointRegistrar registrar) {
        return new MessageListenerAnnotationBeanPostProcessor(registrar);
    }

    // Returned as the MessageHandler interface, so listenerExecutor depends only on that type.
    @Bean
    public MessageHandler messageHandler(MessageListenerEndpointRegistrar endpointRegistrar,
                                         TransactionalMessagingManager transactionalMessagingManager,
                                         DuplicateMessageDetector duplicateMessageDetector,
                                         KafkaTemplate<String, Object> kafkaTemplate) {
        return new KafkaMessageHandler(endpointRegistrar, transactionalMessagingManager, duplicateMessageDetector, kafkaTemplate);
    }

    @Bean
    public KafkaListenerExecutor listenerExecutor(ConsumerFactory<String, Object> consumerFactory, MessageHandler messageHandler, MessageListenerEndpointRegistrar endpointRegistrar, KafkaMetadataMapper metadataMapper,
                                                  KafkaConsumerInterceptor<String, Object> consumerInterceptor) {
        // The executor builds its consumers from the shared ConsumerFactory and works with the
        // same endpoint registrar as the handler.
        KafkaListenerExecutor listenerExecutor = new KafkaListenerExecutor(consumerFactory, messageHandler, endpointRegistrar, metadataMapper);
        listenerExecutor.setRecordInterceptor(consumerInterceptor);
        return listenerExecutor;
    }

    // Typed <String, Object> to match the consumer factory's key and value types, as
    // setRecordInterceptor expects.
    @Bean
    public KafkaConsumerInterceptor<String, Object> consumerInterceptor() {
        return new KafkaConsumerInterceptor<String, Object>();
    }

}
