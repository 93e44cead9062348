package com.nhncorp.lucy.npc.security;

import external.org.apache.mina.common.IoBuffer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * <code>SecureNpcCodec</code>
 * 
 * Chunked block encryption of NPC data.
 * Chunked Mode : no padding, chunk size = multiple of 16 (fixed)
 * 
 * <pre>
 *  encNpcData   -> (EncNpcChunk)+
 *  EncNpcChunk  -> blockCount + paddingCount(0, except for the last chunk) + block(block+)
 *  
 * </pre>
 */
public final class SecureNpcCodec {
    /** MAX Block Count (255) */
    private final static int MAX_BLOCK_COUNT = (1 << Byte.SIZE) - 1;

    /** Block Size(128bit) */
    private final static int SIZEOF_BLOCK = 16;

    /** Header size(block count(1byte) + padding count(1byte)) */
    private final static int SIZEOF_HEADER = 2;

    /** Chunk data size(255blocks) */
    private final static int SIZEOF_CHUNK_DATA = (SIZEOF_BLOCK * MAX_BLOCK_COUNT);

    private SecureNpcCodec() {

    }

    public static IoBuffer decrypt(SecretKeySpec secretKeySpec, Cipher cipher, IoBuffer encrypted)
            throws Exception {
        IoBuffer original = IoBuffer.allocate(encrypted.limit());

        /*
         * encNpc -> (EncNpcChunk)+ EncNpcChunk -> blockCount + paddingCount +
         * block(block+)
         */
        while (encrypted.hasRemaining()) {
            int blockCount = 0xFF & encrypted.get();

            // EOC.
            if (blockCount == 0 && (!encrypted.hasRemaining())) {
                break;
            }

            int paddingCount = encrypted.get();

            // Decrypt and recover the original data...
            for (int idx = 0; idx < blockCount; idx++) {

                byte[] tempBuffer = cipher.doFinal(encrypted.array(), encrypted.position(),
                        SIZEOF_BLOCK);
                encrypted.skip(SIZEOF_BLOCK);

                if (isLast(blockCount, idx)) {
                    original.put(tempBuffer, 0, (SIZEOF_BLOCK - paddingCount));
                } else {
                    original.put(tempBuffer);
                }
            }
        }

        return original.flip();
    }

    public static IoBuffer encrypt(SecretKeySpec secretKeySpec, Cipher cipher, byte[] original)
            throws Exception {
        int blockCountWhole = ((original.length + SIZEOF_BLOCK - 1) / SIZEOF_BLOCK);
        int lastBlockCountWhole = blockCountWhole % MAX_BLOCK_COUNT;

        ///
        /// When the block count is a multiple of 255, the last chunk is full, so the counter
        /// of the last chunk should be 255
        ///
        if ((blockCountWhole != 0) && (lastBlockCountWhole == 0)) {
            lastBlockCountWhole = MAX_BLOCK_COUNT;
        }

        int paddingSize = (blockCountWhole * SIZEOF_BLOCK - original.length);

        int totalChunkCount = (blockCountWhole + (MAX_BLOCK_COUNT - 1)) / MAX_BLOCK_COUNT;
        int totalEncryptedSize = totalChunkCount * SIZEOF_HEADER + blockCountWhole * SIZEOF_BLOCK;
        IoBuffer encrypted = IoBuffer.allocate(totalEncryptedSize);

        ///
        /// NPC AES Chunk Mode Structure
        /// --------------------------------
        /// <Chunk1> <Chunk2> ... <Chunk(N)>
        ///
        /// <Chunk(N)> Structure
        /// ---------------
        /// <Count> <Padding> <Block(0)> ... <Block(Count-1)>
        ///
        /// Count
        /// -----
        /// 마지막 Chunk를 제외하면 항상 255 (255*16 bytes = 4080 bytes)
        ///
        /// Padding
        /// -------
        /// 마지막 Chunk를 제외하면 Padding은 항상 0
        ///
        for (int iChunkCount = 0; iChunkCount < totalChunkCount; iChunkCount++) {
            // Write Count
            int blockCount = MAX_BLOCK_COUNT;
            if (isLast(totalChunkCount, iChunkCount)) {
                blockCount = lastBlockCountWhole;
            }

            encrypted.put((byte) blockCount);

            // Write Padding
            if (isLast(totalChunkCount, iChunkCount)) {
                // 마지막인 경우
                encrypted.put((byte) paddingSize);
            } else {
                // 마지막이 아닌 경우
                encrypted.put((byte) 0);
            }

            // Chunk Processing(Encryption)
            for (int iBlockCount = 0; iBlockCount < blockCount; iBlockCount++) {
                byte[] tempBuffer = null;
                int offset = (iChunkCount * SIZEOF_CHUNK_DATA) + iBlockCount * SIZEOF_BLOCK;
                if (isLast(totalChunkCount, iChunkCount)
                        && isLast(blockCount, iBlockCount)) {
                    byte[] lastBlockBuffer = new byte[SIZEOF_BLOCK];
                    System.arraycopy(original, offset, lastBlockBuffer, 0, SIZEOF_BLOCK
                            - paddingSize);
                    tempBuffer = cipher.doFinal(lastBlockBuffer);
                } else {
                    try {
                        tempBuffer = cipher.doFinal(original, offset, SIZEOF_BLOCK);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
                encrypted.put(tempBuffer);
            }
        }

        return encrypted.flip();
    }

    private static boolean isLast(int totalCount, int index) {
        if ((totalCount - 1) == index) {
            return true;
        }
        return false;
    }
}
