package app.util;

/**
 * App config.
 */
public abstract class AppConfig {
    /**
     * Api key header.
     */
    public static String apiKeyHeader = "APIKEY";

    /**
     * Api key.
     */
    public static String apiKey = "YOUR_API_KEY";

    /**
     * Set once the device info has been logged.
     */
    public static boolean deviceInfoLogged = false;

    /**
     * Base url; the system property app.baseUrl overrides it.
     */
    public static String baseUrl = System.getProperty("app.baseUrl", "https://api.company.example");

    /**
     * Registrations url.
     */
    public static final String registrationsUrl = baseUrl + "/Registrations";

    /**
     * Notifications url.
     */
    public static final String notificationsUrl = baseUrl + "/Notifications/GetNotificationsForApp";

    /**
     * Log tag.
     */
    public static String logTag = "MyAppUtilities";

    /**
     * Thumbnail width.
     */
    public static int thumbnailWidth = 256;

    /**
     * Thumbnail height.
     */
    public static int thumbnailHeight = 256;
}
