/*
 * Keeps a map from topic name to the bean methods registered for it, and calls them by reflection
 * when a payload arrives on that topic. The annotation post-processors fill it, and the listener
 * and reply paths read it through getTopics and invoke.
 */
package weldedor.saga.core.annotation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.ReflectionUtils;

public abstract class EndpointRegistrar {

    private record Endpoint(Object bean, Method method) {
    }

    /**
     * Several methods can share a topic; their list keeps registration order.
     */
    private final Map<String, List<Endpoint>> endpoints = new ConcurrentHashMap<>();

    public void register(String topic, Object bean, Method method) {
        endpoints.computeIfAbsent(topic, key -> new ArrayList<>()).add(new Endpoint(bean, method));
    }

    public Set<String> getTopics() {
        return endpoints.keySet();
    }

    public Object invoke(String topic, Object payload) {
        Object result = null;
        // Calls every endpoint for the topic in order and keeps only the last return value. Two
        // handlers on orders returning A then B give B. An unknown topic gives null.
        for (Endpoint endpoint : endpoints.getOrDefault(topic, List.of())) {
            result = ReflectionUtils.invokeMethod(endpoint.method(), endpoint.bean(), payload);
        }
        return result;
    }
}
