/*
 * Holds the result code and optional data intent returned by an authorization launch as an
 * immutable value compared on both fields.
 */
package expo.modules.daglycalendarauth;

import android.content.Intent;

import java.util.Objects;

final class AuthorizationContractResult {

    public AuthorizationContractResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    private final int resultCode;

    private final Intent data;

    public final Intent getData() {
        return data;
    }

    public final int getResultCode() {
        return resultCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AuthorizationContractResult))
            return false;
        final AuthorizationContractResult other = (AuthorizationContractResult) o;
        if (resultCode != other.resultCode)
            return false;
        // The data intent may be null, so it is compared through Objects.equals and not by calling
        // equals on it.
        if (!Objects.equals(data, other.data))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(resultCode);
        // A null intent adds 0, so code 0 with no data hashes to 0, and code 1 with no data hashes
        // to 31.
        result = result * 31 + (data == null ? 0 : data.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "AuthorizationContractResult(" +
                "resultCode=" + resultCode +
                ", data=" + data +
                ')';
    }
}
