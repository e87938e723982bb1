package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.location.Address;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.model.AddressInfo;
import app.model.TimingConfig;

/**
 * App utils.
 */
public abstract class AppUtils {

    /**
     * Time format.
     */
    public static String timeFormat = "h:mm a";

    /**
     * Date time format us.
     */
    public static String dateTimeFormatUs = "MM-dd-yyyy h:mm:ss a";

    /**
     * Iso pattern.
     */
    public static String isoPattern = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Sql pattern.
     */
    public static String sqlPattern = "yyyy-MM-dd HH:mm:ss";

    /**
     * File stamp pattern.
     */
    public static String fileStampPattern = "yyyyMMdd-HHmmss";

    /**
     * Long date pattern.
     */
    public static String longDatePattern = "EEE MMM d, yyyy HH:mm:ss";

    /**
     * Month file pattern.
     */
    public static String monthFilePattern = "MMM-dd-yyyy-HH-mm-ss";

    /**
     * Day of year format.
     */
    public static SimpleDateFormat dayOfYearFormat = new SimpleDateFormat("E MMM dd yyyy (D)");

    /**
     * Short date format.
     */
    public static SimpleDateFormat shortDateFormat = new SimpleDateFormat("EEE MMM d, yyyy");

    /**
     * Time formatter.
     */
    public static SimpleDateFormat timeFormatter = new SimpleDateFormat(timeFormat);

    /**
     * Iso formatter.
     */
    public static SimpleDateFormat isoFormatter = new SimpleDateFormat(isoPattern);

    /**
     * Sql formatter.
     */
    public static SimpleDateFormat sqlFormatter = new SimpleDateFormat(sqlPattern);

    /**
     * Us formatter.
     */
    public static SimpleDateFormat usFormatter = new SimpleDateFormat(dateTimeFormatUs);

    /**
     * Day formatter.
     */
    public static SimpleDateFormat dayFormatter = new SimpleDateFormat("dd", Locale.getDefault());

    /**
     * Month formatter.
     */
    public static SimpleDateFormat monthFormatter = new SimpleDateFormat("MMMM", Locale.US);

    /**
     * File formatter.
     */
    public static SimpleDateFormat fileFormatter = new SimpleDateFormat(fileStampPattern, Locale.CANADA);

    /**
     * Long formatter.
     */
    public static SimpleDateFormat longFormatter = new SimpleDateFormat(longDatePattern, Locale.getDefault());

    /**
     * Month file formatter.
     */
    public static SimpleDateFormat monthFileFormatter = new SimpleDateFormat(monthFilePattern, Locale.getDefault());

    /**
     * Milliseconds per second, minute, hour and day.
     */
    static long millisPerSecond = 1000, millisPerMinute = 60 * millisPerSecond, millisPerHour = 60 * millisPerMinute, millisPerDay = 24 * millisPerHour;

    /**
     * Clamp value.
     *
     * @param value     value
     * @param min       min
     * @param max       max
     * @param snapToMin snap to min
     * @param snapToMax snap to max
     * @return v
     */
    public static int clampValue(final int value, final int min, final int max, final boolean snapToMin, final boolean snapToMax) {
        // Values in [min, max] pass through. Out-of-range values at or below zero become
        // max(value, min). Positive ones become min when snapToMin (which wins over snapToMax), max
        // when snapToMax, and otherwise min(value, max). With min 1 and max 10, -3 gives 1, and 15
        // gives 1 with snapToMin or 10 otherwise. Only values at or below zero are raised to min:
        // with min 5, max 10 and no flags, 2 comes back as 2.
        int clamped;
        if (AppUtils.isInRange(value, min, max)) {
            clamped = value;
        } else if (value <= 0) {
            clamped = Math.max(value, min);
        } else {
            if (snapToMin) {
                clamped = min;
            } else if (snapToMax) {
                clamped = max;
            } else {
                clamped = Math.min(value, max);
            }
        }
        return clamped;
    }

    /**
     * Determine if a String is null | blank.
     *
     * @param text text
     * @return b
     */
    public static boolean isBlank(String text) {
        // Same rule as isEmptyOrWhitespace: null, "" and whitespace-only text are blank.
        // Character.isWhitespace does not count the no-break space U+00A0.
        if (text == null) return true;
        StringBuilder builder = new StringBuilder(text);
        for (int ii = 0; ii < text.length(); ++ii) {
            char current = builder.charAt(ii);
            if (!Character.isWhitespace(current)) return false;
        }
        return true;
    }

