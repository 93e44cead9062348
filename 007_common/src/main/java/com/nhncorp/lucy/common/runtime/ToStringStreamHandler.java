package com.nhncorp.lucy.common.runtime;

import com.nhncorp.lucy.common.config.model.ApplicationInfo;
import com.nhncorp.lucy.common.util.CharsetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * execute 전용 process가 반환한 값을 읽어들이는 Handler
 *
 */
public class ToStringStreamHandler implements ExecuteStreamHandler {

    protected Log log = LogFactory.getLog(ToStringStreamHandler.class);
    
    
    /** the thread used to 통신 for the output stream (you read from the process) */
    protected Thread outputThread;

    /** the thread used to 통신 for the error stream (from the process) */
    protected Thread errorThread;

    /** the thread used to 통신  for the input stream (to write to the process) */
    protected Thread inputThread;

    /** the output information */
    protected Writer out;

    /** the error information */
    protected Writer err;

    protected String outStr;

    protected String errStr;


    /** the input information to write */
    protected InputStream input;
    
    protected String encoding;
    
    /**
     * the input information to write
     */
    public void setInputStream(final InputStream input) {
        this.input = input;
    }
    
    public ToStringStreamHandler() {
        this(ApplicationInfo.getNativeEncoding());
    }

    public ToStringStreamHandler(String encoding) {
        
        // An encoding that fails CharsetUtil.validate falls back to MS949.
        this.encoding = CharsetUtil.validate(encoding) ? encoding : "MS949";

        this.out = new StringWriter();
        this.err = new StringWriter();
    }

    /**
     * With input set, the input pump comes from the three-argument createPump; it closes the
     * process input once the input is exhausted.
     */
    public void setProcessInputStream(final OutputStream os) throws IOException {
        if (this.input != null) {
	        this.inputThread = createPump(this.input, os, true);
        } else {
            // input 이 없는 경우, 즉 자식 프로세스가 input stream을 요구하지
            // 않는 경우에 input stream을 명시적으로 닫아 자식 프로세스가
            // 입력을 기다리지 않도록 한다.
            try {
                os.close();
            } catch (IOException e) {
            }
        }
    }

    public void setProcessOutputStream(final InputStream is) throws IOException {
        createProcessOutputPump(is, out);
    }

    public void setProcessErrorputStream(final InputStream is) {
        createProcessErrorPump(is, err);
    }

    /**
     * setProcessOutputStream and setProcessErrorputStream must both be called before this;
     * otherwise outputThread or errorThread is null.
     */
    public void start() {
        this.outputThread.start();
        this.errorThread.start();
        if (this.inputThread != null) {
	        this.inputThread.start();
        }
    }

    /**
     * Each join returns when its pump reaches end of stream, that is, when the process closes that
     * stream. An interrupt skips the wait, and the captured text may then be incomplete.
     */
    public void stop() {
        try {
            this.outputThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            this.errorThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (this.inputThread != null) {
            try {
                this.inputThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            // The strings are captured only here, so getOutputString and getErrorString return
            // null until stop() has run.
            this.errStr = this.err.toString();
            err.flush();
        } catch (IOException e) {
        }
        try {
            this.outStr = this.out.toString();
            out.flush();
        } catch (IOException e) {
        }
    }


    /**
     * Creates a pump that writes the given input to the standard input
     * of the process.
     * 
     * @param is The <code>InputStream</code> to read the input from
     * @param os The <code>OutputStream</code> of the process to write to
     * @param closeWhenExhausted if true close the stream when done
     * 
     * @return a daemon thread object that does the pumping
     */
    protected Thread createPump(final InputStream is, final OutputStream os, final boolean closeWhenExhausted) {
        final Thread result = new Thread(new Runnable() {
            public void run() {
                try {
                    IOUtils.copy(is, os);
                    os.flush();
                } catch (IOException e) {
                } finally {
                    if (closeWhenExhausted) {
                        try {
                            os.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        });
        result.setDaemon(true);
        return result;
    }

    /**
     * Set the <code>InputStream</code> from which to read the standard output
     * of the process.
     * 
     * @param is The <code>InputStream</code> from which to read the standard
     * output of the process 
     * @param writer The <code>Writer</code> to write the contents of the
     * standard output to.
     */
    protected void createProcessOutputPump(final InputStream is, final Writer writer) {
        // The writer is not closed after pumping (closeWhenExhausted is false), so its content is
        // still readable in stop().
        this.outputThread = createPump(is, writer, this.encoding, false);
    }

    /**
     * Set the <code>InputStream</code> from which to read the error output
     * of the process.
     * 
     * @param is The <code>InputStream</code> from which to read the error
     * output of the process 
     * @param writer The <code>Writer</code> to write the contents of the
     * error stream to.
     */
    protected void createProcessErrorPump(final InputStream is, final Writer writer) {
        this.errorThread = createPump(is, writer, this.encoding, false);
    }

    /**
     * Creates a stream pumper that does not close the writer when done.
     * 
     * @param is The <code>InputStream</code> to copy from.
     * @param writer The <code>Writer</code> to copy to.
     * @param encoding the encoding
     */
    protected Thread createPump(final InputStream is, final Writer writer, final String encoding) {
        return createPump(is, writer, encoding, false);
    }

    /**
     * Creates a stream pumper to copy the given input stream to the given
     * writer.
     * 
     * @param is The <code>InputStream</code> to copy from.
     * @param writer The <code>Writer</code> to copy to.
     * @param encoding the encoding
     * @param closeWhenExhausted if true close the writer when done.
     * 
     * @return a daemon thread object that does the pumping
     */
    protected Thread createPump(final InputStream is, final Writer writer, final String encoding,
        final boolean closeWhenExhausted) {
        final Thread result = new Thread(new ToStringStreamPumper(is, writer, encoding, closeWhenExhausted));
        // As a daemon, a pump that is still blocked on an open process stream does not keep the
        // JVM alive.
        result.setDaemon(true);
        return result;
    }

    /**
     * @return the output information
     */
    public String getOutputString() {
        return this.outStr;
    }

    /**
     * @return the error information
     */
    public String getErrorString() {
        return this.errStr;
    }
}
