package callbacks;

/**
 * A success goes to onProviderReady and a failure goes to onResult, so implementers must handle
 * both.
 */
public interface ResultCallback {
   void onProviderReady(Success success);

   void onResult(Failure failure);
}