    /**
     * Returns true when device <code>Configuration</code> orientation is portrait.
     *
     * @param context application context
     * @return b
     */
    public static boolean isPortrait(Context context) {
        final int currentOrientation = AppUtils.getConfiguration(context).orientation;
        return currentOrientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Scales a pixel size by the screen density relative to the 160 dpi baseline.
     *
     * @param px      pixels
     * @param context application context
     * @return scaled px
     */
    public static int scaleForDensity(int px, Context context) {
        // The scale is densityDpi / 160 and the result is truncated toward zero. 100 px at 480 dpi
        // gives 300, 10 px at 240 dpi gives 15, and 1 px at 120 dpi gives 0.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int density = displayMetrics.densityDpi;
        int defaultDensity = DisplayMetrics.DENSITY_DEFAULT;
        float dipDensity = density / (float) defaultDensity;
        return (int) (px * dipDensity);
    }

    /**
     * Gets address info.
     *
     * @param address address
     * @return object
     */
    public static AddressInfo toAddressInfo(Address address) {
        String tempFeatureName = trimToEmpty(address.getFeatureName());
        String tempStreetName = trimToEmpty(address.getThoroughfare());
        String tempAddressNumber = trimToEmpty(address.getSubThoroughfare());
        String tempAddressLines = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "";
        String tempCity = trimToEmpty(address.getLocality());
        String tempPostalCode = trimToEmpty(address.getPostalCode());
        String tempState = trimToEmpty(address.getAdminArea());
        String tempCountry = trimToEmpty(address.getCountryName());
        String tempName, tempAddress, tempPhone, tempWebsite;
        double tempLatitude, tempLongitude;
        // The feature name alone becomes the name only when number, street and address line are
        // all blank.
        if (!isBlank(tempFeatureName) && (isBlank(tempStreetName) && isBlank(tempAddressNumber) && isBlank(tempAddressLines))) {
            tempName = String.format("%s", tempFeatureName);
        } else {
            tempName = String.format("%s %s", tempAddressNumber, tempStreetName);
            // Prefixes "feature - " unless number and street already contain the feature name,
            // ignoring case. Feature "City Hall" with "100" and "Main St" gives "City Hall - 100
            // Main St", while feature "100" gives "100 Main St". An empty feature name is
            // contained in any string, so it never adds a prefix.
            tempName = String.format("%s%s", !tempName.toLowerCase().contains(tempFeatureName.toLowerCase()) ? String.format("%s - ", tempFeatureName) : "", tempName);
        }
        tempAddress = String.format("%s %s, %s %s, %s", tempName, tempCity, tempState, tempPostalCode, tempCountry);
        tempPhone = trimToEmpty(address.getPhone());
        tempWebsite = trimToEmpty(address.getUrl());
        tempLatitude = address.getLatitude();
        tempLongitude = address.getLongitude();
        return new AddressInfo(
                tempFeatureName,
                tempStreetName,
                tempAddressNumber,
                tempName,
                tempCity,
                tempPostalCode,
                tempState,
                tempCountry,
                tempAddress,
                tempWebsite,
                tempPhone,
                tempLatitude,
                tempLongitude
        );
    }

    /**
     * Compile a list of fields and field values of an object.<b>
     * Used mostly for debugging.
     *
     * @param object object
     * @return Describe fields
     */
    public static List describeFields(Object object) throws IllegalAccessException {
        // Modifier.toString gives the whole modifier set in a fixed order, such as "private static
        // final". The list must match that exact string, so it names each private set in turn.
        List<String> excludeModifiers = Arrays.asList("private", "private final", "private static", "private static final", "someModifier");
        List<String> excludeTypes = Arrays.asList("byte[]", "someType");
        List<String> excludeFields = Arrays.asList("ProfilePic", "someField");

        List<String> vars = new ArrayList<>();
        Map<String, Object> keyValuePairs = new HashMap<>();

        // Only fields declared on the object's own class are read, not inherited ones. Reading a
        // field this class cannot access throws IllegalAccessException, which propagates to the
        // caller.
        Field[] allFields = object.getClass().getDeclaredFields();

        for (Field field : allFields) {
            final int modifiers = field.getModifiers();
            final String scope = Modifier.toString(modifiers);
            // Types are compared by simple name, so "byte[]" excludes byte array fields whatever
            // their name.
            final String type = field.getType().getSimpleName();
            final String name = field.getName();
            boolean isNotInclude = (excludeModifiers.contains(scope) || excludeTypes.contains(type) || excludeFields.contains(name));
            if (!isNotInclude) {
                vars.add(field.getName() + " -" + " " + field.get(object));
            }
        }
        return vars;
    }

    /**
     * Get trimmed text.
     *
     * @param textView text view
     * @return t
     */
    public static String getTrimmedText(final TextView textView) {
        // getEditableText returns null for a TextView that is not editable, so this needs an
        // editable view such as an EditText.
        return isEmptyOrWhitespace(textView.getEditableText().toString()) ? "" : textView.getEditableText().toString().trim();
    }

    /**
     * Trim to empty.
     *
     * @param text text
     * @return t
     */
    public static String trimToEmpty(String text) {
        // Null or whitespace-only text becomes "".
        return isEmptyOrWhitespace(text) ? "" : text.trim();
    }

    /**
     * Get title case text.
     *
     * @param textView textView
     * @return textView
     */
    public static String getTitleCaseText(final TextView textView) {
        return AppUtils.toTitleCase(getTrimmedText(textView));
    }

    /**
     * Now.
     *
     * @return t
     */
    public static String now() {
        // Formats the current time with the pattern "MMM-dd-yyyy-HH-mm-ss" in the default locale.
        return monthFileFormatter.format(new Date());
    }

    /**
     * Retrieves application resource configuration.
     *
     * @param context application context
     * @return Configuration configuration
     */
    public static Configuration getConfiguration(Context context) {
        return context.getResources().getConfiguration();
    }

    /**
     * Checks whether an int value is within an inclusive range.
     *
     * @param value value to check
     * @param min          lowest value
     * @param max          highest value
     * @return true when min &lt;= value &lt;= max
     */
    public static boolean isInRange(int value, final int min, final int max) {
        // Both ends are inclusive, and when min is above max nothing is in range.
        return (value >= min && value <= max);
    }

    /**
     * <b>Function:</b> Determines if a String is null or blank.<br/>
     * <ul>
     * <li>{@link Character#isWhitespace(char)} determines this method.</li><br/>
     * <li>Whitespace is anything considered blank characters, such as regular spaces</ li><br/>
     * <li>@{link Character#SPACE_SEPARATOR} char</li>
     * <li>@{link Character#LINE_SEPARATOR} char</li>
     * <li>@{link Character#PARAGRAPH_SEPARATOR} char</li>
     * </ul>
     *
     * @param text String to check
     * @return <li><b>true</b> = String where length == {@link String#trim()}.length() == 0, whitespace comes back this way
     * <li><b>false</b> = String where length > {@link String#trim()}.length() >= 1
     */
    public static boolean isEmptyOrWhitespace(String text) {
        if (text == null)
            return true;
        StringBuilder builder = new StringBuilder(text);
        for (int index = 0; index < text.length(); ++index) {
            char charToExamine = builder.charAt(index);
            if (!Character.isWhitespace(charToExamine))
                return false;
        }
        return true;
    }

    /**
     * Join non empty.
     *
     * @param items             collection 1
     * @param delim             delimiter
     * @return j
     */
    public static String joinNonEmpty(Collection items, String delim) {
        try {
            // Removes "" and null from the caller's collection itself. If removal throws, the
            // error is logged and the join keeps those entries. For example, ["a", "", null, "b"]
            // with ", " gives "a, b".
            items.removeAll(Arrays.asList("", null));
        } catch (Exception ex) {
            AppLog.logError("AppUtility", "appJoin", ex.getMessage());
        }
        StringBuilder sb = new StringBuilder();
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
            sb.append(iter.next());
            // Breaking after the last element puts the delimiter only between elements.
            if (!iter.hasNext()) {
                break;
            }
            sb.append(delim);
        }
        return sb.toString();
    }

