/*
 * Three consecutive integer resource identifiers kept as compile-time constants.
 */
package app.ids;

public final class ResourceIds {
   public static final int firstId = 2131099735;
   public static final int secondId = 2131099736;
   public static final int thirdId = 2131099737;
}
