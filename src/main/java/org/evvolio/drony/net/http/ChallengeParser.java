/*
 * Static helpers with no state. parse skips the scheme word, then walks the name=value pairs from
 * left to right. A quoted value runs up to its closing quote, and an unquoted one runs up to the
 * next comma. Names are lower-cased, and a repeated name keeps its last value.
 */
package org.evvolio.drony.net.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the parameters of an authentication challenge such as
 * {@code Digest realm="r", nonce="n", qop="auth,auth-int"}.
 */
public class ChallengeParser {

    /** Strips one pair of surrounding double quotes. */
    public static String unquote(String value) {
        if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
            return value.substring(1, value.length() - 1);
        return value;
    }

    /** The scheme's parameters by lower-case name; commas inside quoted values are kept. */
    public static Map<String, String> parse(String challenge) {
        Map<String, String> result = new HashMap<String, String>();
        // A challenge with no space holds only a scheme and gives an empty map.
        int space = challenge.indexOf(' ');
        if (space < 0)
            return result;
        String data = challenge.substring(space + 1);
        int i = 0;
        // For example, "Digest realm=\"r\", nonce=\"n\"" gives realm → r and nonce → n.
        while (i < data.length()) {
            int eq = data.indexOf('=', i);
            if (eq < 0)
                break;
            // Removes the comma that separates this pair from the previous one.
            String name = data.substring(i, eq).replace(",", "").trim().toLowerCase();
            int end = eq + 1;
            // Spaces after '=' are skipped, so an opening quote is still recognised.
            while (end < data.length() && data.charAt(end) == ' ')
                end++;
            String value;
            if (end < data.length() && data.charAt(end) == '"') {
                // Scanning to the next quote keeps commas inside the value, so qop="auth,auth-int"
                // stays whole.
                int close = data.indexOf('"', end + 1);
                if (close < 0)
                    close = data.length() - 1;
                value = data.substring(end + 1, close);
                end = close + 1;
            } else {
                int comma = data.indexOf(',', end);
                if (comma < 0)
                    comma = data.length();
                value = data.substring(end, comma).trim();
                end = comma;
            }
            result.put(name, value);
            // In both branches end points at the separating comma, so the scan resumes just past
            // it.
            i = end + 1;
        }
        return result;
    }
}
