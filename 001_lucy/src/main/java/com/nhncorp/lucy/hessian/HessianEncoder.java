package com.nhncorp.lucy.hessian;

import com.nhncorp.lucy.net.call.Call;
import com.nhncorp.lucy.net.call.Fault;
import com.nhncorp.lucy.net.call.Reply;
import com.nhncorp.lucy.net.call.ReturnValue;

import external.org.apache.mina.common.IoBuffer;
import external.org.apache.mina.filter.codec.ProtocolEncoderException;

import java.nio.charset.Charset;

/**
 * Writes calls, replies and messages in Hessian. Each method returns a flipped buffer holding the
 * whole encoded message.
 */
public interface HessianEncoder {

    /**
     * Encodes a message ('m'). An Object[] gives one value per element.
     */
    IoBuffer encode(Object obj, Charset charset) throws ProtocolEncoderException;

    IoBuffer encode(Reply reply, Charset charset) throws ProtocolEncoderException;

    IoBuffer encode(Call call, Charset charset) throws ProtocolEncoderException;

    IoBuffer encode(ReturnValue returnValue, Charset charset) throws ProtocolEncoderException;

    IoBuffer encode(Fault fault, Charset charset) throws ProtocolEncoderException;

    IoBuffer encode(Throwable exception, Charset charset) throws ProtocolEncoderException;
}
