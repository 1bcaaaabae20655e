/*
 * Adds a string's hash to a running hash, then multiplies by seed.
 */
package installreferrer;

public abstract class HashUtil {
   public static int combineHash(String str, int currentHash, int seed) {
      return (str.hashCode() + currentHash) * seed;
   }
}
