/*
 * Runs the real engine under Robolectric. RalsaVoManager.startService launches sing-box from the
 * native library folder set in setUp and drives a tunnel over one end of a pipe, while the test
 * writes packets into the other end. Each test gets a new pipe, and tearDown stops the engine,
 * closes both ends and clears VpnFdHolder, so nothing carries into the next test.
 */
package app.ralsavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RalsaVoManagerTest {
   public static final String INBOUND = "\"inbounds\":[{\"type\":\"mixed\",\"listen\":\"127.0.0.1\",\"listen_port\":2080}]";
   public static final String GOOD = "{" + INBOUND + "}";
   private final Application app = RuntimeEnvironment.getApplication();
   private final RalsaVoManager engine = RalsaVoManager.INSTANCE;
   private ParcelFileDescriptor[] tun;

   @Before
   public void setUp() throws IOException {
      // the installer's folder for native libraries, where the build puts libsingbox.so
      app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
      tun = ParcelFileDescriptor.createPipe();
   }

   @After
   public void tearDown() throws IOException {
      engine.stopService();
      tun[0].close();
      tun[1].close();
      VpnFdHolder.INSTANCE.setFd(null);
   }

   private static String ruleSetConfig(String path) {
      return "{" + INBOUND + ",\"route\":{\"rule_set\":[{\"tag\":\"geoip-cn\",\"type\":\"local\",\"format\":\"binary\",\"path\":\""
         + path + "\"}],\"rules\":[{\"rule_set\":\"geoip-cn\",\"outbound\":\"direct\"},{\"protocol\":\"dns\",\"outbound\":\"dns-out\"}]}}";
   }

   /**
    * Builds a zeroed IPv4 packet with version 4, a five-word header and the total length
    * big-endian in bytes 2 and 3; 1500 gives 0x05 and 0xDC.
    */
   private static byte[] ipv4Packet(int length) {
      byte[] packet = new byte[length];
      packet[0] = 0x45;
      packet[2] = (byte)(length >> 8);
      packet[3] = (byte)length;
      return packet;
   }

   private String launchedConfig() throws IOException {
      return new String(Files.readAllBytes(RalsaVoManager.configFile.toPath()), "UTF-8");
   }

   @Test
   public void startRunsSingBoxAndTunnelAndStopCleansUp() throws Exception {
      File stale = new File(app.getFilesDir(), "ralsavo_config_old.json");
      // A leftover config from an earlier run, which a start must delete.
      stale.createNewFile();
      assertTrue(engine.startService(GOOD, tun[0].getFd(), app));
      assertTrue(RalsaVoManager.running);
      assertFalse(stale.exists());
      // Connecting proves that the inbound is listening.
      new Socket("127.0.0.1", 2080).close();
      assertTrue(engine.getLogText().contains("[sing-box] inbound/mixed started at 127.0.0.1:2080"));
      try (FileOutputStream out = new FileOutputStream(tun[1].getFileDescriptor())) {
         out.write(ipv4Packet(60));
         out.write(ipv4Packet(1500));
      }
      long[] stats = engine.getTunnelStats();
      // Polls up to 100 times at 50 ms, 5 s in all, until both packets are counted.
      for (int i = 0; i < 100 && stats[0] < 2; i++) {
         Thread.sleep(50);
         stats = engine.getTunnelStats();
      }
      // Two packets and 60 + 1500 = 1560 bytes in the first two slots; the other two slots stay
      // zero.
      assertArrayEquals(new long[]{2, 1560, 0, 0}, stats);

      // Taken before stopService, so the deletion checks look at the files this run wrote.
      File config = RalsaVoManager.configFile;
      File tunnelConfig = RalsaVoManager.tun2socksConfigFile;
      engine.stopService();
      assertFalse(RalsaVoManager.running);
      assertFalse(config.exists());
      assertFalse(tunnelConfig.exists());
      // Stopping also empties the log and drops the stats.
      assertEquals("", engine.getLogText());
      assertNull(engine.getTunnelStats());
   }

   @Test
   public void refusedConfigReportsExitCodeAndOutput() throws Exception {
      try {
         // Truncated JSON makes sing-box exit with code 1; the message gives the fixed prefix with
         // that code, then sing-box's own output.
         engine.startService("{\"inbounds\":", tun[0].getFd(), app);
         fail("sing-box accepted a broken config");
      } catch (RuntimeException e) {
         assertTrue(e.getMessage(), e.getMessage().startsWith("sing-box \u542f\u52a8\u5931\u8d25\uff0c\u9000\u51fa\u7801: 1\n"));
         assertTrue(e.getMessage(), e.getMessage().contains("FATAL decode config"));
      }
      assertFalse(RalsaVoManager.running);
   }

   @Test
   public void interruptedStartStopsSingBox() throws Exception {
      // With the flag already set, startService throws InterruptedException, and the JVM must then
      // have no child process left.
      Thread.currentThread().interrupt();
      try {
         engine.startService(GOOD, tun[0].getFd(), app);
         fail("start went on after an interrupt");
      } catch (InterruptedException e) {
         assertEquals(0, ProcessHandle.current().children().count());
      }
   }

   @Test
   public void assetsRuleSetIsExtractedAndRewritten() throws Exception {
      assertTrue(engine.startService(ruleSetConfig("ASSETS://rules/geoip-cn.srs"), tun[0].getFd(), app));
      File srs = new File(app.getFilesDir(), "rules/geoip-cn.srs");
      assertTrue(srs.length() > 0);
      assertTrue(launchedConfig().contains("\"path\":\"" + srs.getAbsolutePath() + "\""));
   }

   @Test
   public void missingAssetFallsBackToFullProxyConfig() throws Exception {
      // This asset does not exist, so the start still succeeds, with the rule set removed from the
      // config.
      assertTrue(engine.startService(ruleSetConfig("ASSETS://rules/geosite-cn.srs"), tun[0].getFd(), app));
      assertFalse(launchedConfig().contains("rule_set"));
   }

   @Test
   public void stripChinaRuleSetDropsRuleSetsAndTheirRules() {
      // The rule_set array and every rule that names a rule set are removed; other rules keep
      // their order.
      String stripped = engine.stripChinaRuleSet(ruleSetConfig("/x.srs"));
      assertEquals("{" + INBOUND + ",\"route\":{\"rules\":[{\"protocol\":\"dns\",\"outbound\":\"dns-out\"}]}}", stripped);
      String onlyRuleSetRules = "{\"route\":{\"rule_set\":[],\"rules\":[{\"rule_set\":\"geoip-cn\"}]}}";
      // A rules list left empty is removed along with the rule_set key, leaving an empty route.
      assertEquals("{\"route\":{}}", engine.stripChinaRuleSet(onlyRuleSetRules));
      String other = "{ \"route\": {\"rules\": [{\"protocol\": \"dns\"}]} }";
      // Input with nothing to strip, or that is not JSON, comes back as the same instance.
      assertSame(other, engine.stripChinaRuleSet(other));
      assertSame("not json", engine.stripChinaRuleSet("not json"));
   }

   @Test
   public void tunFdIsTakenFromTheHolderWhenNoneIsGiven() throws Exception {
      VpnFdHolder.INSTANCE.setFd(tun[0].getFd());
      // An fd of 0 means none was given, so the engine takes it from VpnFdHolder.
      assertTrue(engine.startService(GOOD, 0, app));
      try (FileOutputStream out = new FileOutputStream(tun[1].getFileDescriptor())) {
         out.write(ipv4Packet(20));
      }
      Thread.sleep(300);
      assertEquals(1, engine.getTunnelStats()[0]);
   }

   @Test
   public void extractBinaryGivesAnExecutableFromTheAssets() throws Exception {
      File target = new File(Files.createTempDirectory("bin").toFile(), "sing-box");
      // The same File object comes back, made executable, holding a script that starts with #!.
      assertSame(target, engine.extractBinary(app, target));
      assertTrue(target.canExecute());
      assertTrue(new String(Files.readAllBytes(target.toPath()), "UTF-8").startsWith("#!"));
   }
}
