/*
 * Collects the byte payloads of one streamed reply in responseBuffer and lets reader threads
 * decode values from it as bytes arrive. messageReceived appends each payload and tries to
 * complete the inner DefaultInvocationFuture with the reply's first value or fault. The
 * package-private read methods decode later values and, when bytes run short, wait on this
 * object's monitor for notifyAll. Once that future is ready, the receiveMessage latch paces the
 * producer. invocationComplete, setException or a decode failure marks the stream finished and
 * wakes waiters.
 */
package com.nhncorp.lucy.npc.stream;

import com.nhncorp.lucy.net.call.DefaultReturnValue;
import com.nhncorp.lucy.net.call.Fault;
import com.nhncorp.lucy.net.invoker.DefaultInvocationFuture;
import com.nhncorp.lucy.net.invoker.InvocationFuture;
import com.nhncorp.lucy.net.invoker.InvocationFutureListener;
import com.nhncorp.lucy.net.invoker.Invoker;
import com.nhncorp.lucy.net.invoker.exception.FailureException;
import com.nhncorp.lucy.npc.connector.LightWeightConnector;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StreamFuture implements InvocationFuture {

    private Logger logger = Logger.getLogger(this.getClass().getName());

    private LightWeightConnector lightWeightConnector;
    /**
     * Set by invocationComplete or setException; isFinish() also reports true once an exception is
     * recorded.
     */
    private volatile boolean isFinish;

    private Charset payloadCharset;

    private final long timeout;
    /**
     * Starts empty. Each messageReceived replaces it with a new buffer that holds the unread bytes
     * plus the payload, so a reference taken earlier does not see later bytes.
     */
    private ByteBuffer responseBuffer = ByteBuffer.allocate(0);
    /**
     * Starts at count 0, so the first payloads are appended without waiting. messageReceived swaps
     * in a count-1 latch once the inner future is ready and the stream is still open, and readers
     * count it down when they need more bytes.
     */
    private CountDownLatch receiveMessage = new CountDownLatch(0);

    private final DefaultInvocationFuture innerInvocationFuture;
    private final HessianMessageDecoderForStream hessianMessageDecoder = new HessianMessageDecoderForStream();

    public StreamFuture(Invoker connector, long timeout) {
        if (connector instanceof LightWeightConnector == false) {
            throw new UnsupportedOperationException(new StringBuilder().append(connector.getClass().getName()).append(
                    " hasn't supported Stream Function yet.").toString());
        }

        this.lightWeightConnector = (LightWeightConnector) connector;
        this.innerInvocationFuture = new DefaultInvocationFuture(timeout);
        this.timeout = timeout;
    }

    @Override
    public InvocationFuture addListener(InvocationFutureListener listener) {
        throw new UnsupportedOperationException("addListener");
    }

    @Override
    public InvocationFuture removeListener(InvocationFutureListener listener) {
        throw new UnsupportedOperationException("removeListener");
    }

    @Override
    public boolean isReady() {
        synchronized (this) {
            return innerInvocationFuture.isReady();
        }
    }

    /**
     * Only the first exception reaches the inner future. Later calls still mark the stream
     * finished, release a producer blocked on the latch and wake monitor waiters, so pending reads
     * stop waiting.
     */
    public void setException(Exception e) {
        synchronized (this) {
            if (innerInvocationFuture.isReady() == false) {
                innerInvocationFuture.setReady(e);
            }

            if (!isFinish()) {
                isFinish = true;
            }

            receiveMessage.countDown();
            notifyAll();
        }
    }

    /**
     * Records the exception, then disposes the connector through disposeByError. Clearing the
     * field makes any later critical error skip the dispose.
     */
    public void setCriticalException(Exception e) {
        setException(e);
        if (lightWeightConnector != null) {
            this.lightWeightConnector.disposeByError();
            this.lightWeightConnector = null;
        }
    }

    /**
     * Blocks only until the inner future is ready, that is until the first value, a fault or an
     * error is set, not until the whole stream has been read.
     */
    @Override
    public InvocationFuture await() throws InterruptedException {
        innerInvocationFuture.await();
        return this;
    }

    @Override
    public InvocationFuture awaitUninterruptibly() {
        innerInvocationFuture.awaitUninterruptibly();
        return this;
    }

    @Override
    public Object getReturnValue() throws Exception {
        return innerInvocationFuture.getReturnValue();
    }

    @Override
    public synchronized Exception getException() {

        synchronized (this) {
            return innerInvocationFuture.getException();
        }
    }

    @Override
    public <T> T get() throws FailureException {
        return (T) innerInvocationFuture.get();
    }

    /**
     * Tests the next character against expectedChars through the decoder and rethrows any recorded
     * exception first. When bytes run short it waits and retries, and fails once the stream
     * finishes or the wait limit passes.
     */
    boolean isSameSingleChar(int... expectedChars) {
        synchronized (this) {
            if (getException() != null) {
                convertAndThrowException(getException());
            }

            try {
                try {
                    return hessianMessageDecoder.isSameSingleChar(responseBuffer, expectedChars);
                } catch (BufferUnderflowException bufferUnderflowException) {
                    logNeedMoreMessage();
                    // Counts only waits that run past timeout; a notify from messageReceived
                    // leaves it unchanged. With a timeout of 1000 ms, the sixth wait longer than
                    // 1000 ms makes the count 6 and ends the loop.
                    int timeoutCount = 0;
                    while (!isFinish()) {
                        timeoutCount = waitReceiveMessage(timeoutCount);
                        if (timeoutCount > 5) {
                            break;
                        } else {
                            try {
                                return hessianMessageDecoder.isSameSingleChar(responseBuffer, expectedChars);
                            } catch (BufferUnderflowException bufferUnderflowExceptionAgain) {
                                logNeedMoreMessage();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any other decode error is fatal to the whole stream: the connector is disposed
                // and the error is rethrown unchecked.
                setCriticalException(e);
                throw new StreamFutureException(e);
            }
            // Reached when the stream finished, or the wait limit passed, before enough bytes
            // arrived. This also records the error and disposes the connector.
            throw handleInvalidState("I/O invalid state..");
        }
    }

    char readSingleChar() {
        synchronized (this) {
            if (getException() != null) {
                convertAndThrowException(getException());
            }

            try {
                try {
                    return hessianMessageDecoder.readSingleChar(responseBuffer);
                } catch (BufferUnderflowException bufferUnderflowException) {
                    logNeedMoreMessage();
                    int timeoutCount = 0;
                    while (!isFinish()) {
                        timeoutCount = waitReceiveMessage(timeoutCount);
                        if (timeoutCount > 5) {
                            break;
                        } else {
                            try {
                                return hessianMessageDecoder.readSingleChar(responseBuffer);
                            } catch (BufferUnderflowException bufferUnderflowExceptionAgaian) {
                                logNeedMoreMessage();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                setCriticalException(e);
                throw new StreamFutureException(e);
            }
            throw handleInvalidState("I/O invalid state..");
        }
    }

    /**
     * Called only while completing the inner future. An underflow is rethrown untouched so
     * setReadyToInnerInvocationFuture can rewind the buffer and retry on the next payload; other
     * errors are fatal.
     */
    private Fault readFault() throws Exception {
        synchronized (this) {
            if (getException() != null) {
                convertAndThrowException(getException());
            }

            try {
                return hessianMessageDecoder.readFault(this);
            } catch (BufferUnderflowException bufferUnderflowException) {
                throw bufferUnderflowException;
            } catch (Exception e) {
                setCriticalException(e);
                throw e;
            }
        }
    }

    Object readObject() {
        return readObject(false);
    }

    /**
     * With isThrowBufferUnderflowException true, a shortage reaches the caller as
     * BufferUnderflowException instead of a wait, and is not treated as fatal. With false it
     * follows the same wait-and-retry scheme as the other readers.
     */
    Object readObject(boolean isThrowBufferUnderflowException) {
        synchronized (this) {
            if (getException() != null) {
                convertAndThrowException(getException());
            }

            try {
                try {
                    return hessianMessageDecoder.decode(this);
                } catch (BufferUnderflowException bufferUnderflowException) {
                    if (isThrowBufferUnderflowException) {
                        throw bufferUnderflowException;
                    }
                    logNeedMoreMessage();
                    int timeoutCount = 0;

                    while (!isFinish()) {
                        timeoutCount = waitReceiveMessage(timeoutCount);
                        if (timeoutCount > 5) {
                            break;
                        } else {
                            try {
                                return hessianMessageDecoder.decode(this);
                            } catch (BufferUnderflowException bufferUnderflowExceptionAgain) {
                                if (isThrowBufferUnderflowException) {
                                    throw bufferUnderflowExceptionAgain;
                                }
                                logNeedMoreMessage();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // The underflow rethrown above also lands in this outer catch; this check lets it
                // escape without disposing the connector.
                if (isThrowBufferUnderflowException && e instanceof BufferUnderflowException) {
                    throw (BufferUnderflowException) e;
                }
                setCriticalException(e);
                throw new StreamFutureException(e);
            }
            throw handleInvalidState("I/O invalid state..");
        }
    }

    byte[] readChunkedMessage(ChunkedMessageReader chunkedMessageReader) {
        synchronized (this) {
            if (getException() != null) {
                convertAndThrowException(getException());
            }

            try {
                try {
                    return hessianMessageDecoder.readChunkedMessage(responseBuffer, chunkedMessageReader);
                } catch (BufferUnderflowException bufferUnderflowException) {
                    logNeedMoreMessage();
                    int timeoutCount = 0;

                    while (!isFinish()) {
                        timeoutCount = waitReceiveMessage(timeoutCount);
                        if (timeoutCount > 5) {
                            break;
                        } else {
                            try {
                                return hessianMessageDecoder.readChunkedMessage(responseBuffer, chunkedMessageReader);
                            } catch (BufferUnderflowException bufferUnderflowExceptionAgain) {
                                logNeedMoreMessage();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                setCriticalException(e);
                throw new StreamFutureException(e);
            }
            throw handleInvalidState("I/O invalid state..");
        }
    }

    /**
     * Never returns normally. A StreamFutureException is rethrown as is so it is not wrapped
     * twice; any other exception is wrapped.
     */
    public void convertAndThrowException(Exception e) {
        if (e instanceof StreamFutureException) {
            throw (StreamFutureException) e;
        }

        throw new StreamFutureException(e);
    }

    private StreamFutureException handleInvalidState(String logMessage) {
        StreamFutureException streamFutureException = new StreamFutureException(logMessage);
        setCriticalException(streamFutureException);
        return streamFutureException;
    }

    /**
     * The caller must hold this object's monitor. Counting the latch down lets a blocked
     * messageReceived append its payload, then this thread waits up to timeout ms for notifyAll.
     * The count rises by one only when the wait outlasted timeout.
     */
    private int waitReceiveMessage(int timeoutCount) throws InterruptedException {
        receiveMessage.countDown();
        long lastTime = System.currentTimeMillis();
        wait(timeout);
        if (System.currentTimeMillis() - lastTime > timeout) {
            logger.warning("Wait remaining response message. It can have some problems.");
            return timeoutCount + 1;
        }
        return timeoutCount;
    }

    public void messageReceived(byte[] payload) throws InterruptedException {
        if (payload.length == 0) {
            return;
        }

        // Blocks outside the monitor until a reader asks for data or the stream ends. Holding the
        // monitor here would keep readers from reaching their countdown.
        receiveMessage.await();

        synchronized (this) {
            // Bytes before position are already read and are dropped. For example, 3 unread bytes
            // and a 5-byte payload give an 8-byte buffer, positioned at 0 after flip.
            int length = responseBuffer.remaining() + payload.length;
            ByteBuffer newByteBuffer = ByteBuffer.allocate(length);

            newByteBuffer.put(responseBuffer);
            newByteBuffer.put(payload);
            newByteBuffer.flip();
            responseBuffer = newByteBuffer;

            boolean isReadyFuture = setReadyToInnerInvocationFuture();
            notifyAll();

            // Re-arms the latch so the next payload waits until a reader needs more bytes. Until
            // the future is ready, payloads are appended without pacing.
            if (isReadyFuture && !isFinish()) {
                receiveMessage = new CountDownLatch(1);
            }
        }
    }

    /**
     * If no value was set yet, the inner future fails with a StreamFutureException. The stream is
     * then marked finished and waiters are released, so a pending read that is still short after
     * its retry ends with an invalid-state exception.
     */
    public void invocationComplete() {
        synchronized (this) {
            if (innerInvocationFuture.isReady() == false) {
                innerInvocationFuture.setReady(new StreamFutureException("Alereay Invocation Complete."));
            }

            isFinish = true;

            receiveMessage.countDown();
            notifyAll();
        }
    }

    boolean isFinish() {
        synchronized (this) {

            if (isFinish || getException() != null) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Decodes the reply header and the first value or fault and sets it on the inner future.
     * Returns true once the future is ready or a fatal error was recorded, and false when more
     * bytes are needed. Where a partial decode may have moved the position, the position is
     * restored to startPosition.
     */
    boolean setReadyToInnerInvocationFuture() {
        int startPosition = responseBuffer.position();

        synchronized (this) {
            if (innerInvocationFuture.isReady()) {
                return true;
            }

            boolean isReplyType = false;

            try {
                try {
                    isReplyType = hessianMessageDecoder.readReply(responseBuffer);
                } catch (BufferUnderflowException bufferUnderflowException) {
                    return false;
                }

                // While the header read is not a reply and the stream is open, releases the latch,
                // waits without a time limit for notifyAll, and then reads the header again.
                while (isReplyType == false && !isFinish()) {
                    receiveMessage.countDown();
                    wait();
                    try {
                        isReplyType = hessianMessageDecoder.readReply(responseBuffer);
                    } catch (BufferUnderflowException bufferUnderflowExceptionAgain) {
                        responseBuffer.position(startPosition);
                        return false;
                    }
                }
            } catch (Exception e) {
                setCriticalException(e);
                return true;
            }

            Object returnValue = null;
            try {
                // 'f' marks a fault reply
                if (isSameSingleChar(102)) {
                    returnValue = readFault();
                } else {
                    // Passing true turns a short buffer into BufferUnderflowException, so this
                    // call rewinds and returns instead of waiting for bytes that only a later
                    // messageReceived call can append.
                    Object innerReturnValue = readObject(true);
                    returnValue = new DefaultReturnValue(innerReturnValue);
                }
            } catch (BufferUnderflowException bufferUnderflowException) {
                responseBuffer.position(startPosition);
                return false;
            } catch (Exception e) {
                setCriticalException(e);
                return true;
            }

            innerInvocationFuture.setReady(returnValue);
            return true;
        }
    }

    public void setPayloadCharset(Charset payloadCharset) {
        synchronized (this) {
            if (this.payloadCharset == null) {
                this.payloadCharset = payloadCharset;
            }
        }
    }

    public Charset getPayloadCharset() {
        return payloadCharset;
    }

    public ByteBuffer getResponseBuffer() {
        return responseBuffer;
    }

    private void logNeedMoreMessage() {
        if (logger.isLoggable(Level.CONFIG)) {
            logger.config("Need More Message. So will be waiting.");
        }
    }
}
