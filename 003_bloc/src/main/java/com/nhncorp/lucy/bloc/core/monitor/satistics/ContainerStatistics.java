/*
 * Routes each finished request trace to per-module and per-protocol statistics and fans lifecycle
 * calls out to them. initialize must run first: it builds every entry from one
 * InvocationStatisticsFactory, so all share the configured periods, and keys them by module name
 * and protocol name. registerMBeans and unregisterMBeans give each entry the common object name
 * prefix, and tick forwards to every entry. getNSightStatistics chooses which statistics stand
 * behind the legacy interface.
 */
package com.nhncorp.lucy.bloc.core.monitor.satistics;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.conf.MonitoringConfiguration;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.monitor.RequestTrace;
import com.nhncorp.lucy.bloc.core.monitor.legacy.NSightStatistics;
import com.nhncorp.lucy.bloc.core.protocol.ProtocolHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 컨테이너 전체의 모듈/프로토콜별 통계 정보를 제공한다.
 * 
 */
public class ContainerStatistics {

	private static final String OBJECT_NAME_PREFIX = "bloc:type=statistics";

	private final Map<String, ModuleStatistics> moduleStatMap = new HashMap<String, ModuleStatistics>();
	private final Map<String, ProtocolStatistics> protocolStatMap = new HashMap<String, ProtocolStatistics>();

	public void initialize(List<ModuleInfo> modules,
			List<ProtocolHandler> protocolHandlers,
			MonitoringConfiguration config) {

		InvocationStatisticsFactory factory = InvocationStatisticsFactory
				.of(config);
		for (ModuleInfo module : modules) {
			ModuleStatistics stat = ModuleStatistics.of(module, factory);
			// A second module with the same name replaces the earlier entry.
			moduleStatMap.put(module.getModuleName(), stat);
		}

		for (ProtocolHandler handler : protocolHandlers) {
			ProtocolStatistics stat = new ProtocolStatistics(handler,
					factory.newInstance());
			protocolStatMap.put(handler.getProtocolName(), stat);
		}
	}

	public void registerMBeans() throws BlocException {
		for (ModuleStatistics moduleStat : moduleStatMap.values()) {
			moduleStat.registerMBeans(OBJECT_NAME_PREFIX);
		}
		for (ProtocolStatistics protocolStat : protocolStatMap.values()) {
			protocolStat.registerMBeans(OBJECT_NAME_PREFIX);
		}
	}

	public void unregisterMBeans() throws BlocException {
		for (ModuleStatistics moduleStat : moduleStatMap.values()) {
			moduleStat.unregisterMBeans(OBJECT_NAME_PREFIX);
		}
		for (ProtocolStatistics protocolStat : protocolStatMap.values()) {
			protocolStat.unregisterMBeans(OBJECT_NAME_PREFIX);
		}
	}

	public boolean isSlow(RequestTrace trace, double slowSignificanceLevel) {
		ProcedureInfo procedureInfo = trace.getProcedureInfo();
		// A request that never resolved to a procedure is never slow.
		if (procedureInfo == null)
			return false;

		ModuleStatistics stat = moduleStatMap.get(procedureInfo.getPath()
				.getModuleName());
		return stat.isSlow(trace, slowSignificanceLevel);
	}

	public void submit(RequestTrace trace) {
		ProcedureInfo procedureInfo = trace.getProcedureInfo();
		if (procedureInfo != null) {
			ModuleStatistics stat = moduleStatMap.get(procedureInfo.getPath()
					.getModuleName());
			stat.add(trace);
		}

		// Protocol statistics are counted even when no procedure was resolved; a protocol without
		// a handler entry is skipped.
		ProtocolStatistics protocolStat = protocolStatMap.get(trace
				.getRawRequest().getProtocol());
		if (protocolStat != null) {
			protocolStat.add(trace);
		}
	}

	public void tick() {
		for (ModuleStatistics stat : moduleStatMap.values()) {
			stat.tick();
		}
		for (ProtocolStatistics stat : protocolStatMap.values()) {
			stat.tick();
		}
	}

	public ModuleStatistics getModuleStat(String moduleName) {
		return moduleStatMap.get(moduleName);
	}

	public NSightStatistics getNSightStatistics() {
		// One module, or else one protocol, is returned directly, so with two modules and one
		// protocol the protocol's statistics are returned. Otherwise all module statistics are
		// combined and protocols are left out.
		if (moduleStatMap.size() == 1) {
			return moduleStatMap.values().iterator().next().getStatistics();
		} else if (protocolStatMap.size() == 1) {
			return protocolStatMap.values().iterator().next().getStatistics();
		}

		List<NSightStatistics> datas = new ArrayList<NSightStatistics>(
				moduleStatMap.size());
		for (ModuleStatistics stat : moduleStatMap.values()) {
			datas.add(stat.getStatistics());
		}
		return new CollectiveNSightStatistics(datas);
	}
}
