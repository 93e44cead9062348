package com.nhncorp.lucy.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Network상의 Ip, HostName에 관련된 Utility Class
 * 
 */
public class NetUtil {
	private static final Log log = LogFactory.getLog(NetUtil.class);

	/**
	 * Localhost에 매핑된 Hostname 값의 default .
	 * InetAddress.getLocalHost() API의 결과값을 사용하지 못하는 경우의 default값.
	 */
	private static final String DEFALUT_HOSTNAME = "localhost";
	private static final String DEFAULT_ADDRESS = "127.0.0.1";

	/**
	 * Localhost의 Hostname
	 */
	private static String host;
	/**
	 * Localhost의 IP
	 */
	private static String ip;

	/**
	 * InetAddress를 결정했는가 여부
	 */
	private static boolean findLocalAddress = true;
	static {
		// System properties take priority over the resolved address. getLocalHost is still called,
		// and if it fails, only values not set by a property fall through to the defaults below.
		try {
			ip = System.getProperty("com.nhncorp.lucy.default.address");
			host = System.getProperty("com.nhncorp.lucy.default.hostname");

			InetAddress address = InetAddress.getLocalHost();
			if (ip == null) {
				ip = address.getHostAddress();
			}
			if (host == null) {
				host = address.getHostName();
			}
			log.info("LocalServer(ip: " + ip + ", hostname:" + host + ")");

		} catch (UnknownHostException except) {
			findLocalAddress = false;
			log.error("failed to find local hostname/address.\n - The hostname is setted by value named "
					+ DEFALUT_HOSTNAME + "\n - error(" + except.getMessage());
		}

		// Neither value is null after class loading, whichever branch ran.
		ip = ip == null ? DEFAULT_ADDRESS: ip;
		host = host == null ? DEFALUT_HOSTNAME: host;
	}

	/**
	 * 실행되고 있는 장비의 IP 주소를 얻는다. 실행되고 있는 장비의 hostname -> address를 구하여 반환한다. 구하지 못할 경우에는
	 * 127.0.0.1을 반환한다.
	 * 
	 * @return 자신의 IP 주소 반환
	 */
	public static String getLocalHostAddress() {
		return ip;
	}

	/**
	 * 실행되고 있는 장비의 hostname을 얻는다. 실행되고 있는 장비의 hostname을 구한다.
	 * localhost(127.0.0.1)의 주소에 저장된 hostname을 구하여 반환한다. 구하지 못할 경우에는 "localhost"를
	 * 반환한다.
	 * 
	 * @return 자신의 호스트명
	 */
	public static String getLocalHostName() {
		return host;
	}

	/**
	 * Returns the given default only when getLocalHost failed, even if a hostname was set by
	 * system property. Otherwise returns the configured or resolved host.
	 */
	public static String getLocalHostName(String defaultHostname) {
		if (!findLocalAddress) {
			return defaultHostname;
		}

		return host;
	}
}
