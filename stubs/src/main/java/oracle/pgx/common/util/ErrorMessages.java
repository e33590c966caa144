/*
 * Stand-in for the graph server's client API (see README, "Stand-in"): an error message is its key
 * followed by its arguments.
 */
package oracle.pgx.common.util;

import java.util.Arrays;

public final class ErrorMessages {
    private ErrorMessages() {
    }

    public static String getMessage(String key, Object... args) {
        return key + " " + Arrays.toString(args);
    }
}
