/*
 * Holds the header fields and payload of one NPC message. The Hessian codec filter reads the raw
 * payload through getUnsafePayload and swaps in the decoded or encoded form with setPayload, while
 * getPayload gives readers a copy of a buffer payload. User options live in a map that is created
 * on the first set. The three user option totals are recomputed from that map on each call.
 */
package com.nhncorp.lucy.npc;

import external.org.apache.mina.common.IoBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A modifiable {@link NpcMessage}.
 */
public class DefaultNpcMessage implements NpcMessage {

    private String namespace;

    /**
     * Volatile, so a payload set on one thread is seen by a thread that reads the message later.
     */
    private volatile Object payload;

    /**
     * Never null: the setter turns null into this same default.
     */
    private Charset payloadCharset = Constant.DEFAULT_PAYLOAD_CHARSET;

    private byte[] payloadChecksum;

    private int payloadFilterStatus;

    private int transactionId;

    private byte transportControl;

    /**
     * Stays null until an option is set, so messages without options carry no map; keys match by
     * block and bit.
     */
    private Map<UserOptionIndex, byte[]> userOptions;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public Object getPayload() {
        // The field is read once, so the type check and the returned value are the same object
        // even if another thread sets the payload meanwhile.
        Object current = payload;
        if (current instanceof IoBuffer) {
            // A duplicate shares the bytes but has its own position and limit, so consuming it
            // leaves the stored buffer readable again.
            return ((IoBuffer) current).duplicate();
        }
        if (current instanceof ByteBuffer) {
            return ((ByteBuffer) current).duplicate();
        }
        return current;
    }

    public Object getUnsafePayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public Charset getPayloadCharset() {
        return payloadCharset;
    }

    /**
     * A null charset resets the default.
     */
    public void setPayloadCharset(Charset payloadCharset) {
        this.payloadCharset = payloadCharset == null ? Constant.DEFAULT_PAYLOAD_CHARSET : payloadCharset;
    }

    public byte[] getPayloadChecksum() {
        return payloadChecksum;
    }

    public void setPayloadChecksum(byte[] payloadChecksum) {
        this.payloadChecksum = payloadChecksum;
    }

    public int getPayloadFilterStatus() {
        return payloadFilterStatus;
    }

    public void setPayloadFilterStatus(int payloadFilterStatus) {
        this.payloadFilterStatus = payloadFilterStatus;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    public byte getTransportControl() {
        return transportControl;
    }

    public void setTransportControl(byte transportControl) {
        this.transportControl = transportControl;
    }

    public byte[] getUserOption(UserOptionIndex index) {
        if (userOptions == null) {
            return null;
        }
        return userOptions.get(index);
    }

    /**
     * A null value removes the option.
     */
    public void setUserOption(UserOptionIndex index, byte[] value) {
        // Checked before the null-value branch, so a null index fails even when removing.
        if (index == null) {
            throw new NullPointerException("index");
        }
        if (value == null) {
            // Removing from an absent map is a no-op, and removal never drops the map back to
            // null.
            if (userOptions != null) {
                userOptions.remove(index);
            }
            return;
        }
        if (userOptions == null) {
            userOptions = new HashMap<UserOptionIndex, byte[]>();
        }
        userOptions.put(index, value);
    }

    public int getUserOptionCount() {
        int count = 0;
        if (userOptions != null) {
            for (UserOptionIndex index : userOptions.keySet()) {
                // The result is the highest block index, not the number of entries: options at 1:3
                // and 3:0 give 3.
                count = Math.max(count, index.getBlockIndex());
            }
        }
        return count;
    }

    public int getUserOptionFlagCount() {
        int count = 0;
        if (userOptions != null) {
            for (UserOptionIndex index : userOptions.keySet()) {
                // Entries in block 0 are left out of the count, and out of the byte length below.
                if (index.getBlockIndex() > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    public int getUserOptionByteLength() {
        int length = 0;
        if (userOptions != null) {
            for (Map.Entry<UserOptionIndex, byte[]> entry : userOptions.entrySet()) {
                if (entry.getKey().getBlockIndex() > 0) {
                    // For example, 1:3 holding 2 bytes, 2:0 holding 4 and 0:5 holding 1 give 6.
                    length += entry.getValue().length;
                }
            }
        }
        return length;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("NpcMessage(");
        builder.append("transactionId=").append(transactionId);
        builder.append(", namespace=").append(namespace);
        builder.append(", transportControl=").append(transportControl);
        builder.append(", filterStatus=").append(payloadFilterStatus);
        builder.append(", charset=").append(payloadCharset);
        if (userOptions != null) {
            builder.append(", userOptions=").append(userOptions.keySet());
        }
        builder.append(", payload=").append(payload).append(')');
        return builder.toString();
    }
}
