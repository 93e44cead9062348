package com.nhncorp.lucy.npc.connector.lightweight;

import com.nhncorp.lucy.npc.DefaultNpcMessage;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 수신한 메시지를 디코딩하는데 필요한 컨텍스트
 * 
 * <pre>
 * 상태값, 디코딩 하기위한 NpcMessage 객체(Header), 특정영역이 완성된 메시지 ByteBuffer List, 메시지의 payload 사이즈, 등을 가지고 있다.
 * </pre>
 * 
 */
public class DecodingMessageQueueContext {

    /**
     * The states run strictly WAIT, INITIALIZE, READ_AND_DECODING, FINISH. Each transition method
     * below accepts only its one predecessor, and no method here moves back to WAIT, so a context
     * serves a single message.
     */
    public enum State {
        /**
         * 인입 메시지가 수신, 대기
         */
        WAIT, 
        /**
         * NPC Header를 생성하고, Header 영역의 정보를 채운다.<br>
         * NPC 전문의 도입부의 정보와 namespace와 header option부분을 수신한다.
         */
        INITIALIZE, 
        /**
         * 1. NPC 전문의 Payload중 Protocol을 확인하고,
         * NPC Message를 디코딩한다.<br>
         * 2. NPC 전문의 마지막 Canary KEY를 수신한다.<br>
         */
        READ_AND_DECODING, 
        /**
         * Canary KEY를 수신한 후
         */
        FINISH;
    }

    private final Logger logger = Logger.getLogger(getClass().getName());

    private State currentState = State.WAIT;

    private DefaultNpcMessage npcMessage;

    private List<ByteBuffer> willDecodeBuffer;

    private int optionSize;

    private int payloadLength;

    /**
     * Each message starts from a new DefaultNpcMessage, so header fields from an earlier message
     * never carry over.
     */
    void changeStateInitilize() {
        changeState(State.WAIT, State.INITIALIZE);
        npcMessage = new DefaultNpcMessage();
    }

    void changeStateReadAndDecoding() {
        changeState(State.INITIALIZE, State.READ_AND_DECODING);
        // The list exists only from READ_AND_DECODING on. Before that, addDecodeBuffer throws
        // NullPointerException and getWillDecodeBuffer returns null.
        willDecodeBuffer = new ArrayList<ByteBuffer>();
    }

    void changeStateFinish() {
        changeState(State.READ_AND_DECODING, State.FINISH);
    }

    /**
     * 현재 상태가 있어야하는 상태인지 검사해서 상태를 다른상태로 변환한다.<br>
     * 
     * @param stateThatMayCurrent
     *            현재 있어야하는 상태
     * @param stateThatWillAfter
     *            변경할 상태
     */
    private void changeState(State stateThatMayCurrent, State stateThatWillAfter) {
        // A skipped or repeated step, such as calling changeStateFinish from INITIALIZE, throws
        // IllegalStateException and leaves the state unchanged.
        if (!isValid(stateThatMayCurrent)) {
            throw new IllegalStateException(
                    new StringBuilder("Invalid receive message State(current:")
                    .append(currentState)
                    .append(", expected:")
                    .append(stateThatMayCurrent)
                    .append(", change:")
                    .append(stateThatWillAfter)
                    .toString());
        }

        // The guard avoids building the log string when FINEST is off.
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(this.getClass() + " change State(before:" + stateThatMayCurrent + ", after:"
                    + stateThatWillAfter);
        }
        currentState = stateThatWillAfter;
    }

    /**
     * 현재 상태가 기대하는 상태와 같은지 비교한다.
     * 
     * @param stateThatWillNotCurrent
     *            현재 있어야하는 상태
     * @return 현재 상태가 기대하는 상태와 같으면 true
     */
    private boolean isValid(State stateThatWillNotCurrent) {
        // Enum constants are singletons, so equals here behaves like ==.
        if (!currentState.equals(stateThatWillNotCurrent)) {
            return false;
        }
        return true;
    }

    void addDecodeBuffer(ByteBuffer buf) {
        willDecodeBuffer.add(buf);
    }

    void addDecodeBuffer(List<ByteBuffer> bufs) {
        for (ByteBuffer byteBuffer : bufs) {
            addDecodeBuffer(byteBuffer);
        }
    }

    /**
     * @param npcMessage
     *            the npcMessage to set
     */
    void setNpcMessage(DefaultNpcMessage npcMessage) {
        // Replaces the message created in changeStateInitilize. A later call to that method
        // discards this one.
        this.npcMessage = npcMessage;
    }

    /**
     * @param payloadLength
     *            the payloadLength to set
     */
    public void setPayloadLength(int payloadLength) {
        this.payloadLength = payloadLength;
    }

    /**
     * @return the currentState
     */
    public State getCurrentState() {
        return currentState;
    }

    /**
     * @return the npcMessage
     */
    public DefaultNpcMessage getNpcMessage() {
        return npcMessage;
    }

    /**
     * @return the willDecodeBuffer
     */
    public List<ByteBuffer> getWillDecodeBuffer() {
        // Returns the live list, so callers see buffers added later and can modify it.
        return willDecodeBuffer;
    }

    /**
     * @param optionSize
     *            the optionSize to set
     */
    public void setOptionSize(int optionSize) {
        this.optionSize = optionSize;
    }

    /**
     * @return the optionSize
     */
    public int getOptionSize() {
        return optionSize;
    }

    /**
     * @return the payloadLength
     */
    public int getPayloadLength() {
        return payloadLength;
    }
}
