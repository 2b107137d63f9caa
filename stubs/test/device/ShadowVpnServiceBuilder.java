// Stand-in for the VPN device: Robolectric's VpnService.Builder gives no tunnel. This shadow
// records what the app asks of the interface and establishes a real fd from
// ParcelFileDescriptor.createPipe(); the other end stays in `peer`, where a test writes packets.
package device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
   public static final List<String> allowedApps = new ArrayList<>();
   public static final List<String> disallowedApps = new ArrayList<>();
   public static ParcelFileDescriptor peer;

   @RealObject private VpnService.Builder builder;

   @Implementation
   protected VpnService.Builder addAddress(String address, int prefixLength) {
      return builder;
   }

   @Implementation
   protected VpnService.Builder addRoute(String address, int prefixLength) {
      return builder;
   }

   @Implementation
   protected VpnService.Builder addAllowedApplication(String packageName) {
      // Records any name, while Android throws NameNotFoundException for a package that is not
      // installed.
      allowedApps.add(packageName);
      return builder;
   }

   @Implementation
   protected VpnService.Builder addDisallowedApplication(String packageName) {
      disallowedApps.add(packageName);
      return builder;
   }

   @Implementation
   protected ParcelFileDescriptor establish() throws IOException {
      // Always gives a pipe end, while Android's establish gives null without VPN consent.
      ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
      peer = pipe[1];
      return pipe[0];
   }
}
