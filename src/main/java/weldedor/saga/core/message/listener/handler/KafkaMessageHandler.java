/*
 * Handles an incoming message. A repeated message id is dropped. Otherwise the message is
 * dispatched to its MessageListener endpoints, and if the sender asked for a reply, the result is
 * sent to the reply topic under the sender's correlation id. That correlation id is what lets the
 * replying template on the other side complete its pending future.
 */
package weldedor.saga.core.message.listener.handler;

import weldedor.saga.core.annotation.MessageListenerEndpointRegistrar;
import weldedor.saga.core.message.listener.detector.DuplicateMessageDetector;
import weldedor.saga.core.outbox.TransactionalMessagingManager;
import weldedor.saga.core.outbox.mapper.MessageBrokerMetadataMapper;

import java.util.Map;
import java.util.UUID;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.KafkaHeaders;

import static java.nio.charset.StandardCharsets.UTF_8;

public class KafkaMessageHandler implements MessageHandler {

    private final MessageListenerEndpointRegistrar endpointRegistrar;

    private final DuplicateMessageDetector duplicateMessageDetector;

    private final KafkaTemplate<String, Object> kafkaTemplate;

    public KafkaMessageHandler(MessageListenerEndpointRegistrar endpointRegistrar, TransactionalMessagingManager transactionalMessagingManager, DuplicateMessageDetector duplicateMessageDetector, KafkaTemplate<String, Object> kafkaTemplate) {
        this.endpointRegistrar = endpointRegistrar;
        this.duplicateMessageDetector = duplicateMessageDetector;
        this.kafkaTemplate = kafkaTemplate;
    }

    @Override
    public void handle(String topic, Object payload, Map<String, String> metadata) {
        // Checks and records the id before any endpoint runs, so a redelivered message causes no
        // second side effects.
        if (duplicateMessageDetector.isDuplicate(metadata.get(MessageBrokerMetadataMapper.MESSAGE_ID))) {
            return;
        }
        // Gets the last endpoint's return value, or null when no endpoint is registered for the
        // topic.
        Object result = endpointRegistrar.invoke(topic, payload);
        // The request-reply template puts this header on its requests; plain sends lack it, so no
        // reply goes out for them.
        String replyTopic = metadata.get(KafkaHeaders.REPLY_TOPIC);
        if (replyTopic != null) {
            ProducerRecord<String, Object> reply = new ProducerRecord<>(replyTopic, result);
            // Copies the incoming correlation id back unchanged so the requester can match this
            // reply to its waiting future.
            reply.headers().add(KafkaHeaders.CORRELATION_ID, metadata.get(KafkaHeaders.CORRELATION_ID).getBytes(UTF_8));
            // A fresh id, so the requester's duplicate check treats each reply as new.
            reply.headers().add(MessageBrokerMetadataMapper.MESSAGE_ID, UUID.randomUUID().toString().getBytes(UTF_8));
            // The send is not awaited here.
            kafkaTemplate.send(reply);
        }
    }
}
