/*
 * Holds process-wide device, app and install referrer details in volatile static fields, so every
 * thread sees the latest assignment.
 */
package app.telemetry;

import installreferrer.InstallReferrerData;

public final class ServiceRegistry {
   public static final ServiceRegistry instance = new ServiceRegistry();
   public static final Object lock = new Object();
   public static volatile AppProcess appProcess;
   public static volatile DeviceInfo deviceDetails;
   public static volatile AppInfo appMetaData;
   public static volatile InstallReferrerData installReferrerData;
}
