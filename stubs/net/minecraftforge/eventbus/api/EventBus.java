// Stand-in for Forge's event bus: static @SubscribeEvent listeners, highest priority first, then in registration order.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EventBus {
    private record Listener(Method method, Class<?> type, EventPriority priority) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    public void register(Class<?> target) {
        for (Method method : target.getMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe != null && Modifier.isStatic(method.getModifiers())) {
                listeners.add(new Listener(method, method.getParameterTypes()[0], subscribe.priority()));
            }
        }
        // A stable sort keeps registration order within one priority.
        listeners.sort(Comparator.comparing(Listener::priority));
    }

    /**
     * Returns nothing and knows no cancelling, while the real bus returns whether a cancelable
     * event was cancelled.
     */
    public void post(Event event) {
        for (Listener listener : listeners) {
            if (!listener.type().isInstance(event)) {
                continue;
            }
            try {
                listener.method().invoke(null, event);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
