/*
 * Guards the VPN service against outside starts. attachToken writes this process's random token
 * into an intent extra, and hasToken compares that extra with it, so an intent built outside this
 * process cannot match.
 */
package app.ralsavo;

import android.content.Intent;

import java.util.UUID;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * A random token made once per process. The VPN service acts only on intents that carry it, so
 * only this app's own components can connect or disconnect the tunnel.
 */
public final class VpnCallerToken {
   public static final VpnCallerToken.Companion Companion = new VpnCallerToken.Companion((DefaultConstructorMarker)null);
   public static final String EXTRA_TOKEN = "callerToken";
   /**
    * Made once when the class loads, so it changes with every new process.
    */
   public static final String token = UUID.randomUUID().toString();

   public static final class Companion {
      public Companion() {
      }

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      public final void attachToken(Intent intent) {
         Intrinsics.checkNotNullParameter(intent, "intent");
         intent.putExtra(VpnCallerToken.EXTRA_TOKEN, VpnCallerToken.token);
      }

      public final boolean hasToken(Intent intent) {
         Intrinsics.checkNotNullParameter(intent, "intent");
         // An intent without the extra gives null here, which never equals the non-null token.
         return Intrinsics.areEqual(intent.getStringExtra(VpnCallerToken.EXTRA_TOKEN), VpnCallerToken.token);
      }
   }
}
