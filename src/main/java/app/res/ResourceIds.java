package app.res;

/**
 * Compile-time constants are copied into callers, so changing them means rebuilding those callers.
 */
public abstract class ResourceIds
{
  public static final int firstResId =  2131427330;
  public static final int secondResId = 2131427385;
}
