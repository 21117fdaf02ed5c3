/*
 * Binds devon.saga settings to a single flag, useSemanticlock, which SagaConfiguration copies into
 * the SagaHandler; an absent key leaves it false.
 */
package weldedor.autoconfigure.saga;

import weldedor.common.condition.DefaultProperties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "devon.saga")
public class SagaProperties extends DefaultProperties {
    // semantic locking is off by default
    private boolean useSemanticlock = false;

    public boolean isUseSemanticlock() {
        return useSemanticlock;
    }

    public void setUseSemanticlock(boolean useSemanticlock) {
        this.useSemanticlock = useSemanticlock;
    }
}
