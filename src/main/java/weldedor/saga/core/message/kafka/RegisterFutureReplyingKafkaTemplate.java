/*
 * Extends Spring Kafka's request-reply template in two ways. Sends that carry a saga id also
 * record the saga's outcome once the reply future settles. Incoming replies are filtered for
 * duplicates by message id and dispatched to ReplyMessageListener endpoints before the base class
 * matches them to pending requests. The reply registrar is set after construction and must be in
 * place before replies arrive.
 */
package weldedor.saga.core.message.kafka;

import weldedor.saga.core.annotation.ReceiveEndpointRegistrar;
import weldedor.saga.core.message.listener.detector.DuplicateMessageDetector;
import weldedor.saga.core.outbox.mapper.KafkaMetadataMapper;
import weldedor.saga.core.outbox.mapper.MessageBrokerMetadataMapper;
import weldedor.saga.core.saga.SagaHandler;
import weldedor.saga.core.saga.repository.SagaRepository;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.listener.GenericMessageListenerContainer;
import org.springframework.kafka.requestreply.ReplyingKafkaTemplate;
import org.springframework.kafka.requestreply.RequestReplyFuture;

public class RegisterFutureReplyingKafkaTemplate<K, V, R> extends ReplyingKafkaTemplate<K, V, R> {

    private final DuplicateMessageDetector duplicateMessageDetector;

    private final SagaRepository sagaRepository;

    private final SagaHandler sagaHandler;

    private final KafkaMetadataMapper kafkaMetadataMapper;

    /**
     * Not final and set through the setter; onMessage uses it for every new reply.
     */
    private ReceiveEndpointRegistrar receiveEndpointRegistrar;

    public RegisterFutureReplyingKafkaTemplate(ProducerFactory<K, V> producerFactory, GenericMessageListenerContainer<K, R> replyContainer, DuplicateMessageDetector duplicateMessageDetector, SagaRepository sagaRepository, SagaHandler sagaHandler, KafkaMetadataMapper kafkaMetadataMapper) {
        super(producerFactory, replyContainer);
        this.duplicateMessageDetector = duplicateMessageDetector;
        this.sagaRepository = sagaRepository;
        this.sagaHandler = sagaHandler;
        this.kafkaMetadataMapper = kafkaMetadataMapper;
        // text correlation ids, so the listener side can copy them through its string metadata
        setBinaryCorrelation(false);
    }

    public void setReceiveEndpointRegistrar(ReceiveEndpointRegistrar receiveEndpointRegistrar) {
        this.receiveEndpointRegistrar = receiveEndpointRegistrar;
    }

    @Override
    public RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> record, Duration replyTimeout) {
        // The base class sends the record and returns a future that completes when a reply with
        // the matching correlation id arrives, or fails on timeout.
        RequestReplyFuture<K, V, R> future = super.sendAndReceive(record, replyTimeout);
        // lastHeader takes the final saga_id header if more than one was added.
        Header sagaId = record.headers().lastHeader(MessageBrokerMetadataMapper.SAGA_ID);
        if (sagaId != null) {
            // Decoded as UTF-8, the charset KafkaMetadataMapper encodes with.
            String id = new String(sagaId.value(), StandardCharsets.UTF_8);
            // Any reply marks the saga COMPLETED. A timeout or send failure marks it FAILED. With
            // the relay's 30-second default, a saga with no reply by then ends up FAILED.
            future.whenComplete((reply, failure) -> sagaHandler.end(sagaRepository, id, failure == null));
        }
        return future;
    }

    @Override
    public void onMessage(List<ConsumerRecord<K, R>> data) {
        // Collects only the records that are new, to hand to the base class.
        List<ConsumerRecord<K, R>> replies = new ArrayList<>();
        for (ConsumerRecord<K, R> record : data) {
            // Reads the message_id header through the same mapping used on the sending side.
            String messageId = kafkaMetadataMapper.fromMetadata(record.headers()).get(MessageBrokerMetadataMapper.MESSAGE_ID);
            // isDuplicate also records the id, so a second delivery of the same reply is skipped
            // here.
            if (!duplicateMessageDetector.isDuplicate(messageId)) {
                // Reply endpoints run before the base class completes the waiting future.
                receiveEndpointRegistrar.invoke(record.topic(), record.value());
                replies.add(record);
            }
        }
        // A record dropped as a duplicate never reaches the base class, so it cannot complete a
        // future a second time.
        super.onMessage(replies);
    }
}
