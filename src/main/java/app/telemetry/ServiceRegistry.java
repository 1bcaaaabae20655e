package app.telemetry;

import app.telemetry.DeviceInfo;

public final class ServiceRegistry {
   public static final ServiceRegistry instance = new ServiceRegistry();
   /**
    * Volatile so a value set on one thread is seen by others. Fields stay null until assigned.
    */
   public static volatile AppProcess urls;
   public static volatile DeviceInfo referrerProvider;
   public static volatile AppInfo resultCallback;
   public static volatile InstallReferrerData handler;
}
