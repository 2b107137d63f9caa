/*
 * At launch, opens the system VPN consent dialog when consent is still missing, so later service
 * starts can establish the tunnel.
 */
package com.dorvetia.nnn;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

public final class MainActivity extends Activity {
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A non-null prepare result is the system's VPN consent dialog.
      Intent consent = VpnService.prepare(this);
      if (consent != null) {
         startActivityForResult(consent, 1);
      }
   }
}
