/*
 * Restarts the VPN with the last saved settings after the device boots or the app is replaced. It
 * reads the quick_connect_vpn preferences and stops unless auto-connect is on, a non-blank config
 * is saved and VPN permission is already granted. It then builds a connect intent for
 * QuickConnectVpnService that carries the config, node id, app mode and app list, and starts that
 * service.
 */
package com.dorvetia.nnn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.util.Log;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Collection;

import app.ralsavo.VpnCallerToken;

public final class BootReceiver extends BroadcastReceiver {
   public static final BootReceiver.Companion Companion = new BootReceiver.Companion((DefaultConstructorMarker)null);

   @Override
   public void onReceive(Context context, Intent intent) {
      Intrinsics.checkNotNullParameter(context, "context");
      Intrinsics.checkNotNullParameter(intent, "intent");
      String action = intent.getAction();
      if (action != null) {
         // Any other action returns without doing any work.
         if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED) || action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.i("BootReceiver", "Boot/update completed, considering auto-connect VPN");
            SharedPreferences prefs = context.getSharedPreferences("quick_connect_vpn", Context.MODE_PRIVATE);
            boolean autoConnect = prefs.getBoolean("auto_connect", false);
            String configJson = prefs.getString("last_config_json", null);
            // A missing config or one made only of whitespace counts as absent, so auto-connect
            // needs both the flag and a saved config.
            if (!autoConnect || configJson == null || StringsKt.isBlank(configJson)) {
               Log.i("BootReceiver", "auto-connect skipped (autoConnect=" + autoConnect + ", config=" + (configJson != null) + ')');
               return;
            }
            String lastNodeId = prefs.getString("last_node_id", null);
            // A non-null intent from prepare means VPN permission has not been granted, and this
            // path does not ask for it.
            if (VpnService.prepare(context) != null) {
               Log.i("BootReceiver", "VPN permission not granted; skip auto-connect");
               return;
            }
            Intent start = new Intent(context, QuickConnectVpnService.class);
            start.setAction("connect");
            start.putExtra("config", configJson);
            start.putExtra("nodeId", lastNodeId);
            start.putExtra("appMode", prefs.getString("last_app_mode", "all"));
            Collection appListValues;
            String appList = prefs.getString("last_app_list", "");
            if (appList != null) {
               // The app list is stored as one comma-joined string. For example, a,,b splits into
               // a, an empty entry and b; the blank entry is dropped, leaving [a, b]. An empty
               // string gives an empty list.
               Iterable parts = StringsKt.split(appList, new String[]{","}, false, 0);
               if (parts != null) {
                  appListValues = new ArrayList<>();

                  for (Object part : parts) {
                     if (!StringsKt.isBlank((String)part)) {
                        appListValues.add(part);
                     }
                  }
               } else {
                  appListValues = CollectionsKt.emptyList();
               }
            } else {
               appListValues = CollectionsKt.emptyList();
            }
            // The list is copied into an ArrayList so it can be sent as a serializable list extra.
            start.putExtra("appList", new ArrayList(appListValues));
            start.putExtra("nativeStart", true);
            // attachToken is called only after every extra has been set.
            VpnCallerToken.Companion.attachToken(start);
            try {
               // Any exception from starting the service is only logged, and nothing tries again.
               context.startService(start);
            } catch (Exception e) {
               Log.w("BootReceiver", "startService from boot failed: " + e.getMessage());
            }
         }
      }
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
