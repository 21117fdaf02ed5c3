/*
 * Holds the producer-side key and value serializer classes bound from devon.saga.kafka.producer.
 * Both default to Kafka's StringSerializer, so an unconfigured producer writes string keys and
 * values.
 */
package weldedor.autoconfigure.saga.kafka;

import weldedor.common.condition.DefaultProperties;

import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "devon.saga.kafka.producer")
public class KafkaSagaProducerProperties extends DefaultProperties {

    /**
     * Held as a Class rather than an instance; whatever builds the producer has to turn it into a
     * serializer.
     */
    private Class<?> keySerializer = StringSerializer.class;

    private Class<?> valueSerializer = StringSerializer.class;

    public Class<?> getKeySerializer() {
        return keySerializer;
    }

    public void setKeySerializer(Class<?> keySerializer) {
        this.keySerializer = keySerializer;
    }

    public Class<?> getValueSerializer() {
        return valueSerializer;
    }

    public void setValueSerializer(Class<?> valueSerializer) {
        this.valueSerializer = valueSerializer;
    }
}
