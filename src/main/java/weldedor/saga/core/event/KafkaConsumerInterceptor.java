/*
 * Logs the topic, partition and offset of each consumed record at debug level and passes the
 * record through.
 */
package weldedor.saga.core.event;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.listener.RecordInterceptor;

public class KafkaConsumerInterceptor<K, V> implements RecordInterceptor<K, V> {

    private static final Logger log = LoggerFactory.getLogger(KafkaConsumerInterceptor.class);

    @Override
    public ConsumerRecord<K, V> intercept(ConsumerRecord<K, V> record, Consumer<K, V> consumer) {
        log.debug("Consumed record from {}-{} at offset {}", record.topic(), record.partition(), record.offset());
        // The record must be returned. In Spring Kafka, an interceptor that returns null causes
        // the listener to skip the record.
        return record;
    }
}
