// Stands in for the Bukkit API: the loaded plugins by name, and the event handlers in their order.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    /** The loaded plugins by their plugin.yml name, in load order. */
    public final Map<String, JavaPlugin> plugins = new LinkedHashMap<String, JavaPlugin>();
    private final List<Object[]> handlers = new ArrayList<Object[]>();

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Handlers run in registration order, and within one listener by method name. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        Method[] methods = listener.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Object[] {listener, method});
            }
        }
    }

    public void callEvent(Object event) {
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(handler[0], event);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
