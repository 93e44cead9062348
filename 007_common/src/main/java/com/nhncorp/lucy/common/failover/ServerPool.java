package com.nhncorp.lucy.common.failover;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 프로토콜별로 다중 호스트 정보가 주어졌을때, 각 호스트별 상태를 관리하기 위한 풀
 * <p/>
 * 이 클래스는 쓰레드 safe 함. 추가적인 쓰레드 안전을 위한 구현은 필요 없음.
 * 
 */
public class ServerPool {

    /**
     * A TreeMap keyed by level, so every snapshot lists nodes in ascending level order. useIndex
     * is a position in that order, not a level.
     */
    private final Map<Integer, ServerNode> servers;

    private volatile int useIndex = 0;

    // ///////////////////////////////////
    // constructors
    // ///////////////////////////////////
    public ServerPool() {
        servers = new TreeMap<Integer, ServerNode>();
    }

    // ///////////////////////////////////
    // public methods
    // ///////////////////////////////////

    public int getSize() {
        return servers.size();
    }

    /**
     * 등록노드 추가
     * 
     * @param node
     *            서버노드 정보
     * @throws AlreadyExistsException
     *             이미 추가 등록된 경우
     */
    public void addServerNode(ServerNode node) throws AlreadyExistsException {
        synchronized (servers) {
            // Uniqueness is by level alone. A node with a different name but an existing level is
            // still rejected.
            if (servers.containsKey(node.getLevel())) {
                throw new AlreadyExistsException("already inserted " + node.getName());
            } else {
                servers.put(node.getLevel(), node);
            }
        }
    }

    /**
     * 등록된 전체 노드의 유효성 확인
     */
    public void validataAllNode() {
        for (ServerNode server : snapshot()) {
            server.validate();
        }
    }

    /**
     * 살아 있는 노드 체크
     */
    public void setAliveNode() {
        // The first alive node in ascending level order is chosen. With no alive node, or an empty
        // pool, the index becomes ALL_SERVER_FAIL until the next call.
        ServerNode servers[] = snapshot();

        for (int i = 0; i < servers.length; i++) {
            if (servers[i].isAlive()) {
                useIndex = i;
                return;
            }
        }

        useIndex = ALL_SERVER_FAIL;
    }

    /**
     * 현재 사용 가능한 노드 중 가장 등록순서가 빠른 서버노드 리턴
     * 
     * @return 모든 서버가 실패한 경우 null, 그외 ServerNode;
     */
    public ServerNode getCurrentlyUsedServerNode() {
        int index = useIndex;
        if (index == ALL_SERVER_FAIL) {
            return null;
        }

        ServerNode servers[] = snapshot();

        // If the pool changed since setAliveNode and the index is now out of range, this falls
        // back to the lowest-level node. An empty pool gives null.
        return (index < servers.length) ? servers[index] : (servers.length > 0) ? servers[0] : null;
    }

    /**
     * 해당 등록 순서의 서버 노드 반환
     * 
     * @param level
     *            등록 순서
     * @return 해당 순서로 등록된 노드가 없는 경우 null, 그외 ServerNode
     */
    public ServerNode getServerNode(int level) {
        synchronized (servers) {
            return servers.get(level);
        }
    }

    /**
     * 마지막 연결에 실패하였거나 현재 연결 불가능한 상태의 서버 노드 리스트
     * 
     * @return 서버 노드 리스트
     */
    public List<ServerNode> getDirtyServerNodeList() {
        List<ServerNode> result = new ArrayList<ServerNode>();

        ServerNode[] servers = snapshot();

        for (ServerNode server : servers) {
            if (!server.isAlive()) {
                result.add(server);
            }
        }

        return result;
    }

    /**
     * 연결에 실패하거나 실패하지 않거나 등록된 서버 노드 리스트 전체 반환
     * 
     * @return 서버 노드 리스트
     */
    public List<ServerNode> getServerNodeList() {
        return new ArrayList<ServerNode>(Arrays.asList(snapshot()));
    }

    /**
     * ServerNode Map의 스냅샷을 떠서 리턴함 반환되는 List는 immutable array로써, 새로운 서버 노드 추가가 반영되지 않는다.
     * Map의 스냅샷이 떠야하는 시점 이후에 리턴하기 위하여 array 형태로 반환한다.
     * 
     * @return 스냅샷 ServerNode 리스트
     */
    private ServerNode[] snapshot() {
        synchronized (servers) {
            // The copy is taken under the lock. Callers then run validate or isAlive on the array
            // without holding the map lock.
            return servers.values().toArray(new ServerNode[servers.size()]);
        }
    }

    static public final int ALL_SERVER_FAIL = -1;
}
