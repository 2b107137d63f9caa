package app.plugin;

import android.content.Context;

import io.flutter.plugin.platform.k_2;
import io.flutter.view.TextureRegistry;

public interface EnginePlugin {
   /**
    * The same binding type is passed on attach and on detach.
    */
   void onAttachedToEngine(EnginePlugin.EngineBinding binding);

   void onDetachedFromEngine(EnginePlugin.EngineBinding binding);

   /**
    * Holds the engine-side objects for one attachment. Fields are final, set only in the
    * constructor, and never checked for null.
    */
   public static class EngineBinding {
      public final Context context;
      public final io.flutter.embedding.engine.a_2 flutterEngine;
      public final j2.b_2 messenger;
      public final TextureRegistry textures;
      public final k_2 platformViews;
      public final EnginePlugin.PluginMarker lifecycle;
      public final io.flutter.embedding.engine.b_2 engineRegistry;

      public EngineBinding(Context context, io.flutter.embedding.engine.a_2 flutterEngine, j2.b_2 messenger, TextureRegistry textures, k_2 platformViews, EnginePlugin.PluginMarker lifecycle, io.flutter.embedding.engine.b_2 engineRegistry) {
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

      public j2.b_2 getMessenger() {
         return this.messenger;
      }
   }

   public interface PluginMarker {
   }
}
