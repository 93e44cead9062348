package com.nhncorp.lucy.common.runtime;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

/**
 * InputStream 의 내용을 Writer 에 옮겨 담아주는 Class
 *
 */
public class ToStringStreamPumper implements Runnable {

    /** size of the read buffer**/
    private static final int DEFAULT_BUFFER_SIZE = 4096;
    
    /** InputStream for the operation */
    private InputStream is;
    
    /** the writer for the result */
    private Writer writer;
    
    /** close the writer when done */
    private boolean closeWhenExhausted;
    
    /** encoding of the input */
    private String encoding;
    
    /**
     * Construction 
     * @param is Target InputStream
     * @param writer Writer to write to
     * @param encoding Encode
     * @param closeWhenExhausted 완료 후 writer 를 닫을지 여부 
     */
    public  ToStringStreamPumper(InputStream is, Writer writer, String encoding, boolean closeWhenExhausted) {
        this.is = is;
        this.writer = writer;
        this.encoding = encoding;
        this.closeWhenExhausted = closeWhenExhausted;
    }
    
    /**
     * Construction
     * 
     * @param is Target InputStream
     * @param writer Writer to write to
     * @param encoding Encode
     */
    public  ToStringStreamPumper(InputStream is, Writer writer, String encoding) {
        this(is, writer, encoding, false);
    }
    
    
    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // The buffer holds 4096 chars, not bytes, because the stream is decoded with the given
        // encoding.
        char[] buf = new char[DEFAULT_BUFFER_SIZE];
        try {
            // 별도의 쓰레드에서 output 을 읽으면서 writer 에 쓴다
            InputStreamReader reader = new InputStreamReader(this.is, this.encoding);
            int length;
            // read returns -1 at end of stream; with a non-empty buffer it otherwise returns at
            // least one char.
            while ((length = reader.read(buf)) > 0) {
                writer.write(buf, 0, length);
            }
        } catch (Exception e) {
            // ignore
        } finally {
            if (this.closeWhenExhausted) {
                try {
                    this.writer.close();
                } catch (IOException e) {
                    // 닫기 실패는 무시한다.
                }
            }
            // Wakes any thread waiting on this pumper once copying has ended, whether the copy
            // succeeded or failed.
            synchronized (this) {
                notifyAll();
            }
        }
    }
}
