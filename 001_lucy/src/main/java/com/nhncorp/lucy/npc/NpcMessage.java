package com.nhncorp.lucy.npc;

import java.nio.charset.Charset;

/**
 * Read side of an NPC message: the options of its header and its payload, which is raw bytes on
 * the wire and a Call, Reply or message array once decoded.
 */
public interface NpcMessage {

    String getNamespace();

    /**
     * A buffer payload is returned as a duplicate, so reading it leaves the stored buffer as it is.
     */
    Object getPayload();

    /**
     * The stored payload itself.
     */
    Object getUnsafePayload();

    /**
     * Never null.
     */
    Charset getPayloadCharset();

    byte[] getPayloadChecksum();

    int getPayloadFilterStatus();

    int getTransactionId();

    byte getTransportControl();

    byte[] getUserOption(UserOptionIndex index);

    /**
     * The number of user option blocks to write: the highest block index holding an option.
     */
    int getUserOptionCount();

    /**
     * The number of user options in those blocks.
     */
    int getUserOptionFlagCount();

    /**
     * The total length of the values of those user options.
     */
    int getUserOptionByteLength();
}
