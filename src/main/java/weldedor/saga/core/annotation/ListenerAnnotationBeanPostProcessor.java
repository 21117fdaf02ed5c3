/*
 * Scans each initialized bean for public methods carrying a given annotation and registers each
 * one with the registrar under the annotation's value, taken as the topic. Subclasses only pick
 * the annotation type and the registrar.
 */
package weldedor.saga.core.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;

public abstract class ListenerAnnotationBeanPostProcessor implements BeanPostProcessor {

    private final Class<? extends Annotation> annotationType;

    private final EndpointRegistrar registrar;

    protected ListenerAnnotationBeanPostProcessor(Class<? extends Annotation> annotationType, EndpointRegistrar registrar) {
        this.annotationType = annotationType;
        this.registrar = registrar;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        // getMethods returns only public methods, including inherited ones, so non-public
        // annotated methods are never registered.
        for (Method method : bean.getClass().getMethods()) {
            // findAnnotation also looks on overridden methods in superclasses and interfaces, not
            // just the declaring method.
            Annotation annotation = AnnotationUtils.findAnnotation(method, annotationType);
            if (annotation != null) {
                // getValue reads the annotation's value attribute, which both listener annotations
                // declare as a String topic.
                registrar.register((String) AnnotationUtils.getValue(annotation), bean, method);
            }
        }
        // The bean is returned unchanged; registration is the only side effect.
        return bean;
    }
}
