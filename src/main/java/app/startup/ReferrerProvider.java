package app.startup;

import kotlin.jvm.functions.Function1;

/**
 * The callback is supplied after construction through setCallback.
 */
public interface ReferrerProvider {
   String getName();

   void setCallback(Function1 callback);
}
