package com.nhncorp.lucy.npc.cache.directory;

import com.nhncorp.lucy.npc.config.Config;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 박스 디렉토리 서버에 대한 접속 정보를 관리하는 캐시이다.
 * 
 * <pre>
 * 기능
 * - 박스 호스트 별로 접속가능한 접속 정보들을 관리한다.
 * - 접속 정보는 메모리 내에 유지한다.
 * - 정지버 접속 정보는 디렉토리 설정 파일에서 읽음
 * </pre>
 * 
 */
public class DirectoryServiceAddressCache {
    private final Logger logger = Logger.getLogger(getClass().getName());
    /**
     * One set per loadHost; update swaps in a whole new set, which marks every address usable
     * again and restarts its update time.
     */
    private final Map<String, DirectoryServiceAddressSet> directoryServiceServerCache =
            new ConcurrentHashMap<String, DirectoryServiceAddressSet>();
    /**
     * Read once at construction, so later changes to the configured expire time do not reach this
     * cache.
     */
    private final long expireTime;

    public DirectoryServiceAddressCache() {
        expireTime = Config.getInstance().getBoxDirectoryCacheExpireTime();
    }

    /**
     * 캐시 명을 생성 시키는 역할을 한다.
     * 
     * @param loadHost 설정 파일에서 읽은 로드할 호스트 명
     * @param serverList 호스트의 초기 정보
     */
    public void registerHost(String loadHost, List<InetSocketAddress> serverList) {
        // A host can be registered only once; use update to replace its addresses.
        if (directoryServiceServerCache.containsKey(loadHost)) {
            throw new IllegalArgumentException("Already contains key " + loadHost);
        }

        directoryServiceServerCache.put(loadHost, new DirectoryServiceAddressSet(serverList));
    }

    /**
     * 디렉토리 모듈에서 모든 접속 가능한 주소 정보로 갱신한다.
     * 
     * @param loadHost
     * @param serverList
     */
    public void update(String loadHost, List<InetSocketAddress> serverList) {
        if (directoryServiceServerCache.containsKey(loadHost)) {
            directoryServiceServerCache.put(loadHost, new DirectoryServiceAddressSet(serverList));
        } else {
            // An unregistered host here raises NullPointerException, while the state setters raise
            // IllegalArgumentException.
            throw new NullPointerException("Host=" + loadHost + " is not registed in DirectoryServiceCache.");
        }
    }

    /**
     * 접속한 주소에 대한 상태를 다시 정상적으로 설정할 때에 사용한다.
     * 
     * @param loadHost 설정 파일에서 읽은 로드할 호스트 명
     * @param inetSocketAddress 접속할 주소
     * @return 잘못된 접근이면 false, 아니면 true를 반환
     */
    public boolean setStateUsable(String loadHost, InetSocketAddress inetSocketAddress) {
        if (!directoryServiceServerCache.containsKey(loadHost)) {
            throw new IllegalArgumentException("Host=" + loadHost + " is not registed in DirectoryServiceCache.");
        }

        DirectoryServiceAddressSet addressSet = directoryServiceServerCache.get(loadHost);
        // False means the address is not in this host's set; an unknown host throws instead of
        // returning false.
        return addressSet.setUsable(inetSocketAddress, true);
    }

    /**
     * 접속한 주소에 대한 상태를 동작하지 않는 상태로 설정할 때에 사용한다.
     * 
     * @param loadHost 설정 파일에서 읽은 로드할 호스트 명
     * @param inetSocketAddress 접속할 주소
     * @return 잘못된 접근이면 false, 아니면 true를 반환
     */
    public boolean setStateUnusable(String loadHost, InetSocketAddress inetSocketAddress) {
        if (!directoryServiceServerCache.containsKey(loadHost)) {
            throw new IllegalArgumentException("Host=" + loadHost + " is not registed in DirectoryServiceCache.");
        }

        DirectoryServiceAddressSet addressSet = directoryServiceServerCache.get(loadHost);
        return addressSet.setUsable(inetSocketAddress, false);
    }

    /**
     * 접속 가능한 모든 서버 정보를 가져온다.
     * 
     * @param loadHost 설정 파일에서 읽은 로드할 호스트 명
     * @return loadHost로 저장된 접속 정보 목록, loadHost가 없으면, null을 반환
     */
    public List<InetSocketAddress> getServerInfo(String loadHost) {
        if (directoryServiceServerCache.containsKey(loadHost)) {
            DirectoryServiceAddressSet addressSet = directoryServiceServerCache.get(loadHost);
            // Returns a new shuffled list of every address, whether or not it is currently usable.
            return addressSet.getAddressInfo();
        } else {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Host=" + loadHost + " is not registed in DirectoryServiceCache.");
            }
            // An unknown host gives null, not an empty list, so callers must check for it.
            return null;
        }
    }

    /**
     * 접속 가능한 모든 서버 정보 중에서 usable list에 포함된 항목의 정보를 가져온다.
     * 
     * @param loadHost 설정 파일에서 읽은 로드할 호스트 명
     * @return loadHost로 저장된 접속 가능한 정보 목록, loadHost가 없으면, null을 반환
     */
    public List<InetSocketAddress> getUsableServerInfo(String loadHost) {
        if (directoryServiceServerCache.containsKey(loadHost)) {
            DirectoryServiceAddressSet addressSet = directoryServiceServerCache.get(loadHost);
            return addressSet.getUsableAddressInfo();
        } else {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Host=" + loadHost + " is not registed in DirectoryServiceCache.");
            }
            return null;
        }
    }

    /**
     * @param loadHost 설정 파일에서 읽은 로드할 호스트 명
     * @return loadHost로 저장되고 업데이트 시점이 지나서, 업데이트가 필요하면 true
     */
    public boolean isNeededUpdate(String loadHost) {
        return isNeededUpdate(loadHost, expireTime);
    }

    /**
     * axisTime is in milliseconds and replaces the configured expire time for this one check.
     */
    public boolean isNeededUpdate(String loadHost, long axisTime) {
        if (directoryServiceServerCache.containsKey(loadHost)) {
            DirectoryServiceAddressSet addressSet = directoryServiceServerCache.get(loadHost);
            return addressSet.isNeededUpdate(axisTime);
        } else {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Host=" + loadHost + " is not registed in DirectoryServiceCache.");
            }
            // An unknown host reports no update needed, so it never triggers a refresh by itself.
            return false;
        }
    }
}
