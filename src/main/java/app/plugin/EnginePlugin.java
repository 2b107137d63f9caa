/*
 * Defines a plugin contract with attach and detach callbacks for a Flutter engine, and both
 * callbacks receive the same kind of binding object. The binding holds the Android context, the
 * engine, its messenger, the texture and platform view registries, a marker object and an engine
 * group, all fixed when it is constructed.
 */
package app.plugin;

import android.content.Context;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineGroup;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public interface EnginePlugin {
   void onAttachedToEngine(EnginePlugin.EngineBinding binding);

   void onDetachedFromEngine(EnginePlugin.EngineBinding binding);

   /**
    * A plain holder whose fields can also be read directly; only the context and the messenger
    * have getters.
    */
   public static class EngineBinding {
      public final Context context;
      public final FlutterEngine flutterEngine;
      public final BinaryMessenger messenger;
      public final TextureRegistry textures;
      public final PlatformViewRegistry platformViews;
      public final EnginePlugin.PluginMarker lifecycle;
      public final FlutterEngineGroup engineRegistry;

      /**
       * Each argument is stored as given, with no null checks, so any field can be null if the
       * caller passes null.
       */
      public EngineBinding(Context context, FlutterEngine flutterEngine, BinaryMessenger messenger, TextureRegistry textures, PlatformViewRegistry platformViews, EnginePlugin.PluginMarker lifecycle, FlutterEngineGroup engineRegistry) {
         super();
         this.context = context;
         this.flutterEngine = flutterEngine;
         this.messenger = messenger;
         this.textures = textures;
         this.platformViews = platformViews;
         this.lifecycle = lifecycle;
         this.engineRegistry = engineRegistry;
      }

      public Context getContext() {
         return this.context;
      }

      public BinaryMessenger getMessenger() {
         return this.messenger;
      }
   }

   /**
    * An empty interface, used only as the type of the binding's lifecycle field.
    */
   public interface PluginMarker {
   }
}
