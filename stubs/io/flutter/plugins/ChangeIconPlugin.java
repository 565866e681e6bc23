// Stand-in for the Flutter host app's ChangeIconPlugin (app icon switching, which has no part here).
package io.flutter.plugins;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class ChangeIconPlugin implements FlutterPlugin {
}
