package com.nhncorp.lucy.npc.connector;

import com.nhncorp.lucy.npc.IllegalProtocolException;
import com.nhncorp.lucy.npc.NpcMessage;
import com.nhncorp.lucy.npc.connector.lightweight.DecodingMessageQueueContext;
import com.nhncorp.lucy.npc.connector.lightweight.LightWeightEncoder;
import com.nhncorp.lucy.npc.connector.lightweight.LightWeightHessianDecoder;
import com.nhncorp.lucy.npc.connector.lightweight.LightWeightNpcEncoder;
import com.nhncorp.lucy.npc.connector.lightweight.LightWeightNpcOutputStream;
import com.nhncorp.lucy.npc.connector.lightweight.LightWeightNpcProtocolDecodingState;
import com.nhncorp.lucy.npc.connector.lightweight.LightWeightSecureNpcProcessor;
import com.nhncorp.lucy.npc.connector.lightweight.LightWeightSecureProcessor;
import com.nhncorp.lucy.npc.stream.StreamFuture;
import com.nhncorp.lucy.npc.util.ByteBufferUtils;
import com.nhncorp.lucy.npc.util.InputStreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reader for one connection. It pulls bytes from in, feeds them to the protocol decoder and hands
 * decoded messages to the waiting invocation futures. Neither loop returns normally, so the thread
 * ends only when an exception is thrown.
 */
public class NpcIOHandler extends IOHandler {

    private final boolean isStreamMode;

    private final boolean isSecure;

    /**
     * Non-null only when the option is secure. The same instance is handed to every encoder and to
     * every decode call.
     */
    private volatile LightWeightSecureNpcProcessor secureProcessor;

    private final Logger logger = Logger.getLogger(getClass().getName());

    NpcIOHandler(NpcConnectorOption option) {
        super(option);
        this.isStreamMode = option.isStreamMode();
        this.isSecure = option.isSecure();
        if (this.isSecure) {
            this.secureProcessor = new LightWeightSecureNpcProcessor();
        } else {
            this.secureProcessor = null;
        }
    }

    LightWeightEncoder getLightWeightEncoder(OutputStream outputStream) {
        LightWeightNpcOutputStream npcOutputStream = new LightWeightNpcOutputStream(outputStream);
        return new LightWeightNpcEncoder(npcOutputStream, isSecure, secureProcessor);
    }

    LightWeightSecureProcessor getLightWeightSecureProcessor() {
        return this.secureProcessor;
    }

