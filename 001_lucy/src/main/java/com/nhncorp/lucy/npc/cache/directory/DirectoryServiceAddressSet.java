package com.nhncorp.lucy.npc.cache.directory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 하나의 loadHost에 대해서 host 의 목록을 관리하는 class 단일 쓰레드 기반으로 구현되었으므로, 동기화를 포함하지 않음
 * 
 */
public class DirectoryServiceAddressSet {
    /**
     * True marks a usable address. Duplicate addresses in an input list collapse into one entry.
     */
    private final Map<InetSocketAddress, Boolean> addressSet = new HashMap<InetSocketAddress, Boolean>();
    private final Logger logger = Logger.getLogger(getClass().getName());
    /**
     * Time in milliseconds of the last full load, set by the constructor and clearAndUpdate.
     */
    private final AtomicLong updateTime = new AtomicLong();

    public DirectoryServiceAddressSet(List<InetSocketAddress> addressList) {
        addAddress(addressList);
        updateTime.set(System.currentTimeMillis());
    }

    private void addAddress(InetSocketAddress address) {
        // Adding an address always resets it to usable, even if it was marked unusable before.
        addressSet.put(address, true);
    }

    /**
     * 디렉토리 모듈로 부터 현재 접속 가능한 박스의 주소 정보를 사용 가능한 상태로 추가한다.
     * 
     * @param addressList 최신의 접속 정보를 담은 목록
     */
    private void addAddress(List<InetSocketAddress> addressList) {
        for (InetSocketAddress address : addressList) {
            addAddress(address);
        }
    }

    boolean setUsable(InetSocketAddress address, boolean isUsable) {
        Boolean result = addressSet.get(address);
        if (result == null) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(address + " isn't included in serverset.");
            }
            return false;
        }
        // Only addresses already in the set change state; an unknown address is never added here.
        addressSet.put(address, isUsable);
        return true;
    }

    /**
     * 접속 가능한 모든 서버 정보를 가져온다.
     * 
     * @return 접속가능한 모든 주소 목록
     */
    List<InetSocketAddress> getAddressInfo() {
        List<InetSocketAddress> addressList = new ArrayList<InetSocketAddress>();
        for (InetSocketAddress address : addressSet.keySet()) {
            addressList.add(address);
        }
        // Each call returns a different random order of the same addresses.
        Collections.shuffle(addressList);
        return addressList;
    }

    /**
     * 접속 가능한 모든 서버 정보 중에서 usable list에 포함된 항목의 정보를 가져온다.
     * 
     * @return 접속 가능한 정보 목록
     */
    List<InetSocketAddress> getUsableAddressInfo() {
        List<InetSocketAddress> addressList = new ArrayList<InetSocketAddress>();
        for (Map.Entry<InetSocketAddress, Boolean> entry : addressSet.entrySet()) {
            boolean isUsable = entry.getValue();
            if (isUsable) {
                addressList.add(entry.getKey());
            }
        }
        Collections.shuffle(addressList);
        return addressList;
    }

    int size() {
        return addressSet.size();
    }

    int usableAddressSize() {
        int usableAddressSize = 0;
        for (Map.Entry<InetSocketAddress, Boolean> entry : addressSet.entrySet()) {
            if (entry.getValue()) {
                ++usableAddressSize;
            }
        }
        return usableAddressSize;
    }

    void clear() {
        addressSet.clear();
    }

    /**
     * Clearing first drops addresses missing from the new list; every remaining one starts usable.
     */
    void clearAndUpdate(List<InetSocketAddress> addressList) {
        addressSet.clear();
        addAddress(addressList);
        updateTime.set(System.currentTimeMillis());
    }

    boolean isNeededUpdate(long axisTime) {
        long currentTime = System.currentTimeMillis();
        // Strictly after expiry: loaded at 1000 with axisTime 3600000, this is true from 3601001
        // on.
        if (updateTime.get() + axisTime < currentTime) {
            return true;
        }
        return false;
    }
}
