/*
 * Carries one nonce as the launch input of the authorization contract; equality, hash and text
 * form depend on the nonce alone.
 */
package expo.modules.daglycalendarauth;

import java.io.Serializable;

final class AuthorizationContractInput implements Serializable {

    public AuthorizationContractInput(long nonce) {
        this.nonce = nonce;
    }

    private final long nonce;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AuthorizationContractInput))
            return false;
        final AuthorizationContractInput other = (AuthorizationContractInput) o;

        return nonce == other.nonce;
    }

    @Override
    public int hashCode() {
        // Long.hashCode XORs the high and low 32 bits, so a nonce of 1 hashes to 1.
        return Long.hashCode(nonce);
    }

    @Override
    public String toString() {
        return "AuthorizationContractInput(" +
                "nonce=" + nonce +
                ')';
    }
}
