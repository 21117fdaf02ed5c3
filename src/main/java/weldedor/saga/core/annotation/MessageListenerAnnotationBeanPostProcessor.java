/*
 * Registers MessageListener-annotated methods into the registrar used for incoming messages.
 */
package weldedor.saga.core.annotation;

public class MessageListenerAnnotationBeanPostProcessor extends ListenerAnnotationBeanPostProcessor {

    public MessageListenerAnnotationBeanPostProcessor(MessageListenerEndpointRegistrar registrar) {
        super(MessageListener.class, registrar);
    }
}
