/*
 * Replacement of NetherNet's NetherNetConstants (small working replacement, see README): the LAN discovery packet
 * crypto. A discovery packet is its body behind a little-endian 16-bit length (counting the length itself), sealed with
 * AES-256 in ECB mode (PKCS#5 padding) under the key SHA-256(0xdeadbeef as a little-endian 64-bit number), and sent as
 * the HMAC-SHA256 of the sealed-in bytes under the same key followed by the ciphertext.
 */
package org.cloudburstmc.netty.channel.nethernet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class NetherNetConstants {
    private static final long DISCOVERY_SECRET = 0xdeadbeefL;
    private static final int CHECKSUM_LENGTH = 32;
    private static final int BLOCK = 16;
    private static final byte[] KEY = discoveryKey();

    private NetherNetConstants() {
    }

    /// The packet to send for the body (its readable bytes, which are left unread).
    public static byte[] encryptDiscoveryPacket(final ByteBuf body) {
        final int length = body.readableBytes() + 2;
        if (length > 0xFFFF) {
            throw new IllegalArgumentException("Discovery packet too large");
        }
        final byte[] plain = new byte[length];
        plain[0] = (byte) length;
        plain[1] = (byte) (length >>> 8);
        body.getBytes(body.readerIndex(), plain, 2, length - 2);
        try {
            final byte[] checksum = checksum(plain);
            final byte[] sealed = cipher(Cipher.ENCRYPT_MODE).doFinal(plain);
            final byte[] packet = Arrays.copyOf(checksum, CHECKSUM_LENGTH + sealed.length);
            System.arraycopy(sealed, 0, packet, CHECKSUM_LENGTH, sealed.length);
            return packet;
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("Discovery packet crypto unavailable", e);
        }
    }

    /// The body of a received packet (its readable bytes, which are left unread), or null when the packet is not a
    /// discovery packet: too short, not whole blocks, not decrypting, a wrong checksum or length.
    public static ByteBuf decryptDiscoveryPacket(final ByteBuf packet) {
        final int size = packet.readableBytes();
        if (size < CHECKSUM_LENGTH + BLOCK || (size - CHECKSUM_LENGTH) % BLOCK != 0) {
            return null;
        }
        final byte[] checksum = new byte[CHECKSUM_LENGTH];
        final byte[] sealed = new byte[size - CHECKSUM_LENGTH];
        packet.getBytes(packet.readerIndex(), checksum);
        packet.getBytes(packet.readerIndex() + CHECKSUM_LENGTH, sealed);
        final byte[] plain;
        try {
            plain = cipher(Cipher.DECRYPT_MODE).doFinal(sealed);
            if (!MessageDigest.isEqual(checksum, checksum(plain))) {
                return null;
            }
        } catch (final GeneralSecurityException ignored) {
            return null;
        }
        if (plain.length < 2 || ((plain[0] & 0xFF) | (plain[1] & 0xFF) << 8) != plain.length) {
            return null;
        }
        return Unpooled.wrappedBuffer(plain, 2, plain.length - 2);
    }

    private static Cipher cipher(final int mode) throws GeneralSecurityException {
        final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }

    private static byte[] checksum(final byte[] plain) throws GeneralSecurityException {
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
        return mac.doFinal(plain);
    }

    private static byte[] discoveryKey() {
        final byte[] secret = new byte[Long.BYTES];
        for (int i = 0; i < secret.length; i++) {
            secret[i] = (byte) (DISCOVERY_SECRET >>> (8 * i));
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(secret);
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }
}