    /**
     * Trims the String, capitalizes the first letter of each whitespace-separated word
     * and lower-cases the rest. Returns "" for a null or blank String.
     *
     * @param string The String to convert
     * @return Title case str
     */
    public static String toTitleCase(final String string) {
        // Inner runs of whitespace are kept, so "  hELLO   wORLD " gives "Hello   World". The
        // first character of each word goes through Character.toTitleCase and the rest go to lower
        // case.
        if (isBlank(string)) return "";
        StringBuilder builder = new StringBuilder(string.trim());
        final int strLen = builder.length();
        int index = 0;
        boolean capitalizeNext = true;
        while (index < strLen) {
            char current = builder.charAt(index);
            if (capitalizeNext) {
                if (!Character.isWhitespace(current)) {
                    builder.setCharAt(index, Character.toTitleCase(current));
                    capitalizeNext = false;
                }
            } else if (Character.isWhitespace(current)) {
                capitalizeNext = true;
            } else {
                builder.setCharAt(index, Character.toLowerCase(current));
            }
            ++index;
        }
        return builder.toString();
    }

    /**
     * Calculates the {@link TimingConfig} difference between two dates: the total milliseconds
     * and the whole days, hours, minutes and seconds it contains.
     *
     * @param startDate start date
     * @param endDate end date
     * @return TimingConfig of the time units between the two dates
     */
    public static TimingConfig diffTimes(Date startDate, Date endDate) {
        // Days are fixed 24-hour blocks, so daylight-saving shifts are not counted. For example,
        // 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second. When endDate is earlier, diff is
        // negative, and because integer division truncates toward zero every part is negative or
        // zero.
        long diff = endDate.getTime() - startDate.getTime();
        long days = diff / millisPerDay;
        long remainder = diff % millisPerDay;
        long hours = remainder / millisPerHour;
        remainder %= millisPerHour;
        long minutes = remainder / millisPerMinute;
        remainder %= millisPerMinute;
        long seconds = remainder / millisPerSecond;
        return new TimingConfig(diff, days, hours, minutes, seconds);
    }

