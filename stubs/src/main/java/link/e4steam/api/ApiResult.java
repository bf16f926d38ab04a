package link.e4steam.api;

import java.util.Optional;

/** Stand-in for the e4steam API's call result: a value, or none on failure. */
public record ApiResult<T>(Optional<T> value) {
    public boolean isSuccess() {
        return value.isPresent();
    }
}
