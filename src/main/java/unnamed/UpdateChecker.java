/*
 * Builds three fixed settings when the class is initialised and exposes them through one shared
 * instance: an optional expiry instant, an optional update address string, and a flag saying
 * whether that string contains a derived name. Each value starts from a string literal that a
 * private function first pads to a fixed length by repeating its own characters. The function then
 * maps the padded bytes to a shorter byte array, where every output byte mixes two input bytes
 * chosen by index arithmetic. The constructor runs the derivations once and stores the results in
 * final fields, so nothing changes after getInstance becomes reachable. The public decodeBaseUrl
 * result is the text parsed as the expiry time.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

/**
 * Eagerly created singleton whose state is fixed by the private constructor; the public methods
 * only return stored values, except decodeBaseUrl, which recomputes its string on every call.
 */
public class UpdateChecker {

    private final Properties properties;

    /**
     * Assigned during static initialisation, so the constructor and all three derivations run
     * once, the first time the class is initialised, and every getInstance call returns this same
     * object.
     */
    private static final UpdateChecker instance = new UpdateChecker();

    /**
     * Empty when the derived text does not parse as an offset date-time; otherwise the parsed
     * moment on the UTC timeline.
     */
    private final Optional<Instant> expiryDate;
    /**
     * Holds the string produced by decodeUpdateUrl.
     */
    private final Optional<String> updateUrl;
    /**
     * True only when the update string, lowercased, contains the lowercased output of
     * decodeAppName; false when updateUrl is empty.
     */
    private final boolean appNameInUrl;

    /**
     * The order of steps matters: appNameInUrl reads updateUrl, so updateUrl must be assigned
     * before it. The expiry parse goes first and does not depend on the other fields.
     */
    private UpdateChecker() {
        this.properties = new Properties();
        // parseExpiryDate gives null for text that is not a date, so this Optional is empty then.
        this.expiryDate = Optional.ofNullable(parseExpiryDate());
        // The lambda in decodeUpdateUrl returns either "" or a newly built String, never null, so
        // this Optional is always present. That means the map on the next line always runs.
        this.updateUrl = Optional.ofNullable(decodeUpdateUrl());
        // Both sides go through the same no-argument toLowerCase, so the containment test ignores
        // case. decodeAppName is called here a second time rather than cached, and it yields the
        // same string on each call because its input is a constant.
        this.appNameInUrl = updateUrl.map(s -> s.toLowerCase().contains(decodeAppName().toLowerCase())).orElse(false);
    }

