package callbacks;

/**
 * A success goes to onSuccess and a failure goes to onFailure, so implementers must handle
 * both.
 */
public interface ResultCallback {
   void onSuccess(Success success);

   void onFailure(Failure failure);
}
