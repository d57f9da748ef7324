/*
 * Integer ids for binding variables, used as indexes into the mapper's name table.
 */
package tw.com.bralavia.blers232;

public class BR {
  public static final int _all = 0;
  public static final int device = 1;
  public static final int vm = 2;
}