    /**
     * Applies the shared padding-and-mixing scheme with a target length of 10 and an output of 9
     * bytes. Each block reads two bytes of the padded input, derives two indices from them, and
     * combines the bytes at those indices into one output byte.
     */
    private String decodeAppName() {
        String input = "ChatKeeper";
        String output = ((Function<String, String>) x -> {
            // Guard for an empty input. Without it, the modulo by x.length() in the padding loop
            // would divide by zero.
            if (x.isEmpty()) {
                return "";
            }
            StringBuilder rx = new StringBuilder(x);
            // Pads the input to 10 characters by cycling through its own characters. For example,
            // the input "abcd" would gain 6 characters read at positions 4 to 9 modulo 4, giving
            // "abcdabcdab". The literal here already has 10 characters, so pad is 0 and nothing is
            // appended. A longer input makes pad negative, and the loop does not run.
            int pad = 10 - x.length(), idx = x.length();
            while (pad-- > 0) {
                rx.append(x.charAt(idx++ % x.length()));
            }
            // The literal is ASCII, so the byte count equals the character count (10). Every fixed
            // index used below (at most 9) is therefore in range. A non-ASCII or shorter input
            // could change that.
            byte[] ax = rx.toString().getBytes(StandardCharsets.UTF_8);
            byte[] bx = new byte[9];
            // n is min(10, 9) = 9, so all nine blocks run and fill bx completely. Each p < n guard
            // stops writing once bx or ax runs out.
            int p = 0, n = Math.min(ax.length, bx.length);
            if (p < n) {
                // Because + binds tighter than &, this is ((byte + 157) & 0xFF). For example, a
                // byte of 200 gives 357 & 255 = 101.
                int i = (ax[6] & 0xFF) + 157 & 0xFF;
                int j = (ax[9] & 0xFF) ^ 222;
                // Reduces both indices into the array's range. With ax.length 10, the 101 from the
                // example above becomes index 1. j needs this too, because an XOR of two 8-bit
                // values can reach 255.
                i %= ax.length;
                j %= ax.length;
                // The whole sum is masked by the final & 0xFF, so val is an 8-bit value. Rotating
                // left by 0 leaves the byte unchanged, so here the second term is just the byte at
                // j.
                int val = ((ax[i] & 0xFF) ^ 98) + (Integer.rotateLeft(ax[j] & 0xFF, 0) & 0xFF) + 253 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[3] & 0xFF) + 7 & 0xFF;
                int j = (ax[5] & 0xFF) ^ 102;
                i %= ax.length;
                j %= ax.length;
                // For an 8-bit value held in an int, rotateLeft by k below 24 is a plain left
                // shift, and the & 0xFF then drops the high bits. For example, 0x81 rotated by 1
                // is 0x102, which masks to 0x02.
                int val = ((ax[i] & 0xFF) ^ 91) + (Integer.rotateLeft(ax[j] & 0xFF, 1) & 0xFF) + 77 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[3] & 0xFF) + 170 & 0xFF;
                int j = (ax[4] & 0xFF) ^ 134;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 74) + (Integer.rotateLeft(ax[j] & 0xFF, 1) & 0xFF) + 163 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[8] & 0xFF) + 158 & 0xFF;
                int j = (ax[1] & 0xFF) ^ 81;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 155) + (Integer.rotateLeft(ax[j] & 0xFF, 1) & 0xFF) + 150 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[9] & 0xFF) + 47 & 0xFF;
                int j = (ax[7] & 0xFF) ^ 8;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 234) + (Integer.rotateLeft(ax[j] & 0xFF, 2) & 0xFF) + 224 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[8] & 0xFF) + 194 & 0xFF;
                int j = (ax[4] & 0xFF) ^ 70;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 137) + (Integer.rotateLeft(ax[j] & 0xFF, 2) & 0xFF) + 169 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[5] & 0xFF) + 47 & 0xFF;
                int j = (ax[3] & 0xFF) ^ 18;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 20) + (Integer.rotateLeft(ax[j] & 0xFF, 0) & 0xFF) + 163 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[9] & 0xFF) + 47 & 0xFF;
                int j = (ax[7] & 0xFF) ^ 205;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 32) + (Integer.rotateLeft(ax[j] & 0xFF, 0) & 0xFF) + 184 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[1] & 0xFF) + 162 & 0xFF;
                // XOR with 0 leaves the byte unchanged, so j is simply that byte reduced modulo
                // 10.
                int j = (ax[2] & 0xFF) ^ 0;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 187) + (Integer.rotateLeft(ax[j] & 0xFF, 1) & 0xFF) + 141 & 0xFF;
                bx[p++] = (byte) val;
            }
            // Interprets the nine bytes as UTF-8. Under the standard decoder, bytes that do not
            // form valid sequences become U+FFFD replacement characters, so the returned string
            // can differ in length from 9.
            return new String(bx, StandardCharsets.UTF_8);
        }).apply(input);
        return output;
    }

    /**
     * Returns the value computed once in the constructor. Callers should check for empty rather
     * than assume a date was set.
     */
    public Optional<Instant> getExpiryDate() {
        return expiryDate;
    }

    /**
     * Always present, as explained in the constructor.
     */
    public Optional<String> getUpdateUrl() {
        return updateUrl;
    }

    /**
     * Result of the case-insensitive containment test done in the constructor.
     */
    public boolean isAppNameInUrl() {
        return appNameInUrl;
    }

    /**
     * Same scheme as decodeAppName, with a padded length of 56 and a 29-byte output. The index
     * constants reach up to 54, which only stays in range because the padded array is 56 bytes
     * long.
     */
    private String decodeUpdateUrl() {
        String input = "https://vendor.example/chatkeeper/check-for-updates";
        String output = ((Function<String, String>) x -> {
            if (x.isEmpty()) {
                return "";
            }
            StringBuilder rx = new StringBuilder(x);
            // The literal has 51 characters, so pad is 5, and the loop appends the characters at
            // positions 51 to 55 modulo 51, which are the first five characters of the literal.
            int pad = 56 - x.length(), idx = x.length();
            while (pad-- > 0) {
                rx.append(x.charAt(idx++ % x.length()));
            }
            byte[] ax = rx.toString().getBytes(StandardCharsets.UTF_8);
            byte[] bx = new byte[29];
            // n is min(56, 29) = 29, so all 29 blocks below run and each writes one byte of bx in
            // order.
            int p = 0, n = Math.min(ax.length, bx.length);
            if (p < n) {
                int i = (ax[8] & 0xFF) + 229 & 0xFF;
                int j = (ax[47] & 0xFF) ^ 168;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 246) + (Integer.rotateLeft(ax[j] & 0xFF, 1) & 0xFF) + 183 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[13] & 0xFF) + 28 & 0xFF;
                int j = (ax[53] & 0xFF) ^ 87;
                i %= ax.length;
                j %= ax.length;
                // A rotation by 7 keeps only the lowest bit of the byte, moved to the top. For
                // example, 0x03 shifted by 7 is 0x180, which masks to 0x80.
                int val = ((ax[i] & 0xFF) ^ 239) + (Integer.rotateLeft(ax[j] & 0xFF, 7) & 0xFF) + 162 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[20] & 0xFF) + 139 & 0xFF;
                int j = (ax[37] & 0xFF) ^ 185;
                i %= ax.length;
                j %= ax.length;
                // A shift by 4 keeps the low nibble in the high position. For example, 0xAB
                // becomes 0xAB0, which masks to 0xB0.
                int val = ((ax[i] & 0xFF) ^ 152) + (Integer.rotateLeft(ax[j] & 0xFF, 4) & 0xFF) + 65 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[23] & 0xFF) + 97 & 0xFF;
                int j = (ax[10] & 0xFF) ^ 197;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 162) + (Integer.rotateLeft(ax[j] & 0xFF, 2) & 0xFF) + 148 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[29] & 0xFF) + 152 & 0xFF;
                int j = (ax[19] & 0xFF) ^ 110;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 96) + (Integer.rotateLeft(ax[j] & 0xFF, 4) & 0xFF) + 54 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[23] & 0xFF) + 197 & 0xFF;
                int j = (ax[53] & 0xFF) ^ 51;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 45) + (Integer.rotateLeft(ax[j] & 0xFF, 3) & 0xFF) + 62 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[5] & 0xFF) + 74 & 0xFF;
                int j = (ax[20] & 0xFF) ^ 3;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 123) + (Integer.rotateLeft(ax[j] & 0xFF, 0) & 0xFF) + 182 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[2] & 0xFF) + 33 & 0xFF;
                int j = (ax[44] & 0xFF) ^ 220;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 12) + (Integer.rotateLeft(ax[j] & 0xFF, 1) & 0xFF) + 228 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[13] & 0xFF) + 163 & 0xFF;
                int j = (ax[51] & 0xFF) ^ 53;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 178) + (Integer.rotateLeft(ax[j] & 0xFF, 5) & 0xFF) + 143 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[38] & 0xFF) + 243 & 0xFF;
                int j = (ax[0] & 0xFF) ^ 31;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 204) + (Integer.rotateLeft(ax[j] & 0xFF, 6) & 0xFF) + 203 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[1] & 0xFF) + 222 & 0xFF;
                int j = (ax[2] & 0xFF) ^ 195;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 186) + (Integer.rotateLeft(ax[j] & 0xFF, 0) & 0xFF) + 235 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[25] & 0xFF) + 209 & 0xFF;
                int j = (ax[54] & 0xFF) ^ 102;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 220) + (Integer.rotateLeft(ax[j] & 0xFF, 1) & 0xFF) + 156 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[27] & 0xFF) + 121 & 0xFF;
                int j = (ax[28] & 0xFF) ^ 69;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 126) + (Integer.rotateLeft(ax[j] & 0xFF, 4) & 0xFF) + 91 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[27] & 0xFF) + 249 & 0xFF;
                int j = (ax[52] & 0xFF) ^ 127;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 26) + (Integer.rotateLeft(ax[j] & 0xFF, 7) & 0xFF) + 114 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[30] & 0xFF) + 35 & 0xFF;
                int j = (ax[36] & 0xFF) ^ 34;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 76) + (Integer.rotateLeft(ax[j] & 0xFF, 2) & 0xFF) + 125 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[27] & 0xFF) + 98 & 0xFF;
                int j = (ax[21] & 0xFF) ^ 205;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 120) + (Integer.rotateLeft(ax[j] & 0xFF, 3) & 0xFF) + 216 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[49] & 0xFF) + 18 & 0xFF;
                int j = (ax[2] & 0xFF) ^ 120;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 185) + (Integer.rotateLeft(ax[j] & 0xFF, 1) & 0xFF) + 5 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[1] & 0xFF) + 37 & 0xFF;
                int j = (ax[34] & 0xFF) ^ 237;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 10) + (Integer.rotateLeft(ax[j] & 0xFF, 1) & 0xFF) + 63 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[43] & 0xFF) + 165 & 0xFF;
                int j = (ax[33] & 0xFF) ^ 215;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 218) + (Integer.rotateLeft(ax[j] & 0xFF, 4) & 0xFF) + 160 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[10] & 0xFF) + 207 & 0xFF;
                int j = (ax[12] & 0xFF) ^ 30;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 195) + (Integer.rotateLeft(ax[j] & 0xFF, 1) & 0xFF) + 114 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[10] & 0xFF) + 91 & 0xFF;
                int j = (ax[6] & 0xFF) ^ 82;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 37) + (Integer.rotateLeft(ax[j] & 0xFF, 5) & 0xFF) + 238 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[41] & 0xFF) + 157 & 0xFF;
                int j = (ax[27] & 0xFF) ^ 10;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 186) + (Integer.rotateLeft(ax[j] & 0xFF, 5) & 0xFF) + 31 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[9] & 0xFF) + 227 & 0xFF;
                int j = (ax[42] & 0xFF) ^ 218;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 247) + (Integer.rotateLeft(ax[j] & 0xFF, 1) & 0xFF) + 200 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[30] & 0xFF) + 150 & 0xFF;
                int j = (ax[44] & 0xFF) ^ 155;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 245) + (Integer.rotateLeft(ax[j] & 0xFF, 4) & 0xFF) + 166 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[1] & 0xFF) + 187 & 0xFF;
                int j = (ax[44] & 0xFF) ^ 176;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 3) + (Integer.rotateLeft(ax[j] & 0xFF, 0) & 0xFF) + 141 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                // Adding 0 and masking leaves the byte value unchanged, so i is that byte modulo
                // 56.
                int i = (ax[0] & 0xFF) + 0 & 0xFF;
                int j = (ax[35] & 0xFF) ^ 122;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 232) + (Integer.rotateLeft(ax[j] & 0xFF, 7) & 0xFF) + 158 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[22] & 0xFF) + 85 & 0xFF;
                int j = (ax[30] & 0xFF) ^ 217;
                i %= ax.length;
                j %= ax.length;
                // Adding 255 and masking to 8 bits is the same as subtracting 1 modulo 256. For
                // example, 0 + x + 255 with x = 10 gives 265 & 255 = 9.
                int val = ((ax[i] & 0xFF) ^ 206) + (Integer.rotateLeft(ax[j] & 0xFF, 3) & 0xFF) + 255 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[49] & 0xFF) + 122 & 0xFF;
                int j = (ax[37] & 0xFF) ^ 34;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 98) + (Integer.rotateLeft(ax[j] & 0xFF, 5) & 0xFF) + 198 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[3] & 0xFF) + 153 & 0xFF;
                int j = (ax[9] & 0xFF) ^ 244;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 55) + (Integer.rotateLeft(ax[j] & 0xFF, 2) & 0xFF) + 68 & 0xFF;
                bx[p++] = (byte) val;
            }
            // Decoded as UTF-8 exactly as in decodeAppName, so invalid byte sequences turn into
            // replacement characters in the update string.
            return new String(bx, StandardCharsets.UTF_8);
        }).apply(input);
        return output;
    }

    /**
     * Called only from the constructor. It turns the text from decodeBaseUrl into the expiry
     * instant, or null when that text is not a valid offset date-time.
     */
    private Instant parseExpiryDate() {
        // The decoded text must be an ISO-8601 date-time with an offset, the default format
        // OffsetDateTime.parse accepts. Any other text gives null, so that the constructor, which
        // runs during static initialisation, does not fail.
        try {
            // toInstant applies the offset and drops it, so a time written as 12:00+02:00 becomes
            // the instant 10:00Z. Only DateTimeParseException is caught, which is enough because
            // decodeBaseUrl never returns null.
            return OffsetDateTime.parse(decodeBaseUrl()).toInstant();
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Same scheme with a padded length of 27 and a 25-byte output. It is public and recomputes the
     * string on each call. Its result is the date text parsed in parseExpiryDate, so changing this
     * method changes the expiry.
     */
    public String decodeBaseUrl() {
        String input = "https://vendor.example";
        String output = ((Function<String, String>) x -> {
            if (x.isEmpty()) {
                return "";
            }
            StringBuilder rx = new StringBuilder(x);
            // The literal has 22 characters, so pad is 5, and the loop appends the characters at
            // positions 22 to 26 modulo 22, which are the first five characters again. That gives
            // 27 bytes, covering index 25, the highest index used below.
            int pad = 27 - x.length(), idx = x.length();
            while (pad-- > 0) {
                rx.append(x.charAt(idx++ % x.length()));
            }
            byte[] ax = rx.toString().getBytes(StandardCharsets.UTF_8);
            byte[] bx = new byte[25];
            // n is min(27, 25) = 25, so each of the 25 blocks writes one output byte.
            int p = 0, n = Math.min(ax.length, bx.length);
            if (p < n) {
                int i = (ax[16] & 0xFF) + 178 & 0xFF;
                int j = (ax[23] & 0xFF) ^ 124;
                i %= ax.length;
                j %= ax.length;
                // Shifting by 5 keeps the low three bits, moved to the top. For example, 0x07
                // becomes 0xE0.
                int val = ((ax[i] & 0xFF) ^ 100) + (Integer.rotateLeft(ax[j] & 0xFF, 5) & 0xFF) + 103 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[2] & 0xFF) + 251 & 0xFF;
                int j = (ax[17] & 0xFF) ^ 106;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 78) + (Integer.rotateLeft(ax[j] & 0xFF, 7) & 0xFF) + 114 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[3] & 0xFF) + 35 & 0xFF;
                int j = (ax[11] & 0xFF) ^ 136;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 158) + (Integer.rotateLeft(ax[j] & 0xFF, 7) & 0xFF) + 187 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[3] & 0xFF) + 72 & 0xFF;
                int j = (ax[10] & 0xFF) ^ 235;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 186) + (Integer.rotateLeft(ax[j] & 0xFF, 4) & 0xFF) + 23 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[1] & 0xFF) + 96 & 0xFF;
                int j = (ax[5] & 0xFF) ^ 213;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 30) + (Integer.rotateLeft(ax[j] & 0xFF, 6) & 0xFF) + 125 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[25] & 0xFF) + 110 & 0xFF;
                int j = (ax[16] & 0xFF) ^ 84;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 54) + (Integer.rotateLeft(ax[j] & 0xFF, 2) & 0xFF) + 60 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[6] & 0xFF) + 156 & 0xFF;
                int j = (ax[14] & 0xFF) ^ 53;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 221) + (Integer.rotateLeft(ax[j] & 0xFF, 1) & 0xFF) + 156 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[17] & 0xFF) + 70 & 0xFF;
                int j = (ax[19] & 0xFF) ^ 202;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 214) + (Integer.rotateLeft(ax[j] & 0xFF, 3) & 0xFF) + 73 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[18] & 0xFF) + 180 & 0xFF;
                int j = (ax[19] & 0xFF) ^ 190;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 131) + (Integer.rotateLeft(ax[j] & 0xFF, 5) & 0xFF) + 47 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[20] & 0xFF) + 238 & 0xFF;
                int j = (ax[14] & 0xFF) ^ 15;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 82) + (Integer.rotateLeft(ax[j] & 0xFF, 1) & 0xFF) + 28 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[3] & 0xFF) + 71 & 0xFF;
                int j = (ax[21] & 0xFF) ^ 14;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 243) + (Integer.rotateLeft(ax[j] & 0xFF, 7) & 0xFF) + 83 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[6] & 0xFF) + 170 & 0xFF;
                int j = (ax[5] & 0xFF) ^ 172;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 56) + (Integer.rotateLeft(ax[j] & 0xFF, 3) & 0xFF) + 76 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                // Adding 255 under the mask subtracts 1 modulo 256, so i is one less than the byte
                // (or 255 when the byte is 0) before it is reduced modulo 27.
                int i = (ax[2] & 0xFF) + 255 & 0xFF;
                int j = (ax[15] & 0xFF) ^ 133;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 148) + (Integer.rotateLeft(ax[j] & 0xFF, 4) & 0xFF) + 122 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[13] & 0xFF) + 165 & 0xFF;
                int j = (ax[2] & 0xFF) ^ 124;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 164) + (Integer.rotateLeft(ax[j] & 0xFF, 4) & 0xFF) + 223 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[23] & 0xFF) + 41 & 0xFF;
                int j = (ax[24] & 0xFF) ^ 239;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 136) + (Integer.rotateLeft(ax[j] & 0xFF, 2) & 0xFF) + 166 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[14] & 0xFF) + 75 & 0xFF;
                int j = (ax[13] & 0xFF) ^ 191;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 198) + (Integer.rotateLeft(ax[j] & 0xFF, 2) & 0xFF) + 149 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[2] & 0xFF) + 254 & 0xFF;
                int j = (ax[8] & 0xFF) ^ 13;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 66) + (Integer.rotateLeft(ax[j] & 0xFF, 5) & 0xFF) + 109 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[17] & 0xFF) + 82 & 0xFF;
                int j = (ax[2] & 0xFF) ^ 23;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 54) + (Integer.rotateLeft(ax[j] & 0xFF, 6) & 0xFF) + 223 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[23] & 0xFF) + 39 & 0xFF;
                int j = (ax[18] & 0xFF) ^ 167;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 213) + (Integer.rotateLeft(ax[j] & 0xFF, 5) & 0xFF) + 240 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[13] & 0xFF) + 197 & 0xFF;
                int j = (ax[24] & 0xFF) ^ 7;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 6) + (Integer.rotateLeft(ax[j] & 0xFF, 2) & 0xFF) + 223 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[10] & 0xFF) + 199 & 0xFF;
                int j = (ax[14] & 0xFF) ^ 45;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 157) + (Integer.rotateLeft(ax[j] & 0xFF, 5) & 0xFF) + 35 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[16] & 0xFF) + 15 & 0xFF;
                int j = (ax[19] & 0xFF) ^ 240;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 43) + (Integer.rotateLeft(ax[j] & 0xFF, 5) & 0xFF) + 213 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[20] & 0xFF) + 200 & 0xFF;
                int j = (ax[5] & 0xFF) ^ 75;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 208) + (Integer.rotateLeft(ax[j] & 0xFF, 6) & 0xFF) + 252 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[3] & 0xFF) + 45 & 0xFF;
                int j = (ax[1] & 0xFF) ^ 200;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 94) + (Integer.rotateLeft(ax[j] & 0xFF, 7) & 0xFF) + 117 & 0xFF;
                bx[p++] = (byte) val;
            }
            if (p < n) {
                int i = (ax[22] & 0xFF) + 194 & 0xFF;
                int j = (ax[17] & 0xFF) ^ 197;
                i %= ax.length;
                j %= ax.length;
                int val = ((ax[i] & 0xFF) ^ 233) + (Integer.rotateLeft(ax[j] & 0xFF, 2) & 0xFF) + 224 & 0xFF;
                bx[p++] = (byte) val;
            }
            // Produces the text that OffsetDateTime.parse receives. Any replacement characters
            // from bytes that are not valid UTF-8 make that parse fail, leaving expiryDate empty.
            return new String(bx, StandardCharsets.UTF_8);
        }).apply(input);
        return output;
    }


    /**
     * Returns the object created during static initialisation. No locking is needed, because the
     * JVM completes class initialisation before any thread can call this.
     */
    public static UpdateChecker getInstance() {
        return instance;
    }
}
