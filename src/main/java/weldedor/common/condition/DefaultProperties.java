/*
 * Empty base type that bounds which classes ConditionalOnDefaultProperties can name.
 */
package weldedor.common.condition;

public abstract class DefaultProperties {
}
