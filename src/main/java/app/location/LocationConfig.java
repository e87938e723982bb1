/*
 * Mutable timing settings in seconds, which LocationHandler converts to milliseconds, plus an
 * empty-string constant.
 */
package app.location;

public abstract class LocationConfig
{
  public static int intervalSeconds = 30;
  public static int fastestIntervalSeconds = 20;
  public static final String emptyString = new String();
}
