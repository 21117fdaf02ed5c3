/*
 * Holds the outbox relay settings bound from devon.saga.outbox: whether periodic polling is
 * switched on and how long to wait between polls.
 */
package weldedor.autoconfigure.saga.outbox;

import weldedor.common.condition.DefaultProperties;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "devon.saga.outbox")
public class OutboxProperties extends DefaultProperties {

    /**
     * Polling stays off unless this is set to true.
     */
    private boolean enabled = false;

    /**
     * Boot converts text such as 10s or 500ms into a Duration; with nothing set, the wait is ten
     * seconds.
     */
    private Duration interval = Duration.ofSeconds(10);

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Duration getInterval() {
        return interval;
    }

    public void setInterval(Duration interval) {
        this.interval = interval;
    }
}
