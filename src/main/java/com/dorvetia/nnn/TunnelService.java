/*
 * A singleton that wraps the native tunnel calls: start with a config and a file descriptor, stop,
 * get stats as longs, and check whether it is running.
 */
package com.dorvetia.nnn;

public final class TunnelService {
   public static final TunnelService INSTANCE = new TunnelService();

   private TunnelService() {
   }

   public final native boolean TProxyStartService(String config, int fd);

   public final native boolean TProxyStopService();

   public final native long[] TProxyGetStats();

   public final native boolean TProxyIsRunning();

   static {
      // The library is loaded once, when the class initializes, before any native call.
      System.loadLibrary("hev-socks5-tunnel");
   }
}
