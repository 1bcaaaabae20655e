package app.support;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

public abstract class EndpointUrls {
   // Staging endpoints are only used for debug builds
   public static final boolean isStaging = StringsKt.equals("release", "debug", true);
   /**
    * Each URL is computed once, on first access through its Lazy, and the same string is returned
    * after that.
    */
   public static final Lazy cdnUrl$delegate = LazyKt.lazy(EndpointUrls::cdnUrl_delegate$lambda$0);
   public static final Lazy eventsUrl$delegate = LazyKt.lazy(EndpointUrls::eventsUrl_delegate$lambda$1);
   public static final Lazy errorUrl$delegate = LazyKt.lazy(EndpointUrls::errorUrl_delegate$lambda$2);

   public static final String cdnUrl_delegate$lambda$0() {
      String url;
      if (isStaging) {
         url = "https://cdnstage.vendor.example/app/app_";
      } else {
         url = "https://cdn.vendor.example/app/app_";
      }

      return url;
   }

   public static final String eventsUrl_delegate$lambda$1() {
      String url;
      if (isStaging) {
         url = "https://stage.vendor.example/app.php";
      } else {
         url = "https://aevents.vendor.example/app";
      }

      return url;
   }

   public static final String errorUrl_delegate$lambda$2() {
      String url;
      if (isStaging) {
         url = "https://stage.vendor.example/aerr";
      } else {
         url = "https://aerr.vendor.example/aerr";
      }

      return url;
   }
}
