/*
 * Runs a Quick Settings tile that turns the VPN on and off. A tap disconnects when
 * QuickConnectVpnService reports a connection. Otherwise it starts the service from the settings
 * saved in the quick_connect_vpn preferences, or opens MainActivity when no config is saved or VPN
 * permission is missing. refreshTile copies the service's connected and traffic-blocked state onto
 * the tile; it runs after each start or stop request and whenever the tile starts listening.
 */
package com.dorvetia.nnn;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.SystemClock;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;

import app.ralsavo.VpnCallerToken;

public final class QuickConnectTileService extends TileService {
   public static final QuickConnectTileService.Companion Companion = new QuickConnectTileService.Companion((DefaultConstructorMarker)null);
   /**
    * The elapsedRealtime of the last accepted tap. It starts at zero, so the first tap passes
    * unless the device booted less than a second ago.
    */
   public long lastClickTime;

   public final void toggleConnection() {
      long now = SystemClock.elapsedRealtime();
      // ignore taps that come within a second of the last one
      if (now - this.lastClickTime < 1000L) {
         return;
      }
      // The time is recorded before any branch, so a tap that ends by opening the app also starts
      // the one-second window.
      this.lastClickTime = now;
      SharedPreferences prefs = getSharedPreferences("quick_connect_vpn", MODE_PRIVATE);
      if (QuickConnectVpnService.Companion.isConnected()) {
         Intent stop = new Intent(this, QuickConnectVpnService.class);
         stop.setAction("disconnect");
         VpnCallerToken.Companion.attachToken(stop);
         try {
            startService(stop);
         } catch (Exception e) {
            Log.w("QuickConnectTile", "tile disconnect failed: " + e.getMessage());
         }
         // Reads the service status right after sending the request, without waiting for the
         // service to handle it.
         refreshTile();
         return;
      }
      String configJson = prefs.getString("last_config_json", null);
      // prepare returns null only when VPN permission has already been granted.
      boolean permitted = VpnService.prepare(this) == null;
      if (configJson != null && !StringsKt.isBlank(configJson) && permitted) {
         Intent start = new Intent(this, QuickConnectVpnService.class);
         start.setAction("connect");
         start.putExtra("config", configJson);
         start.putExtra("nodeId", prefs.getString("last_node_id", null));
         start.putExtra("appMode", prefs.getString("last_app_mode", "all"));
         String appList = prefs.getString("last_app_list", "");
         Iterable parts;
         Collection appListValues;
         // Parsed the same way as at boot: split on commas with blank entries dropped, so an empty
         // string gives an empty list.
         if (appList != null && (parts = StringsKt.split(appList, new String[]{","}, false, 0)) != null) {
            appListValues = new ArrayList<>();

            for (Object part : parts) {
               if (!StringsKt.isBlank((String)part)) {
                  appListValues.add(part);
               }
            }
         } else {
            appListValues = CollectionsKt.emptyList();
         }
         start.putExtra("appList", new ArrayList(appListValues));
         // The session id is tile- followed by the current wall-clock milliseconds, so it is
         // unique only down to the millisecond.
         start.putExtra("trafficSessionId", "tile-" + System.currentTimeMillis());
         // Unlike the boot path, the tile also sends the traffic node, API base and device id; the
         // saved node id is read again here for trafficNodeId.
         start.putExtra("trafficNodeId", prefs.getString("last_node_id", null));
         start.putExtra("apiBase", prefs.getString("last_api_base", null));
         start.putExtra("deviceId", prefs.getString("last_device_id", null));
         start.putExtra("nativeStart", true);
         VpnCallerToken.Companion.attachToken(start);
         try {
            startService(start);
         } catch (Exception e) {
            Log.w("QuickConnectTile", "tile connect failed: " + e.getMessage());
         }
         refreshTile();
         return;
      }
      // Reached when the config is missing or blank, or when permission has not been granted; the
      // app is opened instead of starting the service.
      Log.i("QuickConnectTile", "tile connect fallback to app (config=" + (configJson != null) + ", permitted=" + permitted + ')');
      Intent openApp = new Intent(this, MainActivity.class);
      // NEW_TASK is needed to start an activity from a service, and CLEAR_TASK replaces any task
      // the app already has.
      openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivityAndCollapse(openApp);
   }

   public final void refreshTile() {
      Tile tile = getQsTile();
      // getQsTile can return null when no tile is bound, and then nothing is updated.
      if (tile == null) {
         return;
      }
      QuickConnectVpnService.Companion status = QuickConnectVpnService.Companion;
      if (status.isConnected()) {
         // When connected, the label also reflects whether traffic is blocked.
         tile.setState(Tile.STATE_ACTIVE);
         tile.setLabel(status.isTrafficBlocked() ? "\u6d41\u91cf\u5df2\u963b\u65ad" : "\u4e71\u8fde \u00b7 \u5df2\u8fde\u63a5");
      } else {
         tile.setState(Tile.STATE_INACTIVE);
         tile.setLabel("\u4e71\u8fde \u00b7 \u672a\u8fde\u63a5");
      }
      // The new state and label take effect only after updateTile is called.
      tile.updateTile();
   }

   @Override
   public void onClick() {
      super.onClick();
      toggleConnection();
   }

   @Override
   public void onStartListening() {
      super.onStartListening();
      // The tile state is refreshed each time the tile becomes visible, so it matches the service
      // even if the service changed while the tile was hidden.
      refreshTile();
   }

   /**
    * An empty companion with no members.
    */
   public static final class Companion {
      public Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }
   }
}
