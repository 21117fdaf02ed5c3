/*
 * Optionally runs a background task that re-sends outbox rows still marked unsent, so messages
 * whose immediate relay failed are retried.
 */
package weldedor.saga.core.outbox;

import java.time.Duration;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class OutboxPollingWorker implements InitializingBean, DisposableBean {

    // a repeating task's failure is logged and the next run still happens
    private final ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();

    private final TransactionalMessagingManager transactionalMessagingManager;

    private final boolean enabled;

    private final Duration interval;

    public OutboxPollingWorker(TransactionalMessagingManager transactionalMessagingManager, boolean enabled, Duration interval) {
        this.transactionalMessagingManager = transactionalMessagingManager;
        this.enabled = enabled;
        this.interval = interval;
    }

    /**
     * Runs once the bean's properties are set, so polling begins as the bean is created.
     */
    @Override
    public void afterPropertiesSet() {
        // When disabled, the scheduler is never initialized and nothing is scheduled.
        if (enabled) {
            scheduler.initialize();
            // A fixed delay counts from the end of one run. With a 10-second interval and a
            // 3-second run, runs start about 13 seconds apart and never overlap.
            scheduler.scheduleWithFixedDelay(transactionalMessagingManager::relayUnsent, interval);
        }
    }

    @Override
    public void destroy() {
        // Stops the scheduler's threads when the context closes.
        scheduler.shutdown();
    }
}
