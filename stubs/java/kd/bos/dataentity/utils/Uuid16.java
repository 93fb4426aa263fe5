// Stand-in of the host platform for building and running the permission cache library; not the platform itself.
package kd.bos.dataentity.utils;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

/** A 16-character unique id (a random UUID's 128 bits, URL-safe Base64 without padding, cut to 16). */
public class Uuid16 {
    private final String value;

    private Uuid16(String value) {
        this.value = value;
    }

    public static Uuid16 create() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer buf = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        return new Uuid16(Base64.getUrlEncoder().withoutPadding().encodeToString(buf.array()).substring(0, 16));
    }

    @Override
    public String toString() {
        return value;
    }
}
