package link.e4steam.api;

/** Stand-in for the e4steam API's version range [minimum, maximum). */
public record ApiVersionRange(ApiVersion minimum, ApiVersion maximum) {
    public boolean contains(ApiVersion version) {
        return version.order() >= minimum.order() && version.order() < maximum.order();
    }
}
