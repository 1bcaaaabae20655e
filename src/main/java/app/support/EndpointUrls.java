/*
 * Builds the CDN, events and error URLs, choosing staging or production hosts by the build-type
 * flag, then lets a system property redirect the scheme and host; each URL is computed once, on
 * first access.
 */
package app.support;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;
import java.util.regex.Matcher;

public abstract class EndpointUrls {
   // Staging endpoints are only used for debug builds
   public static final boolean isStaging = StringsKt.equals("release", "debug", true);
   /**
    * Lazy values fix each URL on first read, so the endpoint property must be set before then;
    * later changes to it are not seen.
    */
   public static final Lazy<String> cdnUrl = LazyKt.lazy(EndpointUrls::buildCdnUrl);
   public static final Lazy<String> eventsUrl = LazyKt.lazy(EndpointUrls::buildEventsUrl);
   public static final Lazy<String> errorUrl = LazyKt.lazy(EndpointUrls::buildErrorUrl);

   public static final String buildCdnUrl() {
      String url;
      if (isStaging) {
         url = "https://cdnstage.vendor.example/app/app_";
      } else {
         url = "https://cdn.vendor.example/app/app_";
      }

      return withEndpoint(url);
   }

   public static final String buildEventsUrl() {
      String url;
      if (isStaging) {
         url = "https://stage.vendor.example/app.php";
      } else {
         url = "https://aevents.vendor.example/app";
      }

      return withEndpoint(url);
   }

   public static final String buildErrorUrl() {
      String url;
      if (isStaging) {
         url = "https://stage.vendor.example/aerr";
      } else {
         url = "https://aerr.vendor.example/aerr";
      }

      return withEndpoint(url);
   }

   /**
    * The system property indixital.endpoint, such as http://127.0.0.1:8089, takes the place of the
    * URL's scheme and host; unset, the URL stays as written.
    */
   static String withEndpoint(String url) {
      String endpoint = System.getProperty("indixital.endpoint");
      return endpoint == null ? url : url.replaceFirst("^https?://[^/]+", Matcher.quoteReplacement(endpoint));
   }
}
