/*
 * Holds the devon.saga.kafka settings: the broker address that KafkaSagaConfiguration puts into
 * both its producer and consumer factories, and an optional reply timeout for the message relay.
 */
package weldedor.autoconfigure.saga.kafka;

import weldedor.common.condition.DefaultProperties;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "devon.saga.kafka")
public class KafkaSagaProperties extends DefaultProperties {

    /**
     * Falls back to null when spring.application.name is not set.
     */
    @Value("${spring.application.name:#{null}}")
    private String applicationName;

    // producer waiting for reply time
    private Duration replyTimeout;

    /**
     * A comma-separated host:port list passed unchanged as Kafka's bootstrap.servers.
     */
    private String bootstrapServers;

    public String getBootstrapServers() {
        return bootstrapServers;
    }

    public void setBootstrapServers(String bootstrapServers) {
        this.bootstrapServers = bootstrapServers;
    }

    /**
     * Returns null when unset, in which case KafkaSagaConfiguration skips setReplyTimeout and the
     * relay keeps its own value.
     */
    public Duration getReplyTimeout() {
        return replyTimeout;
    }

    public void setReplyTimeout(Duration replyTimeout) {
        this.replyTimeout = replyTimeout;
    }
}
