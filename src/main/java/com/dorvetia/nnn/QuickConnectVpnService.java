/*
 * Turns token-bearing start intents into a running tunnel. connect saves the settings, tears down
 * whatever is up, then establishes a new interface and publishes it in the static tunnel field and
 * in VpnFdHolder, optionally starting the engine on its own thread. closeTunnel is the one
 * teardown path, shared by disconnect, onRevoke and onDestroy. The Companion answers from that
 * static state, so callers need no binding.
 */
package com.dorvetia.nnn;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.ralsavo.RalsaVoManager;
import app.ralsavo.VpnCallerToken;
import app.ralsavo.VpnFdHolder;

/**
 * The VPN service that the tile and the boot receiver start with the actions "connect" and
 * "disconnect". It establishes the tunnel and, with nativeStart, starts the engine on it.
 */
public final class QuickConnectVpnService extends VpnService {
   public static final QuickConnectVpnService.Companion Companion = new QuickConnectVpnService.Companion((DefaultConstructorMarker)null);
   // the established tunnel; null while disconnected
   public static volatile ParcelFileDescriptor tunnel = null;

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Only intents from this app's own components carry the caller token.
      if (intent == null || !VpnCallerToken.Companion.hasToken(intent)) {
         Log.w("QuickConnectVpn", "start without caller token ignored");
         return START_NOT_STICKY;
      }
      String action = intent.getAction();
      if (Intrinsics.areEqual(action, "connect")) {
         connect(intent);
      } else if (Intrinsics.areEqual(action, "disconnect")) {
         disconnect();
      }
      // The system does not restart the service by itself.
      return START_NOT_STICKY;
   }

   public final void connect(Intent intent) {
      String config = intent.getStringExtra("config");
      String appMode = intent.getStringExtra("appMode");
      // Any mode other than include or exclude acts like all: the listed apps are ignored and only
      // this app stays outside.
      if (appMode == null) {
         appMode = "all";
      }
      List<String> appList = intent.getStringArrayListExtra("appList");
      if (appList == null) {
         appList = new ArrayList<>();
      }
      // Saved under the names that BootReceiver and the tile read for their next start.
      getSharedPreferences("quick_connect_vpn", MODE_PRIVATE).edit()
         .putString("last_config_json", config)
         .putString("last_node_id", intent.getStringExtra("nodeId"))
         .putString("last_app_mode", appMode)
         .putString("last_app_list", CollectionsKt.joinToString(appList, ",", "", "", -1, "...", null))
         .apply();
      // A new connect replaces any tunnel and engine that are still up.
      closeTunnel();
      VpnService.Builder builder = new VpnService.Builder();
      builder.setSession("\u4e71\u8fde");
      builder.addAddress("172.19.0.1", 30);
      builder.addRoute("0.0.0.0", 0);
      builder.setMtu(1500);
      // sing-box runs in this app's own process, so the app stays outside the tunnel where the
      // mode allows; with "include" only the listed apps are inside anyway.
      boolean include = Intrinsics.areEqual(appMode, "include");
      // Copied so that adding the package name leaves the intent's list untouched. Example:
      // exclude with [a] disallows a and this app; include with [a, b] allows only a and b; all
      // disallows just this app.
      List<String> apps = new ArrayList<>(include || Intrinsics.areEqual(appMode, "exclude") ? appList : CollectionsKt.emptyList());
      if (!include) {
         apps.add(getPackageName());
      }
      for (String pkg : apps) {
         try {
            if (include) {
               builder.addAllowedApplication(pkg);
            } else {
               builder.addDisallowedApplication(pkg);
            }
         } catch (PackageManager.NameNotFoundException e) {
            // The missing package is skipped, and the rest of the list still applies.
            Log.w("QuickConnectVpn", "app not installed: " + pkg);
         }
      }
      ParcelFileDescriptor established = builder.establish();
      if (established == null) {
         Log.e("QuickConnectVpn", "establish() returned null: VPN consent missing");
         // Nothing has been published yet, so tunnel and VpnFdHolder stay null after the
         // closeTunnel above.
         stopSelf();
         return;
      }
      tunnel = established;
      int fd = established.getFd();
      VpnFdHolder.INSTANCE.setFd(fd);
      Log.i("QuickConnectVpn", "tunnel established, fd=" + fd);
      // Without nativeStart the app's own UI starts the engine, which takes the fd from VpnFdHolder.
      if (intent.getBooleanExtra("nativeStart", false)) {
         // A separate thread keeps the engine start, which waits for sing-box, off the main thread
         // that runs onStartCommand.
         new Thread(() -> startEngine(config, fd)).start();
      }
   }

   /**
    * A failed start leaves the tunnel up, so traffic stays blocked until a disconnect.
    */
   public final void startEngine(String config, int fd) {
      // Both a refused config, which throws a RuntimeException carrying the exit code, and an
      // interrupt end up logged here.
      try {
         RalsaVoManager.INSTANCE.startService(config, fd, this);
      } catch (Exception e) {
         Log.e("QuickConnectVpn", "engine start failed", e);
      }
   }

   /**
    * Stops the engine before closing the descriptor it reads. It clears tunnel before close, so
    * isConnected turns false even if close fails. With nothing open, it only stops the engine and
    * clears the holder.
    */
   public final void closeTunnel() {
      RalsaVoManager.INSTANCE.stopService();
      VpnFdHolder.INSTANCE.setFd(null);
      ParcelFileDescriptor closing = tunnel;
      tunnel = null;
      if (closing != null) {
         try {
            closing.close();
         } catch (IOException e) {
            Log.w("QuickConnectVpn", "closing tunnel failed: " + e.getMessage());
         }
      }
   }

   public final void disconnect() {
      // closeTunnel runs again from onDestroy after stopSelf; with tunnel already null, it closes
      // nothing twice.
      closeTunnel();
      stopSelf();
   }

   @Override
   public void onRevoke() {
      // The system calls this when it takes the VPN away, for example when another VPN app starts.
      disconnect();
      super.onRevoke();
   }

   @Override
   public void onDestroy() {
      closeTunnel();
      super.onDestroy();
   }

   public static final class Companion {
      public Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      public final boolean isConnected() {
         return QuickConnectVpnService.tunnel != null;
      }

      /**
       * Connected while the engine is not running: traffic goes into the tunnel and no further.
       */
      public final boolean isTrafficBlocked() {
         // True between a connect without nativeStart and the engine's start, or after a failed
         // start.
         return isConnected() && !RalsaVoManager.running;
      }
   }
}