    @Override
    public void run() {
        try {
            if (isStreamMode) {
                runStreamMode();
            } else {
                runNormalMode();
            }
        } catch (Exception e) {
            // 일부러 종료시킨 경우 아니면, 로그를 남김
            if (!stop) {
                // The log level depends on the exception type: an IOException is logged as a
                // disconnect at WARNING, a protocol violation at SEVERE.
                if(e instanceof IOException) {
                    if(logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "Connection closed. It connects again if AutoReconnect is set.", e);
                    }
                } else if(e instanceof IllegalProtocolException) {
                    if(logger.isLoggable(Level.SEVERE)) {
                        logger.log(Level.SEVERE, "Connection closed. Illegal Protocol ", e);
                    }
                } else {
                    if(logger.isLoggable(Level.WARNING)) {
                        logger.log(Level.WARNING, "Connection closed. " + e.getMessage(), e);
                    }
                }                
            }

            // 에러가 나면 readThread를 더 이상 사용할수 없음으로 NpcSession IO를 종료
            synchronized (this) {
                // setErrorsToInvocationFutures sits in finally so pending futures still get an
                // error when closeIO itself throws. Without it, their callers would get no result
                // from this connection.
                try {
                    closeIO();
                } catch (IOException e1) {
                    // 예외가 나도 어쩔 방법이 없다. 로그만 남김
                    if(logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, "Connection close failed. " + e1.getMessage(), e1);
                    }
                } finally {
                    // 더 이상 진행 못한다. 대기 중인 invocationFuture에 에러를 설정한다.
                    setErrorsToInvocationFutures();
                }
            }
        }
    }

    // 클라이언트에 InputStream에서 메시지를 읽어, Queue에 저장해둔다.
    // Queue에서 Queue상태가 FINISH인 것만 꺼내. 각각의 메시지를 각각의 FutureInvocation에 결과물로 알려준다.
    // 여기서 이상이 생기면, Exception이 발생해서 while은 계속 돌지 못한다.
    // 그리고 IOException도 마찬가지. 여기서 다시 엎어지게 된다.
    // 이 경우에 FutureInvocation에서는 그 결과를 얻지 못하기 때문에, setErrorsToInvocationFutures()가 불려야 함.
    public void runNormalMode() throws IOException, IllegalProtocolException {
        // 프로토콜 상태를 WAIT로 초기 설정함.
        LightWeightNpcProtocolDecodingState protocolState = LightWeightNpcProtocolDecodingState.WAIT;

        while (true) {
            // 사용할 수 있는 데이터 수를 알아냄.
            int readLen = in.available();

            // Only as many bytes as available() reports are read. With none buffered,
            // waitingForResponse(in) is called before the next check.
            if (readLen > 0) {
                // in으로부터 데이터를 읽어 ByteBuffer로 반환함.
                ByteBuffer buffer = InputStreamUtils.toByteBuffer(in, readLen);
                // 읽은 데이터를 bufferList에 추가함.
                bufferList.add(buffer);

                // 프로토콜 디코딩을 수행함. 필요한 부분에서의 데이터 결합 과정이 모두 포함되어 있음. 프로토콜 상태값이 리턴됨.
                protocolState = protocolState.decode(bufferList, messageContextQueue);

                // Queue에 쌓인 메시지 디코딩을 수행함.
                while (true) {
                    // Queue에서 하나 읽어옴.
                    if (this.messageContextQueue.isEmpty()) {
                        break;
                    }
                    // Only the head is examined, so messages are handed out in arrival order. An
                    // unfinished head holds back finished messages behind it until more bytes
                    // complete it. The head is removed before decoding, so a message whose decode
                    // throws is not retried.
                    DecodingMessageQueueContext messageContext = this.messageContextQueue.peek();
                    // 데이터가 다 모였다면,
                    if (!messageContext.getCurrentState().equals(DecodingMessageQueueContext.State.FINISH)) {
                        break;
                    }
                    // 모인 메시지를 하나 꺼냄.
                    removeHeadNode(this.messageContextQueue);

                    // 메시지를 디코딩함.
                    NpcMessage npcMessage = LightWeightHessianDecoder.decode(messageContext, isSecure, secureProcessor);
                    // 메시지를 각각의 FutureInvocation에 넣어줌.
                    setMessageToInvocationFuture(npcMessage);
                }
            } else {
                // 아직 읽을 데이터가 없으므로 응답을 기다림.
                waitingForResponse(in);
            }

        }
    }

    /**
     * A message is delivered in pieces here. Once the head leaves WAIT or INITIALIZE, each batch
     * of bytes gathered for it goes to its StreamFuture. The future is removed and completed only
     * on FINISH.
     */
    public void runStreamMode() throws Exception {
        // 프로토콜 상태를 WAIT로 초기 설정함.
        LightWeightNpcProtocolDecodingState protocolState = LightWeightNpcProtocolDecodingState.WAIT;

        while (true) {
            // 사용할 수 있는 데이터 수를 알아냄.
            int readLen = in.available();

            if (readLen > 0) {

                // in으로부터 데이터를 읽어 ByteBuffer로 반환함.
                ByteBuffer buffer = InputStreamUtils.toByteBuffer(in, readLen);
                // 읽은 데이터를 bufferList에 추가함.
                bufferList.add(buffer);

                // 프로토콜 디코딩을 수행함. 필요한 부분에서의 데이터 결합 과정이 모두 포함되어 있음. 프로토콜 상태값이 리턴됨.
                protocolState = protocolState.decode(bufferList, messageContextQueue);

                // Queue에 쌓인 메시지 디코딩을 수행함.
                while (true) {
                    // Queue에서 하나 읽어옴.
                    if (this.messageContextQueue.isEmpty()) {
                        break;
                    }

                    DecodingMessageQueueContext messageContext = this.messageContextQueue.peek();
                    DecodingMessageQueueContext.State messageState = messageContext.getCurrentState();

                    // 일단 데이터가 들어오면 처음 결과를 보고 Stream Future에 붙인다.
                    if (messageState.equals(DecodingMessageQueueContext.State.WAIT)
                            || messageState.equals(DecodingMessageQueueContext.State.INITIALIZE)) {
                        break;
                    }
                    NpcMessage npcMessage = messageContext.getNpcMessage();
                    StreamFuture streamFuture = (StreamFuture) getInvocationFuture(npcMessage);
                    // A message with no registered future cannot be matched to any caller. The
                    // exception ends this loop, and run() then closes the connection and fails all
                    // pending futures.
                    if(streamFuture == null) {
                        if(logger.isLoggable(Level.WARNING)) {
                            logger.warning("No Matching Transaction ID. npcMessage="+npcMessage.toString());
                        }
                        throw new IllegalStateException("No Matching Transaction Id. npcMessage="+npcMessage.toString());
                    }
                    streamFuture.setPayloadCharset(npcMessage.getPayloadCharset());

                    List<ByteBuffer> willDecodeBuffers = messageContext.getWillDecodeBuffer();
                    byte[] target = ByteBufferUtils.combineAllBuffersToByteArray(willDecodeBuffers);
                    // The buffers are cleared after combining, so the next pass delivers only
                    // bytes added since. No chunk reaches the future twice.
                    willDecodeBuffers.clear();
                    streamFuture.messageReceived(target);

                    // 스트림이 완료되었으면 큐에서 제거하고 Future를 완료함.
                    if(messageState.equals(DecodingMessageQueueContext.State.FINISH)) {
                        // 모인 프레그먼트를 하나 꺼냄.
                        removeHeadNode(this.messageContextQueue);
                        // 스트림 완료를 했으니 제거해줌.
                        removeToInvocationFuture(messageContext.getNpcMessage());
                        streamFuture.invocationComplete();
                    } else {
                        // An unfinished stream stays at the head and blocks later messages until
                        // it reaches FINISH.
                        break;
                    }
                }
            } else {
                // 아직 읽을 데이터가 없으므로 응답을 기다림.
                waitingForResponse(in);
            }
        }
    }

    /**
     * Returns whether an element was removed, false on an empty list. Callers ignore the result.
     */
    private boolean removeHeadNode(LinkedList<?> queue) {
        Object removed = queue.poll();
        if (removed != null) {
            return true;
        }
        return false;
    }
}
