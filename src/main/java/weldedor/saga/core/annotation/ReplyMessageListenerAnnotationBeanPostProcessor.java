/*
 * Registers ReplyMessageListener-annotated methods into the reply registrar.
 */
package weldedor.saga.core.annotation;

public class ReplyMessageListenerAnnotationBeanPostProcessor extends ListenerAnnotationBeanPostProcessor {

    public ReplyMessageListenerAnnotationBeanPostProcessor(ReceiveEndpointRegistrar registrar) {
        super(ReplyMessageListener.class, registrar);
    }
}
