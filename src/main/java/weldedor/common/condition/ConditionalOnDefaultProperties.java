/*
 * Marks a configuration class so that it is only used when properties exist under a prefix, with
 * the check done by OnDefaultPropertiesCondition.
 */
package weldedor.common.condition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Conditional(OnDefaultPropertiesCondition.class)
public @interface ConditionalOnDefaultProperties {

    /**
     * Property prefix that is looked up, such as devon.saga.outbox.
     */
    String prefix();

    /**
     * Properties class the prefix is bound onto for the check.
     */
    Class<? extends DefaultProperties> value();
}
