/*
 * Decides ConditionalOnDefaultProperties by trying to bind the annotation's prefix onto its
 * properties class against the current environment.
 */
package weldedor.common.condition;

import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.annotation.MergedAnnotation;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class OnDefaultPropertiesCondition implements Condition {

    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        MergedAnnotation<ConditionalOnDefaultProperties> annotation = metadata.getAnnotations().get(ConditionalOnDefaultProperties.class);
        // isBound is true only when at least one property under the prefix was found. With
        // devon.saga.outbox.enabled=true set, the condition matches. With nothing under that
        // prefix it fails, even though the class has field defaults.
        return Binder.get(context.getEnvironment())
                .bind(annotation.getString("prefix"), annotation.getClass("value"))
                .isBound();
    }
}
