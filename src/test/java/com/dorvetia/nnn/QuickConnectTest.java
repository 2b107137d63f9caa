/*
 * Drives the tile, the VPN service and MainActivity together under Robolectric. tap clicks the
 * tile and returns the service intent it started, or null. deliver hands an intent to one service
 * instance, created on first use. label refreshes the tile and reads its text.
 * ShadowVpnServiceBuilder records the allowed and disallowed apps and gives a pipe end as the
 * tunnel, and tearDown destroys the service so its onDestroy closes any tunnel before the next
 * test.
 */
package com.dorvetia.nnn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import app.ralsavo.RalsaVoManager;
import app.ralsavo.RalsaVoManagerTest;
import app.ralsavo.VpnCallerToken;
import app.ralsavo.VpnFdHolder;
import device.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class QuickConnectTest {
   private final Application app = RuntimeEnvironment.getApplication();
   private final SharedPreferences prefs = app.getSharedPreferences("quick_connect_vpn", 0);
   private QuickConnectTileService tile;
   private ServiceController<QuickConnectVpnService> vpn;

   @Before
   public void setUp() {
      // These static lists outlive each test, so they are emptied first.
      ShadowVpnServiceBuilder.allowedApps.clear();
      ShadowVpnServiceBuilder.disallowedApps.clear();
      tile = Robolectric.setupService(QuickConnectTileService.class);
      // the clock starts at 100 ms; the first tap must fall outside the 1 s debounce
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
   }

   @After
   public void tearDown() {
      if (vpn != null) {
         vpn.destroy();
      }
   }

   private Intent tap() {
      tile.onClick();
      return shadowOf(app).getNextStartedService();
   }

   private void deliver(Intent intent) {
      // Later intents reach the same instance, so vpn.get() below is the service that stopped
      // itself.
      vpn = vpn == null ? Robolectric.buildService(QuickConnectVpnService.class, intent).create() : vpn.withIntent(intent);
      vpn.startCommand(0, 1);
   }

   private String label() {
      tile.onStartListening();
      return tile.getQsTile().getLabel().toString();
   }

   /**
    * Builds a connect intent the way the app's own components send it, token attached and without
    * nativeStart.
    */
   private Intent connect(String appMode, String... apps) {
      Intent intent = new Intent(app, QuickConnectVpnService.class).setAction("connect")
         .putExtra("config", "{\"inbounds\":[]}").putExtra("nodeId", "node-7").putExtra("appMode", appMode)
         .putStringArrayListExtra("appList", new ArrayList<>(Arrays.asList(apps)));
      VpnCallerToken.Companion.attachToken(intent);
      return intent;
   }

   @Test
   public void tapConnectsAndStartsTheEngineThenTapDisconnects() throws InterruptedException {
      // Needed because this test starts the real engine.
      app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
      // The saved settings that the tile reads on a tap.
      prefs.edit().putString("last_config_json", RalsaVoManagerTest.GOOD)
         .putString("last_node_id", "node-7").putString("last_app_list", "org.example.a").commit();
      ShadowVpnService.setPrepareResult(null);
      Intent start = tap();
      assertEquals("connect", start.getAction());
      // The tile puts the saved node id under trafficNodeId.
      assertEquals("node-7", start.getStringExtra("trafficNodeId"));
      assertNull("a second tap within 1 s is ignored", tap());
      deliver(start);
      // Polls up to 100 times at 100 ms, 10 s in all, for the engine thread that nativeStart set
      // off.
      for (int i = 0; i < 100 && !RalsaVoManager.running; i++) {
         Thread.sleep(100);
      }
      assertTrue(QuickConnectVpnService.Companion.isConnected());
      // The engine is running, so the tunnel is not a dead end.
      assertFalse(QuickConnectVpnService.Companion.isTrafficBlocked());
      assertEquals("\u4e71\u8fde \u00b7 \u5df2\u8fde\u63a5", label());
      // The tile rebuilt this list from the saved comma string.
      assertEquals(Arrays.asList("org.example.a"), start.getStringArrayListExtra("appList"));

      // Moves the clock past the 1 s debounce so that this tap counts.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
      // A tap while connected sends disconnect, which also stops the engine.
      deliver(tap());
      assertFalse(QuickConnectVpnService.Companion.isConnected());
      assertFalse(RalsaVoManager.running);
   }

   @Test
   public void tapWithoutSavedConfigOpensTheApp() {
      ShadowVpnService.setPrepareResult(null);
      // With no saved config, the tile starts no service and opens MainActivity instead.
      assertNull(tap());
      assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
   }

   @Test
   public void mainActivityAsksForVpnConsent() {
      Intent consent = new Intent("consent");
      ShadowVpnService.setPrepareResult(consent);
      MainActivity activity = Robolectric.setupActivity(MainActivity.class);
      // MainActivity forwards exactly the intent that prepare returned.
      assertEquals(consent, shadowOf(activity).getNextStartedActivityForResult().intent);
   }

   @Test
   public void connectSavesSettingsAndTileShowsTrafficBlockedUntilDisconnect() {
      // No nativeStart, so the tunnel is up with no engine and traffic counts as blocked.
      deliver(connect("include", "org.example.a", "org.example.b"));
      assertTrue(QuickConnectVpnService.Companion.isConnected());
      assertTrue(QuickConnectVpnService.Companion.isTrafficBlocked());
      assertEquals("\u6d41\u91cf\u5df2\u963b\u65ad", label());
      // The pipe end from the shadow builder has a real, positive fd.
      assertTrue(VpnFdHolder.INSTANCE.getFd() > 0);
      assertEquals("{\"inbounds\":[]}", prefs.getString("last_config_json", null));
      assertEquals("node-7", prefs.getString("last_node_id", null));
      assertEquals("include", prefs.getString("last_app_mode", null));
      assertEquals("org.example.a,org.example.b", prefs.getString("last_app_list", null));
      // Include mode allows just the listed apps and adds no package of its own.
      assertEquals(Arrays.asList("org.example.a", "org.example.b"), ShadowVpnServiceBuilder.allowedApps);
      assertEquals(0, ShadowVpnServiceBuilder.disallowedApps.size());

      Intent stop = tap();
      assertEquals("disconnect", stop.getAction());
      deliver(stop);
      assertFalse(QuickConnectVpnService.Companion.isConnected());
      assertNull(VpnFdHolder.INSTANCE.getFd());
      assertTrue(shadowOf(vpn.get()).isStoppedBySelf());
      assertEquals("\u4e71\u8fde \u00b7 \u672a\u8fde\u63a5", label());
   }

   @Test
   public void excludeModeKeepsTheListedAppsAndThisAppOutside() {
      deliver(connect("exclude", "org.example.a"));
      // The listed apps come first, then this app's own package.
      assertEquals(Arrays.asList("org.example.a", app.getPackageName()), ShadowVpnServiceBuilder.disallowedApps);
   }

   @Test
   public void startWithoutTokenChangesNothing() {
      Intent forged = connect("all");
      // Without the extra, the service must neither connect nor save settings.
      forged.removeExtra(VpnCallerToken.EXTRA_TOKEN);
      deliver(forged);
      assertFalse(QuickConnectVpnService.Companion.isConnected());
      assertNull(prefs.getString("last_config_json", null));
   }
}
