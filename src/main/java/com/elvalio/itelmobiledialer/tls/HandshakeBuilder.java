package com.elvalio.itelmobiledialer.tls;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

/**
 * The client's handshake records of the pseudo-TLS media connection, shaped as TLS 1.2 records.
 */
final class HandshakeBuilder {
    private static final SecureRandom random = new SecureRandom();

    /** ClientHello: version, 32 random bytes, no session id, one cipher suite, no compression. */
    static void writeClientHello(OutputStream out) throws IOException {
        byte[] body = new byte[2 + 32 + 1 + 4 + 2];
        body[0] = 3;
        body[1] = 3;
        fillRandom(body, 2, 32);
        body[35] = 2;
        body[38] = 0x2f;
        body[39] = 1;
        out.write(record(22, 1, body));
        out.flush();
    }

    /** ClientKeyExchange with a 64-byte random key. */
    static byte[] buildClientKeyExchange() {
        byte[] body = new byte[2 + 64];
        body[1] = 64;
        fillRandom(body, 2, 64);
        return record(22, 16, body);
    }

    /** The 40-byte encrypted Finished record. */
    static byte[] buildEncryptedHandshake() {
        byte[] record = new byte[5 + 40];
        record[0] = 22;
        record[1] = 3;
        record[2] = 3;
        record[4] = 40;
        fillRandom(record, 6, 39);
        record[5] = 20;
        return record;
    }

    private static byte[] record(int type, int handshakeType, byte[] body) {
        int length = body.length + 4;
        byte[] record = new byte[5 + length];
        record[0] = (byte) type;
        record[1] = 3;
        record[2] = 3;
        record[3] = (byte) (length >> 8);
        record[4] = (byte) length;
        record[5] = (byte) handshakeType;
        record[7] = (byte) (body.length >> 8);
        record[8] = (byte) body.length;
        System.arraycopy(body, 0, record, 9, body.length);
        return record;
    }

    private static void fillRandom(byte[] target, int offset, int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        System.arraycopy(bytes, 0, target, offset, count);
    }
}
