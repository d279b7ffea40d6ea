// Stand-in for Facebook Conceal (com.facebook.crypto): the name a value is bound to; data
// authenticated under one entity does not verify under another.
package com.facebook.crypto;

import java.nio.charset.Charset;

public class Entity {
    private final byte[] bytes;

    private Entity(String id) {
        bytes = id.getBytes(Charset.forName("UTF-8"));
    }

    public static Entity create(String id) {
        return new Entity(id);
    }

    byte[] getBytes() {
        return bytes;
    }
}
