package com.nhncorp.lucy.npc.util;

/**
 * Socket Type for NBFP.
 * 
 * TCP, UDP, HTTP, MONITOR.
 *
 */
public enum NbfpPortTypeUtils {
    /**
     * Nbfp Tcp PortType.
     */
    NBFP_TCP {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getPorType() {
            // Values 0 to 5 happen to equal ordinal() in declaration order, but UNKNOWN does not.
            // Use getPorType(), not ordinal(), for the numeric type.
            return 0;
        }
    },
    /**
     * Nbfp Udp PortType.
     */
    NBFP_UDP {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getPorType() {
            return 1;
        }
    },
    /**
     * Http PortType.
     */
    HTTP {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getPorType() {
            return 2;
        }
    },
    /**
     * Monitor PortType.
     */
    MONITOR {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getPorType() {
            return 3;
        }
    },
    /**
     * Npc Tcp PortType.
     */
    NPC_TCP {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getPorType() {
            return 4;
        }
    },
    /**
     * Npc Udp PortType.
     */
    NPC_UDP {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getPorType() {
            return 5;
        }
    },
    /**
     * Unknown PortType.
     */
    UNKNOWN {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getPorType() {
            // 100 leaves a gap after 5, while ordinal() here is 6.
            return 100;
        }
    };
    
    /**
     * Return NBFP or NPC PortType.
     * 
     * @return port type.
     */
    public abstract int getPorType();
}
