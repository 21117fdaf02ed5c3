/*
 * Holds the consumer-side settings bound from the devon.saga.kafka.consumer prefix: reply topics,
 * consumer group, key and value deserializer classes, a nested pair of delegate deserializer
 * classes, a package string and an offset-reset policy. Every class-valued setting here defaults
 * to Kafka's StringDeserializer, so with no properties set, keys and values are read as strings.
 */
package weldedor.autoconfigure.saga.kafka;

import weldedor.common.condition.DefaultProperties;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Spring Boot binds keys under this prefix onto the setters below, so property names follow the
 * field names in relaxed form, such as reply-topics or group-id.
 */
@ConfigurationProperties(prefix = "devon.saga.kafka.consumer")
public class KafkaSagaConsumerProperties extends DefaultProperties {

    /**
     * Stays null until configured; no default topic list is given.
     */
    private String[] replyTopics;

    private String groupId;

    private Class<?> keyDeserializer = StringDeserializer.class;

    private Class<?> valueDeserializer = StringDeserializer.class;

    /**
     * Final with a getter and no setter, so Boot binds nested keys such as
     * deserializer.key-delegate-class into this existing instance instead of replacing it.
     */
    private final Deserializer deserializer = new Deserializer();

    /**
     * Kept as a single string defaulting to the wildcard, not split into a list here.
     */
    private String trustedPackages = "*";

    /**
     * In Kafka's terms, earliest starts a group with no committed offset at the oldest retained
     * record.
     */
    private String autoOffsetReset = "earliest";

    public String[] getReplyTopics() {
        return replyTopics;
    }

    public void setReplyTopics(String[] replyTopics) {
        this.replyTopics = replyTopics;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public Class<?> getKeyDeserializer() {
        return keyDeserializer;
    }

    public void setKeyDeserializer(Class<?> keyDeserializer) {
        this.keyDeserializer = keyDeserializer;
    }

    public Class<?> getValueDeserializer() {
        return valueDeserializer;
    }

    public void setValueDeserializer(Class<?> valueDeserializer) {
        this.valueDeserializer = valueDeserializer;
    }

    public Deserializer getDeserializer() {
        return deserializer;
    }

    public String getTrustedPackages() {
        return trustedPackages;
    }

    public void setTrustedPackages(String trustedPackages) {
        this.trustedPackages = trustedPackages;
    }

    public String getAutoOffsetReset() {
        return autoOffsetReset;
    }

    public void setAutoOffsetReset(String autoOffsetReset) {
        this.autoOffsetReset = autoOffsetReset;
    }

    /**
     * Groups the two delegate classes under the nested deserializer key; both default to
     * StringDeserializer.
     */
    public static class Deserializer {

        private Class<?> keyDelegateClass = StringDeserializer.class;

        private Class<?> valueDelegateClass = StringDeserializer.class;

        public Class<?> getKeyDelegateClass() {
            return keyDelegateClass;
        }

        public void setKeyDelegateClass(Class<?> keyDelegateClass) {
            this.keyDelegateClass = keyDelegateClass;
        }

        public Class<?> getValueDelegateClass() {
            return valueDelegateClass;
        }

        public void setValueDelegateClass(Class<?> valueDelegateClass) {
            this.valueDelegateClass = valueDelegateClass;
        }
    }
}
