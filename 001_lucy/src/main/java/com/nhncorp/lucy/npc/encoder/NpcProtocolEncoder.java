package com.nhncorp.lucy.npc.encoder;

import com.nhncorp.lucy.npc.Constant;
import com.nhncorp.lucy.npc.NpcMessage;
import com.nhncorp.lucy.npc.UserOptionIndex;
import com.nhncorp.lucy.npc.util.ByteBufferUtils;
import com.nhncorp.lucy.npc.util.CharsetUtils;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.common.IoSession;
import external.org.apache.mina.filter.codec.ProtocolEncoder;
import external.org.apache.mina.filter.codec.ProtocolEncoderOutput;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Encodes an NpcMessage as: pre-header check byte(0xCF), version(0x10), transport length(2 bytes),
 * standard option mask(4 bytes), standard options as length-value pairs, user option blocks
 * (4-byte mask followed by length-value pairs), payload chunks and a zero-length terminating chunk.
 */
public class NpcProtocolEncoder implements ProtocolEncoder {

    private static Map<String, byte[]> nameSpaceCache = new ConcurrentHashMap<String, byte[]>();

    public NpcProtocolEncoder() {

    }

    public void encode(IoSession session, Object in, ProtocolEncoderOutput out)
            throws Exception {
        NpcMessage message = (NpcMessage) in;

        final IoBuffer payload = (IoBuffer) message.getPayload();

        final byte[] payloadChecksum = message.getPayloadChecksum();

        if (null == payload) {
            throw new NullPointerException("payload");
        }

        final int payloadRemaingsize = payload.remaining();
        // chunk count	
        final int chunkCount = payloadRemaingsize / 65535
                + ((payloadRemaingsize % 65535) == 0 ? 0 : 1);

        final int userOptionCount = message.getUserOptionCount();

        // 전체 메세지의 길이를 미리 계산해서 capacity를 예약한다.
        final int messageLength =
        // payload의 길이 + chunk len(2byte) * chunk count
        payloadRemaingsize + chunkCount * 2
        // pre-header check byte, version, transport length, standard option mask
        + 8
        // payload charset
        // 1byte length + 2byte payload
        + 1 + 2
        // payload filter status
        // 1byte length + 4byte payload
                + (message.getPayloadFilterStatus() == 0 ? 0 : 5)

                        // ** message.getNamespace() length
                        + (message.getNamespace() != null ? (1 + message
                                .getNamespace().getBytes(Constant.OPTION_CHARSET.name()).length) : 0)

                        // ** checksum length
                        + (payloadChecksum != null ? (1 + payloadChecksum.length)
                                : 0)

                        // transport control
                        // 1byte length + 1byte payload
                        + 1 + 1

                        // transaction-id
                        // 1byte length + 4byte payload
                        + 1 + 4

                        // EOC
                        + 2

                        // user option masks
                        + (userOptionCount * 4)

                        // (userOptionCount + (len + value))
                        + (message.getUserOptionFlagCount() == 0 ? 0 : message
                                .getUserOptionFlagCount()
                                * 1
                                + message.getUserOptionByteLength());

        ByteBuffer buf = ByteBuffer.allocate(messageLength);

        // (1byte)
        // Pre-header check byte
        buf.put((byte) 0xCF);
        // Version
        buf.put((byte) 0x10);

        int transportLengthIndex = buf.position();
        // transport length를 나중에 대입하기 위해서 자리를 확보한다.
        buf.position(buf.position() + 2);

        // (4byte)
        // standard opt mask
        int standardOptionFlagsIndex = buf.position();
        buf.position(buf.position() + 4);
        int standardOptionFlags = 0;

        // ** add payload filter status **
        if (message.getPayloadFilterStatus() != 0) {

            // set opt mask for payload filter status
            standardOptionFlags |= (1 << 29);

            // 1byte length
            buf.put((byte) 4);

            // add value
            ByteBufferUtils.putInt(buf, message.getPayloadFilterStatus());
        }

        // ** add checksum **
        if (payloadChecksum != null) {
            // set opt mask for checksum
            standardOptionFlags |= (1 << 27);

            // 1byte length
            buf.put((byte) 20);

            // add value
            buf.put(payloadChecksum);
        }

        // ** add payload charset **
        // 2byte length
        standardOptionFlags |= (1 << 26);
        buf.put((byte) 2);
        ByteBufferUtils.putShort(buf, (short) CharsetUtils
                .getCodePage(message.getPayloadCharset()));

        // ** add transport control **
        // 1byte length
        standardOptionFlags |= (1 << 22);
        buf.put((byte) 1);
        // add value
        buf.put(message.getTransportControl());

        // ** add transaction-id **
        // 4byte length
        standardOptionFlags |= (1 << 21);
        buf.put((byte) 4);
        ByteBufferUtils.putInt(buf, message.getTransactionId());

        // ** add namespace **
        if (message.getNamespace() != null) {
            // set opt mask for addNamespace
            standardOptionFlags |= (1 << 18);
            String nameSpace = message.getNamespace();

            byte[] nameSpaceBytes = nameSpaceCache.get(nameSpace);
            if (nameSpaceBytes == null) {
                synchronized (nameSpaceCache) {
                    nameSpaceBytes = nameSpaceCache.get(nameSpace);
                    if (nameSpaceBytes == null) {
                        nameSpaceBytes = nameSpace
                                .getBytes(Constant.OPTION_CHARSET.name());
                        nameSpaceCache.put(nameSpace, nameSpaceBytes);
                    }
                }
            }
            // (1byte)
            // add value
            buf.put((byte) nameSpaceBytes.length);
            buf.put(nameSpaceBytes);
        }

        // **add user-Options**

        // userControl value + userOption count
        for (int k = 0; k < userOptionCount; k++) {

            // userControl value
            int userOptionFlags = 0;

            byte[] option = null;

            // userOption
            int userOptionFlagsIndex = buf.position();
            buf.position(buf.position() + 4);

            for (int i = 0; i < 31; i++) {

                option = message.getUserOption(new UserOptionIndex((k + 1), i));

                if (option != null) {

                    userOptionFlags |= (1 << (31 - i));

                    buf.put((byte) option.length);
                    buf.put(option);
                }

            }

            buf.putInt(userOptionFlagsIndex, userOptionFlags);
        }

        // ** add content-options(standardOption ) **

        buf.putInt(standardOptionFlagsIndex, standardOptionFlags);

        // **add transport-lenth
        buf.putShort(transportLengthIndex, (short) buf.position());

        // ** add payload **
        // get payload
        for (int i = 0; i < chunkCount; i++) {
            if (i == chunkCount - 1) {
                // chunk lent
                ByteBufferUtils.putShort(buf, (short) payload.remaining());

                // chunk value
                buf.put(payload.buf());
            } else {
                // chunk len := 0xFFFF,
                // value := ChunkData(65535 bytes)
                buf.putShort((short) 0xFFFF);

                int oldLimit = payload.limit();
                payload.limit(payload.position()
                        + 65535);

                buf.put(payload.buf());

                payload.limit(oldLimit);
            }
        }

        // EOC
        ByteBufferUtils.putShort(buf, (short) 0x0);

        buf.flip();
        out.write(IoBuffer.wrap(buf));
        return;
    }

	public void dispose(IoSession session) throws Exception {

	}
}
