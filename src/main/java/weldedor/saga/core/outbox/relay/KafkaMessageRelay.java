/*
 * Sends outbox messages to Kafka. Saga messages go through the request-reply template so that
 * their reply settles the saga. Other messages go through a plain template.
 */
package weldedor.saga.core.outbox.relay;

import weldedor.saga.core.message.Message;
import weldedor.saga.core.message.kafka.RegisterFutureReplyingKafkaTemplate;
import weldedor.saga.core.outbox.mapper.MessageBrokerMetadataMapper;

import java.time.Duration;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Headers;
import org.springframework.kafka.core.KafkaTemplate;

// Returns once the broker has the record, so a failed send leaves the row unsent.
public class KafkaMessageRelay implements MessageRelay {

    private final MessageBrokerMetadataMapper<Headers> metadataMapper;

    private final RegisterFutureReplyingKafkaTemplate<String, Object, Object> replyKafkaTemplate;

    private final KafkaTemplate<String, Object> kafkaTemplate;

    /**
     * How long a saga send waits for a reply before its future fails and the saga is marked
     * FAILED.
     */
    private Duration replyTimeout = Duration.ofSeconds(30);

    public KafkaMessageRelay(MessageBrokerMetadataMapper<Headers> metadataMapper, RegisterFutureReplyingKafkaTemplate<String, Object, Object> replyKafkaTemplate, KafkaTemplate<String, Object> kafkaTemplate) {
        this.metadataMapper = metadataMapper;
        this.replyKafkaTemplate = replyKafkaTemplate;
        this.kafkaTemplate = kafkaTemplate;
    }

    public void setReplyTimeout(Duration replyTimeout) {
        this.replyTimeout = replyTimeout;
    }

    @Override
    public void relay(Message message) {
        // Partition and key are both null, so the producer's partitioner places the record; the
        // headers carry message_id and optionally saga_id.
        ProducerRecord<String, Object> record = new ProducerRecord<>(message.topic(), null, (String) null,
                message.payload(), metadataMapper.toMetadata(message));
        if (message.sagaId() != null) {
            // Only the send future is joined; the reply is handled later by the future's callback.
            replyKafkaTemplate.sendAndReceive(record, replyTimeout).getSendFuture().join();
        } else {
            kafkaTemplate.send(record).join();
        }
    }
}
