/*
 * Turns the referrer library's two outcomes into task results tagged "InstallReferrerTask" and
 * passes each one to the stored callback. The conversion data map itself is not forwarded, only a
 * fixed success message.
 */
package app.startup;

import co.dratania.indixital.feature.referrer.ReferrerListener;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class InstallReferrerListener implements ReferrerListener {
   public final Function1 callback;
   public final InstallReferrerTask referrerTask;

   public InstallReferrerListener(Function1 callback, InstallReferrerTask referrerTask) {
      this.callback = callback;
      this.referrerTask = referrerTask;
   }

   @Override
   public final void onConversionDataSuccess(Map data) {
      callback.invoke(new TaskSuccess("InstallReferrerTask", "Install referrer data fetched successfully."));
   }

   @Override
   public final void onConversionDataFail(String error) {
      // A null error message becomes a fixed placeholder, so the failure's Throwable always
      // carries text.
      if (error == null) {
         error = "Unknown error";
      }

      callback.invoke(new TaskFailure("InstallReferrerTask", "Failed to fetch install referrer data.", new Throwable(error)));
   }
}
