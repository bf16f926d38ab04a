/*
 * Parses dotted text, and order packs the three parts into one long.
 */
package link.e4steam.api;

/** Stand-in for the e4steam API's version: major.minor.patch. */
public record ApiVersion(int major, int minor, int patch) {
    public static ApiVersion parse(String text) {
        String[] parts = text.split("\\.");
        return new ApiVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    long order() {
        return (long) major << 40 | (long) minor << 20 | patch;
    }
}
