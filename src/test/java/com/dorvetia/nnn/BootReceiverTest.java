/*
 * Drives the boot receiver under Robolectric. boot saves the preferences that
 * QuickConnectVpnService writes on connect, sets the consent result, broadcasts BOOT_COMPLETED and
 * returns the next service start, or null if there is none. A start must happen only with
 * auto_connect on and consent granted, and it must rebuild the connect intent from the saved
 * values, token included.
 */
package com.dorvetia.nnn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import app.ralsavo.VpnCallerToken;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
   private final Application app = RuntimeEnvironment.getApplication();

   private Intent boot(boolean autoConnect, boolean consent) {
      // commit rather than apply, so the values are written before the broadcast.
      app.getSharedPreferences("quick_connect_vpn", 0).edit()
         .putBoolean("auto_connect", autoConnect)
         .putString("last_config_json", "{\"inbounds\":[]}")
         .putString("last_node_id", "node-7")
         .putString("last_app_mode", "exclude")
         .putString("last_app_list", "org.example.a,,org.example.b")
         .commit();
      // A null prepare result means consent is granted; an intent means the dialog is still
      // needed.
      ShadowVpnService.setPrepareResult(consent ? null : new Intent("consent"));
      app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
      // Runs the queued broadcast so the receiver has acted before the checks.
      shadowOf(Looper.getMainLooper()).idle();
      return shadowOf(app).getNextStartedService();
   }

   @Test
   public void bootWithSavedSettingsConnects() {
      Intent start = boot(true, true);
      assertEquals(QuickConnectVpnService.class.getName(), start.getComponent().getClassName());
      assertEquals("connect", start.getAction());
      assertEquals("{\"inbounds\":[]}", start.getStringExtra("config"));
      assertEquals("node-7", start.getStringExtra("nodeId"));
      assertEquals("exclude", start.getStringExtra("appMode"));
      assertEquals(Arrays.asList("org.example.a", "org.example.b"), start.getStringArrayListExtra("appList"));
      // Set, so the service starts the engine itself.
      assertTrue(start.getBooleanExtra("nativeStart", false));
      assertTrue(VpnCallerToken.Companion.hasToken(start));
   }

   @Test
   public void bootIsSkippedWithoutAutoConnect() {
      assertNull(boot(false, true));
   }

   @Test
   public void bootIsSkippedWithoutConsent() {
      assertNull(boot(true, false));
   }
}
