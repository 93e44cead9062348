package com.nhncorp.lucy.common.failover;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 서버풀에 등록되는 호스트 하나. The level orders the nodes of a pool; the lower level is used
 * first. validate tries a TCP connection to the host and port and records whether it succeeded. A
 * node counts as alive until a validation fails.
 */
public class ServerNode {

    /** Connect timeout of validate, in milliseconds. */
    private static final int TIMEOUT = 3000;

    private final int level;

    private final String host;

    private final int port;

    private volatile boolean alive = true;

    public ServerNode(int level, String host, int port) {
        this.level = level;
        this.host = host;
        this.port = port;
    }

    public int getLevel() {
        return level;
    }

    /**
     * @return "host:port"
     */
    public String getName() {
        return host + ":" + port;
    }

    /**
     * Connects to the node and closes the connection at once.
     * 
     * @return true if the node accepted the connection
     */
    public boolean validate() {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            alive = true;
        } catch (IOException e) {
            alive = false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        return alive;
    }

    public boolean isAlive() {
        return alive;
    }

    @Override
    public String toString() {
        return level + ":" + getName() + (alive ? "" : "(dead)");
    }
}
