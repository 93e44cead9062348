package com.nhncorp.lucy.npc;

import java.nio.charset.Charset;

/**
 * Constants shared by the NPC encoders and decoders.
 */
public final class Constant {

    /**
     * Charset of a payload whose message names no code page.
     */
    public static final Charset DEFAULT_PAYLOAD_CHARSET = Charset.forName("UTF-8");

    /**
     * Charset of text options such as the namespace. The lightweight encoder writes the namespace
     * in DEFAULT_PAYLOAD_CHARSET and the MINA decoder reads it in this one, so the two are the same.
     */
    public static final Charset OPTION_CHARSET = DEFAULT_PAYLOAD_CHARSET;

    /**
     * Key exchange method: RSA, version 1.
     */
    public static final Integer METHOD_RSA_V1 = 4;

    private Constant() {
    }
}
