/*
 * Separate registrar type for MessageListener endpoints.
 */
package weldedor.saga.core.annotation;

public class MessageListenerEndpointRegistrar extends EndpointRegistrar {
}
