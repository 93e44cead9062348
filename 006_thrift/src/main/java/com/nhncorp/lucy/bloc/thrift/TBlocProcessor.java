/*
 * Dispatches each incoming Thrift call by method name to a registered ProcessFunction and answers
 * unknown names with an UNKNOWN_METHOD exception reply. For known calls it builds request metadata
 * describing the client. To do this it unwraps framed transports reflectively to reach the socket
 * beneath, and falls back to a per-thread base transport when the argument transport yields
 * nothing. The metadata object is handed to the function in place of a service implementation.
 */
package com.nhncorp.lucy.bloc.thrift;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TNonblockingSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TBlocProcessor implements TProcessor {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Keyed by Thrift method name; stored without copying, so later changes the caller makes to
     * the map are seen here.
     */
    private final Map<String, ProcessFunction<RequestMetadata, ? extends TBase>> processMap;

    public TBlocProcessor(Map<String, ProcessFunction<RequestMetadata, ? extends TBase>> processFunctionMap) {
        processMap = processFunctionMap;
    }

    /**
     * A read-only view backed by the live map, not a snapshot.
     */
    public Map<String, ProcessFunction<RequestMetadata, ? extends TBase>> getProcessMapView() {
        return Collections.unmodifiableMap(processMap);
    }

    public boolean process(TProtocol in, TProtocol out) throws TException {
        TMessage msg = in.readMessageBegin();
        ProcessFunction<RequestMetadata, ? extends TBase> fn = processMap.get(msg.name);
        if (fn == null) {
            // The argument struct must be consumed before replying so the input is positioned at
            // the next message; the reply reuses the request's name and seqid so the client can
            // match it.
            TProtocolUtil.skip(in, TType.STRUCT);
            in.readMessageEnd();
            TApplicationException x = new TApplicationException(TApplicationException.UNKNOWN_METHOD,
                    "Invalid method name: '" + msg.name + "'");
            out.writeMessageBegin(new TMessage(msg.name, TMessageType.EXCEPTION, msg.seqid));
            x.write(out);
            out.writeMessageEnd();
            out.getTransport().flush();
            return true;
        }
        RequestMetadata metadata = getRequestMetadata(in.getTransport());
        // Metadata fills ProcessFunction's iface argument, so each function's getResult receives
        // the client details instead of a handler object.
        fn.process(msg.seqid, in, out, metadata);
        return true;
    }

    private RequestMetadata getRequestMetadata(TTransport fromArg) {
        RequestMetadata metadata = getRecursively(fromArg);
        
        // If the argument transport is not a known socket type, fall back to the base transport stored for this thread
        if (metadata == RequestMetadata.NULL) {
            TTransport fromThreadLocal = BASE_TRANSPORT.get();
            
            if (fromThreadLocal != null) {
               metadata = getRecursively(fromThreadLocal);
            }
        }
        
        return metadata;
    }
    
    private RequestMetadata getRecursively(TTransport transport) {
        // Framed transports are unwrapped through their private inner transport until a socket or
        // an unknown type is reached; for example, framed over TSocket gives
        // SocketRequestMetadata.
        if (transport instanceof TFramedTransport) {
            TTransport base;
            
            try {
                base = (TTransport) TFRAMED_TRANSPORT_FIELD.get(transport); 
            } catch (IllegalArgumentException | IllegalAccessException e) {
                logger.warn("Fail to get base transport", e);
                // A null result is not equal to NULL, so getRequestMetadata tries no thread-local
                // fallback in this case.
                return null;
            }
            
            return getRecursively(base);
        } else if (transport instanceof TNonblockingSocket) {
            return new NonblockingSocketRequestMetadata((TNonblockingSocket) transport);
        } else if (transport instanceof TSocket) {
            return new SocketRequestMetadata((TSocket) transport);
        } 
        
        return RequestMetadata.NULL;
    }
    
    /**
     * Read here only, on the thread running process; when it is unset, the NULL metadata is
     * returned unchanged.
     */
    public static final ThreadLocal<TTransport> BASE_TRANSPORT = new ThreadLocal<TTransport>();
    
    /**
     * Reflective handle on TFramedTransport's private transport_ field; if lookup fails it stays
     * null and the error is logged once at class load.
     */
    private static final Field TFRAMED_TRANSPORT_FIELD;
    
    static {
        Field field = null;
        try {
            field = TFramedTransport.class.getDeclaredField("transport_");
            field.setAccessible(true);
        } catch (NoSuchFieldException | SecurityException e) {
            LoggerFactory.getLogger(TBlocProcessor.class).error("Unnable to serve thrift handler", e);
        }
        TFRAMED_TRANSPORT_FIELD = field; 
    }
}
