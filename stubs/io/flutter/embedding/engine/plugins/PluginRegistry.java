// Stand-in for the Flutter embedding's plugin registry: the plugins added here have no part in this app's jobs.
package io.flutter.embedding.engine.plugins;

public class PluginRegistry {
    /**
     * Ignores the plugin; Flutter's registry attaches it to the engine.
     */
    public void add(FlutterPlugin plugin) {
    }
}
