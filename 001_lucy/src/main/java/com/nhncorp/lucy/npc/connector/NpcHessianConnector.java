package com.nhncorp.lucy.npc.connector;

import com.nhncorp.lucy.net.invoker.InvocationFuture;
import com.nhncorp.lucy.net.invoker.Invoker;
import com.nhncorp.lucy.net.invoker.exception.FailureException;
import com.nhncorp.lucy.npc.cache.directory.DirectoryServiceAddressCache;
import com.nhncorp.lucy.npc.config.Config;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Invoker 인터페이스를 구현한 클래스로 사용자는 본 클래스를 사용하여 NPC 서버에 RPC를 수행할 수 있다.
 * <p>
 * 사용법
 * <ul>
 * <li>invoke() 또는 execute()를 사용하여 RPC를 수행한다.</li>
 * <li>{@link NpcHessianConnector#dispose()} 메소드를 호출해서 리소스를 반환한다.</li>
 * </ul>
 * </p>
 */
public class NpcHessianConnector implements Invoker {

	/**
	 * Shared by all instances. Every read and write below happens while synchronized on it, so
	 * cache checks and updates for a host happen together.
	 */
	private static final DirectoryServiceAddressCache DIRECTORY_SERVICE_CACHE = new DirectoryServiceAddressCache();

	private final Logger logger = Logger.getLogger(this.getClass().getName());
	// 실제 connector를 위임한다.
	private AbstractConnector connector;

	/**
	 * 지정된 서버와 연결된 NpcHessianConnector를 얻어온다. autoReconnect가 true이면
	 * 연결에 오류가 발생할 때 자동 재접속 한다. 생성된 connector의 charset은 기본 charset으로 고정이다.
	 * 
	 * @param serverAddress
	 *            연결할 서버의 주소와 포트 정보
	 * @param autoReconnect
	 *            재접속을 수행할 것인지 여부에 대한 값
	 * @throws NpcCallException
	 */
	public NpcHessianConnector(InetSocketAddress serverAddress, boolean autoReconnect) throws NpcCallException {
		// Uses TCP, the default charset, and a 60000 ms response timeout.
		this(serverAddress, autoReconnect, true, AbstractConnector.DEFAULT_CHARSET, NioNpcHessianConnector.DEFAULT_TIMEOUT_MILLIS);
	}

	/**
	 * 지정된 서버와 연결된 NpcHessianConnector를 얻어온다. autoReconnect가 true이면
	 * 연결에 오류가 발생할 때 자동 재접속 한다. 생성된 connector의 charset은 기본 charset으로 고정이다.
	 * SSL을 지원한다.
	 * 
	 * @param serverAddress
	 *            연결할 서버의 주소와 포트 정보
	 * @param autoReconnect
	 *            재접속을 수행할 것인지 여부에 대한 값
	 * @param isSecure
	 *            SSL을 지원할 것인지 여부에 대한 값
	 * @throws NpcCallException
	 */
	public NpcHessianConnector(InetSocketAddress serverAddress, boolean autoReconnect, boolean isSecure)
			throws NpcCallException {
		this(serverAddress, autoReconnect, true, isSecure, AbstractConnector.DEFAULT_CHARSET, NioNpcHessianConnector.DEFAULT_TIMEOUT_MILLIS);
	}

	/**
	 * 지정된 서버와 연결된 NpcHessianConnector를 얻어온다. autoReconnect가 true이면
	 * 연결에 오류가 발생할 때 자동 재접속 한다.
	 * 
	 * @param serverAddress
	 *            연결할 서버의 주소와 포트 정보
	 * @param autoReconnect
	 *            재접속을 수행할 것인지 여부에 대한 값
	 * @param isTcp
	 *            transport protocol이 TCP인지의 여부, true하면 TCP, false이면 UDP Protocol를
	 *            사용한다.
	 * @param defaultCharset
	 *            NPC 서버와 통신할때 사용되는 인코딩 방식에 대한 값
	 * @param timeoutMillis
	 *            RPC 응답에 대한 timeout값(millisecond 단위)
	 * @throws NpcCallException
	 */
	public NpcHessianConnector(InetSocketAddress serverAddress, boolean autoReconnect, boolean isTcp,
			Charset defaultCharset, long timeoutMillis) throws NpcCallException {
		// SSL is always off on this path.
		this(serverAddress, autoReconnect, isTcp, false, defaultCharset, timeoutMillis);
	}

	/**
	 * 지정된 서버와 연결된 NpcHessianConnector를 얻어온다. autoReconnect가 true이면
	 * 연결에 오류가 발생할 때 자동 재접속 한다. SSL을 지원한다.
	 * 
	 * @param remoteAddress
	 *            연결할 서버의 주소와 포트 정보
	 * @param autoReconnect
	 *            재접속을 수행할 것인지 여부에 대한 값
	 * @param isTcp
	 *            transport protocol이 TCP인지의 여부, true하면 TCP, false이면 UDP Protocol를
	 *            사용한다.
	 * @param isSecure
	 *            SSL을 지원할 것인지 여부에 대한 값
	 * @param defaultCharset
	 *            NPC 서버와 통신할때 사용되는 인코딩 방식에 대한 값
	 * @param timeoutMillis
	 *            RPC 응답에 대한 timeout값(millisecond 단위)
	 * @throws NpcCallException
	 */
	public NpcHessianConnector(InetSocketAddress remoteAddress, boolean autoReconnect, boolean isTcp,
			boolean isSecure, Charset defaultCharset, long timeoutMillis) throws NpcCallException {
		NpcConnectionFactory connectorFactory = new NpcConnectionFactory();
		connectorFactory.setAddress(remoteAddress);
		connectorFactory.setAutoReconnect(autoReconnect);
		connectorFactory.setTcp(isTcp);
		connectorFactory.setSecure(isSecure);
		connectorFactory.setCharset(defaultCharset);
		connectorFactory.setTimeout(timeoutMillis);

		initialize(connectorFactory);
	}

	/**
	 * 지정한 옵션에 리모트 주소를 적용하여 대상 리모트 주소에 연결된 NpcHessianConnector를 생성한다.
	 * 
	 * @see ConnectionFactory
	 * 
	 * @param remoteAddress
	 * @param options
	 * @throws NpcCallException
	 */
	public NpcHessianConnector(InetSocketAddress remoteAddress, NpcConnectorOption options) throws NpcCallException {
		NpcConnectionFactory connectorFactory = new NpcConnectionFactory();
		// The address is set after setOption so it overrides any address in options.
		connectorFactory.setOption(options);
		connectorFactory.setAddress(remoteAddress);
		initialize(connectorFactory);
	}

	/**
	 * 지정한 옵션으로부터 NpcHessianConnector를 생성한다.
	 * 
	 * @see ConnectionFactory
	 * 
	 * @param options
	 * @throws NpcCallException
	 */
	public NpcHessianConnector(NpcConnectorOption options) throws NpcCallException {
		// The options object is used as given, not copied.
		initialize(options);
	}

	/**
	 * 지정한 옵션을 이용하여 생성된 connector 객체를 사용한다. Box Directory Service 호스트명이
	 * 지정된 경우 조회한 주소 list를 이용해서 순서대로 연결을 시도한다.
	 * 
	 * @param options
	 * @throws NpcCallException
	 */
	private void initialize(NpcConnectorOption options) throws NpcCallException {

		// With a directory host name, the connection goes through the directory lookup and every
		// failure is wrapped at the catch below. Without one, connector creation errors propagate
		// unwrapped.
		if (options.getBoxDirectoryServiceHostName() != null) {
			String host = options.getBoxDirectoryServiceHostName();
			try {
				//박스가 설치된 서버의 ip리스트를 구한다.
				//리스트에서 하나씩 빼가면서 connect를 한다.
				// 커넥션 에러가 발생하면 다음 리스트로 이동해서 다시 연결을 시도해 본다.
				// 모두 실패하면 다시 주소를 받아와서 재시도를 해야 한다.
				NpcConnectionFactory factory = new NpcConnectionFactory();
				factory.setOption(options);
				// The per-address option carries no directory host name.
				factory.setBoxDirectoryServiceHostName(null);
				AbstractConnector connector = null;
				List<InetSocketAddress> usableAddressList = null;
				synchronized (DIRECTORY_SERVICE_CACHE) {
					usableAddressList = DIRECTORY_SERVICE_CACHE.getUsableServerInfo(host);
					// Null means the host was never registered. A lookup failure here aborts
					// initialization. An empty or stale list is refreshed instead; if that refresh
					// fails, the old list is kept.
					if (usableAddressList == null) { // 캐시에 등록되지 않은 호스트
						usableAddressList = registerToDirectoryService(host);
					} else if (usableAddressList.isEmpty()
							|| DIRECTORY_SERVICE_CACHE.isNeededUpdate(host)) {
						usableAddressList = updateToDirectoryService(host, usableAddressList);
					}
				}

				if (usableAddressList == null) {
					throw new NpcCallException("There is no associated host address for host:"
							+ host);
				}

				// 히스토리 정보에 저장되어 있는 값을 이용하여 접속이 되고 되지 않고로 판별한다.
				for (InetSocketAddress address : usableAddressList) {
					factory.setAddress(address);
					try {
						connector = createConnecor(factory);
					} catch (NpcCallException e) {
						if (logger.isLoggable(Level.WARNING)) {
							logger.log(Level.WARNING, e.getMessage(), e);
						}
						synchronized (DIRECTORY_SERVICE_CACHE) {
							DIRECTORY_SERVICE_CACHE.setStateUnusable(host, address);
						}
						continue;
					}
					break;
				}

				// Every cached address failed, so the list is fetched again and tried once more.
				// If the refetch fails, updateToDirectoryService returns the same list, so the
				// same addresses are retried.
				if (connector == null) {
					List<InetSocketAddress> updatedAddressList = null;
					synchronized (DIRECTORY_SERVICE_CACHE) {
						updatedAddressList = updateToDirectoryService(host, usableAddressList);
					}
					for (InetSocketAddress address : updatedAddressList) {
						factory.setAddress(address);

						try {
							connector = createConnecor(factory);
						} catch (NpcCallException e) {
							if (logger.isLoggable(Level.WARNING)) {
								logger.log(Level.WARNING, e.getMessage(), e);
							}
							synchronized (DIRECTORY_SERVICE_CACHE) {
								DIRECTORY_SERVICE_CACHE.setStateUnusable(host, address);
							}
							continue;
						}
						break;
					}
				}

				if (connector == null) {
					throw new NpcCallException("All hosts aren't alive. host addresses="
							+ usableAddressList);
				}
				this.connector = connector;
				return;

			} catch (Exception e) {
				throw new NpcCallException(e);
			}
		} else {
			this.connector = createConnecor(options);
		}
	}

	public InvocationFuture invoke(String objectName, String methodName, Object... params) {
		return connector.invoke(objectName, methodName, params);
	}

	public InvocationFuture invoke(String objectName, String methodName,
			Charset charset, Object... params) {
		return connector.invoke(objectName, methodName, charset, params);
	}

	public InvocationFuture execute(String objectName, String methodName, Object... params) {
		return invoke(objectName, methodName, params);
	}

	public InvocationFuture execute(String objectName, String methodName,
			Charset charset, Object... params) {
		return invoke(objectName, methodName, charset, params);
	}

	/**
	 * Connector를 생성한다.
	 * 
	 * @see AbstractConnector
	 * @see NpcCallException
	 * 
	 * @param options
	 * @return 생성된 connector
	 * @throws NpcCallException
	 */
	private AbstractConnector createConnecor(NpcConnectorOption options)
			throws NpcCallException {
		AbstractConnector connector = null;

		// The order sets priority. For example, keepAliveTime 5000 with isLightWeight true still
		// gives KeepAliveNpcHessianConnector. NIO is used only when neither applies.
		if (options.getKeepAliveTime() > 0) {
			connector = new KeepAliveNpcHessianConnector(options);
		} else if (options.isLightWeight()) {
			connector = new LightWeightNpcHessianConnector(options);
		} else {
			connector = new NioNpcHessianConnector(options);
		}

		return connector;
	}

	private List<InetSocketAddress> registerToDirectoryService(String host)
			throws NpcCallException {
		List<InetSocketAddress> addressList = lookupDirectoryService(host);
		DIRECTORY_SERVICE_CACHE.registerHost(host, addressList);
		return addressList;
	}

	/**
	 * Never returns null. On lookup failure it logs, writes the previous list back to the cache,
	 * and returns it.
	 */
	private List<InetSocketAddress> updateToDirectoryService(String host,
			List<InetSocketAddress> usableAddressList) {
		List<InetSocketAddress> addressList = null;
		try {
			addressList = lookupDirectoryService(host);
			DIRECTORY_SERVICE_CACHE.update(host, addressList);
		} catch (NpcCallException ex) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING, "Since Box Directory Server lookup failed, "
						+ "the old information is used again.", ex);
			}
			DIRECTORY_SERVICE_CACHE.update(host, usableAddressList);
			addressList = usableAddressList;
		}
		return addressList;
	}

	/**
	 * Asks the active directory server first and the standby only if that fails or returns null.
	 * If both fail, the exception thrown carries the standby's error.
	 */
	private List<InetSocketAddress> lookupDirectoryService(String host) throws NpcCallException {

		InetSocketAddress activeServerAddr = Config.getInstance().getBoxDirectoryServerAddress();

		List<InetSocketAddress> addressList = null;
		Throwable lastEx = null;

		try {
			addressList = lookupDirectoryService(activeServerAddr, host);
		} catch (Exception ex) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.log(Level.WARNING,
						"Cannot get addresses from Box Directory Active Server: " + activeServerAddr
								+ " for host:" + host + " failed by " + ex.getMessage(), ex);
			}
			lastEx = ex;
		}

		if (addressList == null) {
			InetSocketAddress standbyServerAddr = Config.getInstance().getBoxDirectoryStandbyServerAddress();

			try {
				addressList = lookupDirectoryService(standbyServerAddr, host);
			} catch (Exception ex) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING,
							"Cannot get addresses from Box Directory Standby Server: "
									+ standbyServerAddr + " for host:" + host + " failed by " + ex.getMessage(), ex);
				}
				lastEx = ex;
			}
		}

		if (addressList == null) {
			throw new NpcCallException(lastEx);
		}

		return addressList;
	}

	private List<InetSocketAddress> lookupDirectoryService(InetSocketAddress serverAddr, String host)
			throws NpcCallException, FailureException, InterruptedException {
		// A new connector is used for each lookup. It has default options (3000 ms connect, 60000
		// ms timeout), and finally disposes it even when the lookup fails.
		LightWeightNbfpConnector directoryConnector = createDirectoryConnector(serverAddr);

		List<InetSocketAddress> addressList = null;
		try {
			addressList = directoryConnector.invokeAndParseAddress(null,
					"lookup", host, true);
		} finally {
			directoryConnector.dispose();
		}

		return addressList;
	}

	private LightWeightNbfpConnector createDirectoryConnector(InetSocketAddress address) throws NpcCallException {
		NpcConnectionFactory option = new NpcConnectionFactory();
		option.setAddress(address);
		return new LightWeightNbfpConnector(option);
	}

	/*
	 * 아래는 Delegation 메소드입니다. 동일한 입출력을 가진 Connector 패턴을 지원합니다.
	 * 
	 * 따라서 동일한 방식으로 RPC를 수행하면 되고, dispose를 호출하면 Connection이 종료됩니다.
	 */

	/**
	 * connection을 종료하고 RPC 호출에 필요한 모든 리소스를 반환한다. 사용이 끝나면 반드시 호출해 주어야 한다.
	 */
	public void dispose() {
		connector.dispose();
	}

	/**
	 * Changes the underlying connector only, not the options it was built from.
	 */
	public void setTimeout(long timeout) {
		connector.setTimeout(timeout);
	}

	public boolean isValid() {
		return connector.isValid();
	}

	/**
	 * 현재 connector가 connection 접속된 서버 주소를 리턴한다.
	 * 
	 * @return 서버 주소
	 */
	public InetSocketAddress getServerAddress() {
		return connector.getServerAddress();
	}

	/**
	 * 접속 가능여부를 알기 위한 timeout
	 * 
	 * @return 접속 timeout(millisecond 단위)
	 */
	public long getConnectTimeout() {
		return connector.getConnectTimeout();
	}

	/**
	 * RPC 응답에 대한 timeout
	 */
	public long getTimeout() {
		return connector.getTimeout();
	}

	/**
	 * NPC 서버와 통신 할때 사용되는 인코딩 방식
	 * 
	 * @return 인코딩 charset
	 */
	public Charset getDefaultCharset() {
		return connector.getDefaultCharset();
	}

	/**
	 * 현재 사용 중인 connector의 클래스 타입을 리턴한다.
	 * @return connector 클래스 타입
	 */
	Class<? extends AbstractConnector> getConnectorClassType() {
		return connector.getClass();
	}
}
