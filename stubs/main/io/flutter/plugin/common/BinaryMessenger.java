// Stand-in for a Flutter engine type that the host app provides; EnginePlugin.EngineBinding only names it.
package io.flutter.plugin.common;

/**
 * Declares nothing here, while Flutter's BinaryMessenger declares send and setMessageHandler.
 */
public interface BinaryMessenger {
}
