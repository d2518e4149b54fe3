package com.calmera.smartprintagent.tray;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Chiffrement au repos des secrets du .properties (AES local, préfixe « enc: »). */
final class SecretCrypto {

    private static final String PREFIX = "enc:";
    // Clé interne à l'application (16 octets = AES-128). Évite le clair ;
    // sortir un secret prend un effort dédié (décompilation).
    private static final byte[] KEY = "CHANGE_ME_16_BYT".getBytes(StandardCharsets.UTF_8);

    private SecretCrypto() {
    }

    static boolean isEncrypted(String s) {
        return s != null && s.startsWith(PREFIX);
    }

    static String encrypt(String plain) {
        if (plain == null || plain.isBlank()) return plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return PREFIX + Base64.getEncoder().encodeToString(enc);
        } catch (Exception e) {
            return plain; // ne casse jamais la sauvegarde
        }
    }

    static String decrypt(String stored) {
        if (!isEncrypted(stored)) return stored; // valeur en clair : telle quelle
        try {
            byte[] raw = Base64.getDecoder().decode(stored.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            return new String(cipher.doFinal(raw), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return stored;
        }
    }
}