    /**
     * Gets os info.
     *
     * @return Android release, version code name and SDK level
     */
    public static String getOsInfo() {
        StringBuilder osInfo = new StringBuilder();
        try {
            Field[] fields;
            osInfo.append("Android ").append(Build.VERSION.RELEASE);
            // VERSION_CODES fields are static, so the object passed to getInt is ignored. The
            // output looks like "Android <release> (<CODE_NAME>) -- SDK <level>", and nothing
            // follows the release when no constant matches SDK_INT.
            fields = Build.VERSION_CODES.class.getFields();
            for (Field field : fields) {
                String fieldName = field.getName();
                Object value1 = new Object();
                int fieldValue = -1;
                fieldValue = field.getInt(value1);
                if (fieldValue == Build.VERSION.SDK_INT) {
                    osInfo.append(" (").append(fieldName).append(") -- ");
                    osInfo.append("SDK ").append(fieldValue);
                }
            }
        } catch (Exception ex) {
            AppLog.logException("AppUtility", "getOSInfo", ex);
        }
        return osInfo.toString();
    }

    /**
     * Gets device info.
     *
     * @param context   context
     * @param delimiter delimiter
     * @return device info
     */
    public static String getDeviceInfo(Context context, String delimiter) {
        List<String> details = new ArrayList<>();
        try {
            // If reading package info fails, the version and OS info lines are skipped, but the
            // build lines below are still added.
            PackageInfo info = PackageUtils.getPackageInfo(context);
            details.add(String.format("%s: %s", "Version Name", info.versionName));
            details.add(String.format("%s: %s", "Version Code", info.versionCode));
            details.add(String.format("%s: %s", "OS Info", getOsInfo()));
        } catch (Exception ex) {
            AppLog.logException("AppUtility", "getDeviceInfo", ex);
        }
        details.add(String.format("%s: %s", "OS Version", System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ")"));
        details.add(String.format("%s: %s", "Device", Build.DEVICE));
        details.add(String.format("%s: %s", "Model", Build.MODEL));
        details.add(String.format("%s: %s", "Product", Build.PRODUCT));
        details.add(String.format("%s: %s", "Manufacturer", Build.MANUFACTURER));
        details.add(String.format("%s: %s", "Hardware", Build.HARDWARE));
        details.add(String.format("%s: %s", "Display", Build.DISPLAY));
        details.add(String.format("%s: %s", "Host", Build.HOST));
        // Each entry carries a label, so none is removed as empty.
        return joinNonEmpty(details, delimiter);
    }
}
