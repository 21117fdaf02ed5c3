/*
 * Starts an embedded Kafka broker, boots the application against it, sends a plain event and a
 * saga event taken from the first two arguments, and waits for saga-1 to leave STARTED before
 * printing its status. The nested Listeners bean prints payloads from the events, orders and
 * order-replies topics.
 */
package weldedor.example;

import weldedor.saga.core.annotation.MessageListener;
import weldedor.saga.core.annotation.ReplyMessageListener;
import weldedor.saga.core.event.SimpleEventHandler;
import weldedor.saga.core.saga.SagaHandler;
import weldedor.saga.core.saga.handler.SagaEventHandler;
import weldedor.saga.core.saga.repository.SagaRepository;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;
import org.springframework.stereotype.Component;

@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) throws InterruptedException {
        // quiet until the application's logging settings apply
        LoggingSystem.get(ExampleApplication.class.getClassLoader()).beforeInitialize();
        // One broker with one partition per topic; it must be started before getBrokersAsString
        // can give the bootstrap address.
        EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 1);
        broker.afterPropertiesSet();
        // Try-with-resources closes the context, stopping its listeners, before the finally block
        // destroys the broker.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class,
                "--devon.saga.kafka.bootstrap-servers=" + broker.getBrokersAsString())) {
            // With fewer than two arguments this throws, and the context and broker still shut
            // down.
            context.getBean(SimpleEventHandler.class).handle("example", "events", args[0]);
            context.getBean(SagaEventHandler.class).handle("saga-1", "orders", args[1]);
            SagaRepository sagas = context.getBean(SagaRepository.class);
            // Polls every 100 ms with no time limit; a null status also ends the loop.
            while (SagaHandler.STARTED.equals(sagas.findStatus("saga-1"))) {
                Thread.sleep(100);
            }
            System.out.println("Saga saga-1: " + sagas.findStatus("saga-1"));
        } finally {
            broker.destroy();
        }
    }

    @Component
    public static class Listeners {

        @MessageListener("events")
        public void onEvent(String payload) {
            System.out.println("Event: " + payload);
        }

        @MessageListener("orders")
        public String onOrder(String payload) {
            System.out.println("Order: " + payload);
            return "accepted " + payload;
        }

        @ReplyMessageListener("order-replies")
        public void onReply(String payload) {
            System.out.println("Reply: " + payload);
        }
    }
}
