/*
 * Checks that backendKey and fromString round-trip for every AuthProviderType, that "google" names
 * GPLUS, and that fromString returns null for the enum's own name, empty text and null.
 */
package com.gallavo.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AuthProviderTypeTest {

    @Test
    public void storedProviderKeyNamesItsProviderAgain() {
        // login_provider is saved as the backend key and read back on restore.
        for (AuthProviderType type : AuthProviderType.values()) {
            assertEquals(type, AuthProviderType.fromString(type.backendKey()));
        }
        assertEquals(AuthProviderType.GPLUS, AuthProviderType.fromString("google"));
        assertNull(AuthProviderType.fromString("GPLUS"));
        assertNull(AuthProviderType.fromString(""));
        assertNull(AuthProviderType.fromString(null));
    }
}
