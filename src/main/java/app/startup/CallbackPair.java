package app.startup;

import kotlin.jvm.functions.Function1;

/**
 * Both references are final, so a pair cannot be changed after it is constructed.
 */
public final class CallbackPair {
   public final Function1 callback;
   public final AdvertisingIdTask listener;

   public CallbackPair(Function1 callback, AdvertisingIdTask listener) {
      this.callback = callback;
      this.listener = listener;
   }

   /**
    * Hands the advertising id task's result on to the coordinator's callback.
    */
   public void onResult(TaskResult result) {
      callback.invoke(result);
   }
}
