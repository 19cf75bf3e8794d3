/* Stand-in of the Bukkit server's plug-in manager: enabling, disabling and events. */
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class StandInPluginManager implements PluginManager {

    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = new HashSet<>();
    private final CopyOnWriteArrayList<Map.Entry<Plugin, Listener>> listeners = new CopyOnWriteArrayList<>();

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public synchronized boolean isPluginEnabled(String name) {
        return enabled.contains(plugins.get(name));
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        synchronized (this) {
            if (!enabled.add(plugin)) {
                return;
            }
        }
        System.out.println("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.onEnable();
        } catch (Throwable ex) {
            System.out.println("Error occurred while enabling " + plugin.getName());
            ex.printStackTrace(System.out);
            disablePlugin(plugin);
        }
    }

    /**
     * Disables a plug-in: calls its onDisable, cancels its tasks and drops its listeners.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        synchronized (this) {
            if (!enabled.contains(plugin)) {
                return;
            }
        }
        System.out.println("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.onDisable();
        } catch (Throwable ex) {
            System.out.println("Error occurred while disabling " + plugin.getName());
            ex.printStackTrace(System.out);
        }
        Bukkit.getScheduler().cancelTasks(plugin);
        listeners.removeIf(entry -> entry.getKey() == plugin);
        synchronized (this) {
            enabled.remove(plugin);
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Bukkit, which throws IllegalPluginAccessException for a plug-in that is not
        // enabled, this stub takes the listener in any state.
        listeners.add(new AbstractMap.SimpleImmutableEntry<>(plugin, listener));
    }

    /**
     * Hands an event to every @EventHandler method that takes its type.
     */
    public void callEvent(Object event) {
        for (Map.Entry<Plugin, Listener> entry : listeners) {
            // Only public methods are searched, anew for each event; Bukkit also registers the
            // non-public @EventHandler methods declared by the listener class.
            for (Method method : entry.getValue().getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(entry.getValue(), event);
                    } catch (IllegalAccessException | InvocationTargetException ex) {
                        System.out.println("Could not pass event " + event.getClass().getSimpleName() + " to " + entry.getKey().getName());
                        ex.printStackTrace(System.out);
                    }
                }
            }
        }
    }
}
