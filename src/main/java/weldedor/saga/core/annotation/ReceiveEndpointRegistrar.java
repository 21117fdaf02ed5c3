/*
 * Separate registrar type for reply endpoints.
 */
package weldedor.saga.core.annotation;

public class ReceiveEndpointRegistrar extends EndpointRegistrar {
}
