/*
 * A process-wide slot read across threads: the service sets and clears it, and the engine reads it
 * when started with no fd.
 */
package app.ralsavo;

/**
 * Holds the tunnel fd that QuickConnectVpnService established, for an engine start that is not
 * given one. Null while there is no tunnel.
 */
public final class VpnFdHolder {
   public static final VpnFdHolder INSTANCE = new VpnFdHolder();
   public static volatile Integer fd = null;

   private VpnFdHolder() {
   }

   public final Integer getFd() {
      return fd;
   }

   public final void setFd(Integer value) {
      fd = value;
   }
}
