package com.nhncorp.lucy.npc.connector;

import java.net.InetSocketAddress;

/**
 * NBFP Protocol Constant
 * 
 * <p>
 * This contains NBFP protocol version, signature, and predefined host informations.
 * </p>
 */
public final class NbfpConstant {
    
    /**
     * Holds constants only, so it is never instantiated. Each option flag is one bit of the 16-bit
     * option field that follows the 4 signature bytes and 2 version bytes. The optional fields
     * appear on the wire in flag order, from the highest bit down.
     */
    private NbfpConstant() {
        
    }
    
    /**
     * NBFP signature. 0x4E 0x42 0x46 0x50 is "NBFP".
     */
    public static final byte[] SIGNATURE = new byte[] { 0x4E, 0x42, 0x46, 0x50 };
    
    /**
     * NBFP Version
     */
    public static final byte[] PROTOCOL_VERSION = new byte[] { 0x01, 0x00 };
    
    /**
     * NBFP Data layer option namespace flag
     */
    public static final int OPTION_NAMESPACE_FLAG = 0x8000;
    
    /**
     * NBFP Data layer option charset flag
     */
    public static final int OPTION_CHARSET_FLAG = 0x4000;
    
    /**
     * NBFP Data layer option body size flag
     */
    public static final int OPTION_BODYSIZE_FLAG = 0x2000;
    
    /**
     * NBFP Data layer option checksum flag
     */
    public static final int OPTION_CHECKSUM_FLAG = 0x1000;
    
    /**
     * NBFP Data layer option transaction id flag
     */
    public static final int OPTION_TRANSACTIONID_FLAG = 0x0800;
    
    /**
     * Service Bootstrap Host 1
     */
    public static final InetSocketAddress BOX_SERVICE_HOST_1 = new InetSocketAddress(
            "bootstrap1.example", 8281);
    
    /**
     * Service Bootstrap Host 2
     */
    public static final InetSocketAddress BOX_SERVICE_HOST_2 = new InetSocketAddress(
            "bootstrap2.example", 8281);
}
