package com.nhncorp.lucy.npc.connector;

import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.net.invoker.DefaultInvocationFuture;
import com.nhncorp.lucy.net.invoker.InvocationFuture;
import com.nhncorp.lucy.npc.NpcMessage;
import com.nhncorp.lucy.npc.connector.lightweight.DecodingMessageQueueContext;
import com.nhncorp.lucy.npc.connector.lightweight.LightWeightEncoder;
import com.nhncorp.lucy.npc.connector.lightweight.LightWeightSecureProcessor;
import com.nhncorp.lucy.npc.connector.lightweight.ShutdownGuaranteeThread;
import com.nhncorp.lucy.npc.stream.StreamFuture;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One blocking socket of a lightweight connector. Writes go through the encoder of the subclass on
 * the caller's thread; {@link #run()} of the subclass reads the replies on its own thread and hands
 * each one to the future registered under its transaction id.
 */
public abstract class IOHandler implements Runnable {

    private final Logger logger = Logger.getLogger(getClass().getName());

    private final NpcConnectorOption option;

    /**
     * Futures waiting for a reply, by transaction id.
     */
    private final Map<Integer, InvocationFuture> futureMap = new ConcurrentHashMap<Integer, InvocationFuture>();

    /**
     * Set when the connection is closed on purpose, so the reader does not log its end as an
     * error.
     */
    protected volatile boolean stop = false;

    protected InputStream in;

    /**
     * Bytes read but not decoded yet, used by the reader thread only.
     */
    protected final List<ByteBuffer> bufferList = new LinkedList<ByteBuffer>();

    /**
     * Messages being decoded, oldest first, used by the reader thread only.
     */
    protected final LinkedList<DecodingMessageQueueContext> messageContextQueue = new LinkedList<DecodingMessageQueueContext>();

    private Socket socket;

    private LightWeightEncoder encoder;

    private ShutdownGuaranteeThread readerThread;

    IOHandler(NpcConnectorOption option) {
        this.option = option;
    }

    abstract LightWeightEncoder getLightWeightEncoder(OutputStream outputStream);

    abstract LightWeightSecureProcessor getLightWeightSecureProcessor();

    /**
     * Connects within the connect timeout of the option and starts the reader thread.
     */
    synchronized void activate() throws IOException {
        InetSocketAddress address = option.getAddress();
        socket = new Socket();
        socket.setTcpNoDelay(true);
        try {
            socket.connect(address, (int) option.getConnectTimeout());
        } catch (IOException e) {
            socket.close();
            throw e;
        }

        // A new connection starts decoding afresh, without the bytes of the one it replaces.
        bufferList.clear();
        messageContextQueue.clear();
        in = new BufferedInputStream(socket.getInputStream());
        encoder = getLightWeightEncoder(socket.getOutputStream());
        stop = false;

        readerThread = new ShutdownGuaranteeThread(this, "LightWeight IOHandler " + address);
        readerThread.setDaemon(true);
        readerThread.start();
    }

    /**
     * Registers the future under the transaction id and writes the message, connecting again
     * first when the connection is lost and the option sets auto reconnect. A failed connect or
     * write sets the failure on the future instead of throwing it.
     */
    void writeMessage(Object message, int transactionId, Charset charset, InvocationFuture future) {
        futureMap.put(Integer.valueOf(transactionId), future);
        try {
            synchronized (this) {
                if (!isValid() && option.isAutoReconnect()) {
                    activate();
                }
            }
            if (message instanceof Call) {
                encoder.encodeAndWrite((Call) message, transactionId, charset);
            } else {
                encoder.encodeAndWrite(message, transactionId, charset);
            }
        } catch (Exception e) {
            futureMap.remove(Integer.valueOf(transactionId));
            setError(future, new NpcCallException("Failed to send a message to " + option.getAddress(), e));
        }
    }

    boolean isValid() {
        Socket current = socket;
        return !stop && current != null && current.isConnected() && !current.isClosed();
    }

    /**
     * Closes the connection and waits a while for the reader thread to end; the reader fails the
     * futures still waiting.
     */
    void stop() {
        stop = true;
        closeQuietly();
        if (readerThread != null && readerThread != Thread.currentThread()) {
            readerThread.awaitFinish();
        }
    }

    /**
     * Closes the connection after an error. The reader logs its end and fails the futures still
     * waiting.
     */
    void stopByError() {
        closeQuietly();
    }

    private void closeQuietly() {
        synchronized (this) {
            try {
                closeIO();
            } catch (IOException e) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, "Connection close failed. " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Closes the encoder, the input and the socket; each is closed even if an earlier one fails.
     */
    protected synchronized void closeIO() throws IOException {
        IOException failure = null;
        if (encoder != null) {
            try {
                encoder.close();
            } catch (IOException e) {
                failure = e;
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                failure = e;
            }
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                failure = e;
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Fails and forgets every future still waiting for a reply.
     */
    protected void setErrorsToInvocationFutures() {
        NpcCallException exception = new NpcCallException("NPCConnection closed:" + option.getAddress());
        for (Integer transactionId : futureMap.keySet()) {
            InvocationFuture future = futureMap.remove(transactionId);
            if (future != null) {
                setError(future, exception);
            }
        }
    }

    private void setError(InvocationFuture future, Exception exception) {
        if (future instanceof DefaultInvocationFuture) {
            ((DefaultInvocationFuture) future).setReady(exception);
        } else if (future instanceof StreamFuture) {
            ((StreamFuture) future).setException(exception);
        }
    }

    /**
     * Completes the future of the message's transaction id with the decoded payload.
     */
    protected void setMessageToInvocationFuture(NpcMessage message) {
        InvocationFuture future = futureMap.remove(Integer.valueOf(message.getTransactionId()));
        if (future == null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("No Matching Transaction ID. npcMessage=" + message);
            }
            return;
        }
        if (future instanceof DefaultInvocationFuture) {
            ((DefaultInvocationFuture) future).setReady(message.getPayload());
        } else {
            logger.warning("Unexpected Future type(expected:" + DefaultInvocationFuture.class.getName()
                + ", actual:" + future.getClass().getName() + ")");
        }
    }

    protected InvocationFuture getInvocationFuture(NpcMessage message) {
        return futureMap.get(Integer.valueOf(message.getTransactionId()));
    }

    protected InvocationFuture removeToInvocationFuture(NpcMessage message) {
        return futureMap.remove(Integer.valueOf(message.getTransactionId()));
    }

    /**
     * Blocks until at least one byte can be read from in without blocking.
     * 
     * @throws EOFException if the peer closed the connection
     */
    protected void waitingForResponse(InputStream in) throws IOException {
        in.mark(1);
        if (in.read() == -1) {
            throw new EOFException("Connection closed by " + option.getAddress());
        }
        in.reset();
    }
}
