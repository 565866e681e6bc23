// Stand-in for the Flutter embedding's FlutterPlugin type.
package io.flutter.embedding.engine.plugins;

/**
 * Lacks the attach and detach methods of Flutter's interface.
 */
public interface FlutterPlugin {
}
