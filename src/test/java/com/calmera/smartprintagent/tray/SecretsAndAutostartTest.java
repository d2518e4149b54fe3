/*
 * Checks SecretCrypto's enc: prefix convention and the autostart script round trip, without
 * Spring.
 */
package com.calmera.smartprintagent.tray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SecretsAndAutostartTest {

    @Test
    void secretsRoundTripThroughEncPrefix() {
        String stored = SecretCrypto.encrypt("mot-de-passe");
        assertTrue(stored.startsWith("enc:"));
        assertEquals("mot-de-passe", SecretCrypto.decrypt(stored));
        // A value without the prefix, or a prefixed value that fails to decrypt, comes back
        // unchanged.
        assertEquals("en-clair", SecretCrypto.decrypt("en-clair"));
        assertEquals("enc:abîmé", SecretCrypto.decrypt("enc:abîmé"));
    }

    @Test
    void autostartScriptIsWrittenAndRemoved() {
        // The test expects a non-Windows host, yet apply still writes and deletes the script as
        // long as APPDATA is set.
        assertFalse(WindowsAutostart.isWindows());
        WindowsAutostart.apply(true);
        assertTrue(WindowsAutostart.isEnabled());
        WindowsAutostart.apply(false);
        assertFalse(WindowsAutostart.isEnabled());
    }
}
