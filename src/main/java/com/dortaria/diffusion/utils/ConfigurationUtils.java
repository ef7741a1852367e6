package com.dortaria.diffusion.utils;

/**
 * A set of common methods used for parsing configuration elements.
 *
 */
public final class ConfigurationUtils {

    private ConfigurationUtils()  {
    }

    /**
     * Converts an age expressed as a positive integer with an optional
     * suffix to the equivallent number of milliseconds.
     * <p>
     * The suffix s, m, h or d is used to hold the units in of time to use.
     * It represents "seconds", "minutes", "hours", "days".
     * If no suffix is given the number of milliseconds is assumed.
     *
     * @param time The times to convert.
     * @return The number of milliseconds.
     * @throws IllegalArgumentException If the suffix is not recognised.
     */
    public static long millisNumberConverter(
        String time) throws IllegalArgumentException {

        // An empty string fails here with StringIndexOutOfBoundsException, not
        // IllegalArgumentException.
        char suffix = time.charAt(time.length() - 1);
        if (Character.isLetter(suffix)) {

            // A non-numeric prefix, or a bare suffix such as "s", throws NumberFormatException,
            // which is a subclass of IllegalArgumentException.
            final long num =
                Long.parseLong(time.substring(0, time.length() - 1));
            // Lower-casing makes "10S" and "10s" equivalent.
            suffix = Character.toLowerCase(suffix);
            switch (suffix) {
            // Example: "90s" gives 90000 and "2h" gives 7200000. The multiplications are not
            // checked for long overflow, and a negative number is accepted.
            case 's':
                return num * 1000;

            case 'm':
                return num * 1000 * 60;

            case 'h':
                return num * 1000 * 60 * 60;

            case 'd':
                return num * 1000 * 60 * 60 * 24;

            default:
                throw new IllegalArgumentException(
                    "Invalid time " + time);
            }
        } else {
            // No letter suffix means the value is already milliseconds, so "1500" gives 1500.
            return Long.parseLong(time);
        }
    }

    /**
     * Converts a number expressed as a positive integer with an optional
     * suffix to the equivalent number of bytes.
     * <p>
     * The suffix k, m or g is used to hold the units in of permissions to use.
     * It represents kilobytes, megabytes or gigabytes. The letters are
     * case-insensitive.
     * If no suffix is given the number of bytes is assumed.
     *
     * @param number The number to convert to an integer number of bytes.
     * @return The number of bytes that the property represents, may be up to
     * Integer.MAX_VALUE.
     * @throws IllegalArgumentException If the property value is malformed or
     * the number of bytes would be more than Integer.MAX_VALUE.
     */
    public static int byteNumberConverter(String number) {
        // Malformed input surfaces as IllegalArgumentException or NumberFormatException from the
        // long parser.
        final long longBytes = longByteNumberConverter(number);

        // Values greater than Integer.MAX_VALUE can't be represented as ints
        if (longBytes > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Can't represent " + number
                + " as an int");
        }

        // The cast is exact because the value was checked against Integer.MAX_VALUE above.
        return (int) longBytes;
    }

    /**
     * Converts a number expressed as a long positive integer with an optional
     * suffix to the equivalent number of bytes.
     * <p>
     * The suffix k, m or g is used to hold the units in of permissions to use.
     * It represents kilobytes, megabytes or gigabytes. The letters are
     * case-insensitive.
     * If no suffix is given the number of bytes is assumed.
     *
     * @param number The number to convert to an long number of bytes.
     * @return The number of bytes that the property represents, may be up to
     * 2^63-1.
     * @throws IllegalArgumentException If the property value is malformed or
     * the number of bytes would be more than Long.MAX_VALUE.
     */
    public static long longByteNumberConverter(String number) {
        // An empty string fails here with StringIndexOutOfBoundsException.
        final char suffix = number.charAt(number.length() - 1);
        if (!Character.isLetter(suffix)) {
            // No suffix means value is in bytes
            return Long.parseLong(number, 10);
        }

        // Example: "4k" parses 4, which the switch then scales to 4096.
        final long num =
            Long.parseLong(number.substring(0, number.length() - 1), 10);

        final long valueInBytes;
        switch (Character.toLowerCase(suffix)) {
            case 'k':
                valueInBytes = num * KILOBYTE;
                break;
            case 'm':
                valueInBytes = num * MEGABYTE;
                break;
            case 'g':
                valueInBytes = num * GIGABYTE;
                break;
            default:
                throw new IllegalArgumentException("Invalid suffix " + number);
        }
        // This catches an overflow only when the product wraps to a negative value; it also
        // rejects a negative number given with a suffix.
        if (valueInBytes < 0) {
            throw new IllegalArgumentException(
                "Invalid number out of range " + number);
        }

        return valueInBytes;
    }

    /**
     * A constant for scaling to gigabytes.
     */
    private static final int GIGABYTE = 1024 * 1024 * 1024;

    /**
     * A constant for scaling to megabytes.
     */
    private static final int MEGABYTE = 1024 * 1024;

    /**
     * A constant for scaling to kilobytes.
     */
    private static final int KILOBYTE = 1024;

    /**
     * Converts a number of bytes to a string representation.
     * Note: Returns 1023 as 1023 bytes and 1024 as 1K; larger values are
     * rounded to the nearest unit.
     *
     * @param bytes The non-negative number of bytes.
     * @return The number of bytes either as a exact number or an approximate
     * number K, M or G.
     */
    public static String byteNumberToSizeConverter(long bytes) {
        // Zero is allowed and falls through to "0 bytes".
        if (bytes < 0) {
            throw new IllegalArgumentException(
                "Number of bytes must be positive");
        }

        // Special case so that a single byte reads "1 byte" and not "1 bytes".
        if (bytes == 1) {
            return "1 byte";
        }

        // msb is the bit length of the value, so 1024 has msb 11 and is the first value shown in
        // K.
        int msb = 64 - Long.numberOfLeadingZeros(bytes);

        // Adding half a unit before the shift rounds to the nearest unit; for example 1536 becomes
        // 2048, which gives "2K". A value of 1023 stays in bytes.
        if (msb > 30) {
            bytes += GIGABYTE / 2;
            return numberWithUnit((bytes) >> 30, 'G');
        }
        if (msb > 20) {
            bytes += MEGABYTE / 2;
            return numberWithUnit(bytes >> 20, 'M');
        }
        if (msb > 10) {
            bytes += KILOBYTE / 2;
            return numberWithUnit(bytes >> 10, 'K');
        }
        return bytes + " bytes";
    }

    /**
     * Combine a number of units with the unit indicator to produce a result.
     *
     * @param number The number of units.
     * @param unit The actual character unit.
     * @return The unit represented by the number and the unit indicator.
     */
    private static String numberWithUnit(long number, char unit) {
        return Long.toString(number) + unit;
    }
}
