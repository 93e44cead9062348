/*
 * Keeps one module-wide InvocationStatistics plus one ResourceStatistics per resource of the
 * module, all made by the same factory. add feeds a trace to both the module total and its
 * resource, isSlow asks only the resource, and tick and MBean registration reach every part.
 */
package com.nhncorp.lucy.bloc.core.monitor.satistics;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.module.ModuleInfo;
import com.nhncorp.lucy.bloc.core.module.ResourceInfo;
import com.nhncorp.lucy.bloc.core.monitor.RequestTrace;

import java.util.HashMap;
import java.util.Map;

public final class ModuleStatistics {

	private final ModuleInfo module;
	private final InvocationStatistics stat;
	/**
	 * Keyed by resource name; filled once in of and not changed afterwards.
	 */
	private final Map<String, ResourceStatistics> resourceStatMap;

	public static ModuleStatistics of(ModuleInfo module,
			InvocationStatisticsFactory statFactory) {
		Map<String, ResourceStatistics> statMap = new HashMap<String, ResourceStatistics>();
		for (ResourceInfo resource : module.getResourceInfos()) {
			ResourceStatistics stat = ResourceStatistics.of(resource,
					statFactory);
			statMap.put(resource.getResourceName(), stat);
		}
		return new ModuleStatistics(module, statMap, statFactory.newInstance());
	}

	private ModuleStatistics(ModuleInfo module,
			Map<String, ResourceStatistics> statMap, InvocationStatistics stat) {
		this.module = module;
		this.resourceStatMap = statMap;
		this.stat = stat;
	}

	/**
	 * Expects a trace with procedure info whose path names a resource of this module; the module
	 * total is updated before the resource lookup.
	 */
	public void add(RequestTrace callLog) {
		stat.add(callLog);

		ResourceStatistics resourceStat = resourceStatMap.get(callLog
				.getProcedureInfo().getPath().getResourceName());
		resourceStat.add(callLog);
	}

	/**
	 * Slowness is judged against the resource's own statistics, not the module-wide totals.
	 */
	public boolean isSlow(RequestTrace callLog, double significanceLevel) {
		ResourceStatistics resourceStat = resourceStatMap.get(callLog
				.getProcedureInfo().getPath().getResourceName());
		return resourceStat.isSlow(callLog, significanceLevel);
	}

	public void registerMBeans(String objectNamePrefix) throws BlocException {
		// Module and resource statistics share this prefix, the given prefix followed by
		// ",module=" and the module name.
		String subObjectNamePrefix = objectNamePrefix + ",module="
				+ module.getModuleName();
		stat.registerMBeans(subObjectNamePrefix);

		for (ResourceStatistics resourceStat : resourceStatMap.values()) {
			resourceStat.registerMBeans(subObjectNamePrefix);
		}
	}

	public void unregisterMBeans(String objectNamePrefix) throws BlocException {
		String subObjectNamePrefix = objectNamePrefix + ",module="
				+ module.getModuleName();
		stat.unregisterMBeans(subObjectNamePrefix);

		for (ResourceStatistics resourceStat : resourceStatMap.values()) {
			resourceStat.unregisterMBeans(subObjectNamePrefix);
		}
	}

	public void tick() {
		stat.tick();

		for (ResourceStatistics resourceStat : resourceStatMap.values()) {
			resourceStat.tick();
		}
	}

	public InvocationStatistics getStatistics() {
		return stat;
	}

	public ResourceStatistics getResourceStat(String resourceName) {
		return resourceStatMap.get(resourceName);
	}
}
