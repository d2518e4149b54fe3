/*
 * Turns an encrypted document body back into plain bytes for printing. The constructor only
 * captures the configured passphrase, and each decrypt call derives the AES key from it again,
 * splits off the leading IV and lets GCM verify the tag.
 */
package com.calmera.smartprintagent.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Déchiffre les documents reçus du serveur : AES-256/GCM, clé = SHA-256 de agent.doc.key,
 * IV de 12 octets placé avant le texte chiffré.
 */
@Component
public class DocumentCrypto {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final String key;

    public DocumentCrypto(@Value("${agent.doc.key:}") String key) {
        this.key = key;
    }

    public byte[] decrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(),
                new GCMParameterSpec(TAG_BITS, Arrays.copyOf(data, IV_LENGTH)));
        // Decryption covers everything after byte 12, so the 16-byte tag is the tail of data. A
        // tag mismatch, such as one caused by a wrong key, makes doFinal throw instead of
        // returning bytes.
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    private SecretKeySpec secretKey() throws Exception {
        // The key is always 32 bytes whatever the passphrase length, because it is a SHA-256
        // digest of the UTF-8 passphrase.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
