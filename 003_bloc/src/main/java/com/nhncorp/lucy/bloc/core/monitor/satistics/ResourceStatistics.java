/*
 * Keeps call statistics for one resource at two levels: a resource-wide InvocationStatistics and
 * one ProcedureStatistics per procedure, keyed by procedure name. The factory method builds both
 * levels from the resource's procedure list, giving each its own object from the factory. Each
 * trace passed to add updates the resource total and then the matching procedure. Tick and MBean
 * registration fan out the same way, with procedure MBeans named under the resource's own prefix.
 */
package com.nhncorp.lucy.bloc.core.monitor.satistics;

import com.nhncorp.lucy.bloc.core.BlocException;
import com.nhncorp.lucy.bloc.core.module.ProcedureInfo;
import com.nhncorp.lucy.bloc.core.module.ResourceInfo;
import com.nhncorp.lucy.bloc.core.monitor.RequestTrace;

import java.util.HashMap;
import java.util.Map;

/**
 * 리소스의 전체 호출자 및 에러 통계를 저장합니다.
 */
public final class ResourceStatistics {
    
    /**
     * Calls statFactory.newInstance once per procedure plus once for the resource, so no two
     * levels share a statistics object. If two procedures share a name, the later one replaces the
     * earlier in the map.
     */
    public static ResourceStatistics of(ResourceInfo resource, InvocationStatisticsFactory statFactory) {
        Map<String, ProcedureStatistics> statMap = new HashMap<String, ProcedureStatistics>();
        for (ProcedureInfo procedure : resource.getProcedureInfos()) {
            ProcedureStatistics stat = new ProcedureStatistics(procedure, statFactory.newInstance());
            statMap.put(procedure.getProcedureName(), stat);
        }
        return new ResourceStatistics(resource, statMap, statFactory.newInstance());
    }

    /**
     * 리소스 정보
     */
    private final ResourceInfo resourceInfo;
    
    /**
     * Filled only in the factory method, so it holds exactly the procedures the resource listed at
     * that time.
     */
    private final Map<String, ProcedureStatistics> procedureStatMap;

    private final InvocationStatistics stat;

    /**
     * 생성자
     *
     * @param resourceInfo 리소스 정보
     */
    private ResourceStatistics(ResourceInfo resourceInfo, Map<String, ProcedureStatistics> statMap, InvocationStatistics stat) {
        this.resourceInfo = resourceInfo;
        this.procedureStatMap = statMap;
        this.stat = stat;
    }

    /**
     * RequestTrace 통계치를 추가합니다.
     *
     * @param callLog {@link RequestTrace} 객체
     */
    public void add(RequestTrace callLog) {
        stat.add(callLog);

        // The trace's procedure must be one present at construction, since lookup is by name only;
        // the resource total has already been updated by this point.
        ProcedureStatistics procedureStat = procedureStatMap.get(callLog.getProcedureInfo().getProcedureName());
        procedureStat.add(callLog);
    }

    /**
     * Delegates the judgment to the procedure's own statistics, so a call is compared only with
     * earlier calls of the same procedure, not with the whole resource.
     */
    public boolean isSlow(RequestTrace callLog, double significanceLevel) {
        ProcedureStatistics procedureStat = procedureStatMap.get(callLog.getProcedureInfo().getProcedureName());
        return procedureStat.isSlow(callLog, significanceLevel);
    }

    /**
     * MBean을 등록합니다.
     *
     * @param objectNamePrefix 등록할 MBean 이름
     * @throws BlocException MBean을 등록하는 과정에서 발생한 예외
     */
    public void registerMBeans(String objectNamePrefix) throws BlocException {
        // Appends the resource key: prefix "a:type=x" and resource "r" give "a:type=x,resource=r".
        // The resource stat registers under this name, and each procedure extends the same string
        // further.
        final String subObjectNamePrefix = objectNamePrefix + ",resource=" + resourceInfo.getResourceName();
        stat.registerMBeans(subObjectNamePrefix);
        for (ProcedureStatistics procedureStat : procedureStatMap.values()) {
            procedureStat.registerMBeans(subObjectNamePrefix);
        }
    }

    /**
     * MBean을 등록 해제합니다.
     *
     * @param objectNamePrefix MBean 이름
     * @throws BlocException MBean을 해제하는 과정에서 발생한 예외
     */
    public void unregisterMBeans(String objectNamePrefix) throws BlocException {
        // Must build the same name as registerMBeans, or the server will not find the beans to
        // remove.
        final String subObjectNamePrefix = objectNamePrefix + ",resource=" + resourceInfo.getResourceName();
        stat.unregisterMBeans(subObjectNamePrefix);
        for (ProcedureStatistics procedureStat : procedureStatMap.values()) {
            procedureStat.unregisterMBeans(subObjectNamePrefix);
        }
    }

    /**
     * 한틱을 지나갑니다.
     */
    public void tick() {
        stat.tick();
        for (ProcedureStatistics procedureStat : procedureStatMap.values()) {
            procedureStat.tick();
        }
    }
    
    /**
     * Count and sum come from the overall figures of the resource-wide statistics, not from any
     * single procedure.
     */
    public long getCount() {
        return stat.getTotalStats().getOverall().getCount();
    }
    
    public long getSum() {
        return stat.getTotalStats().getOverall().getSum();
    }

    /**
     * 주어진 이름의 프로시져에 대한 통계객체를 반환한다.
     */
    public ProcedureStatistics getProcedureStat(String procedureName) {
        // Returns null for a name that was not among the resource's procedures.
        return procedureStatMap.get(procedureName);
    }

    /**
     * 에러 통계를 가져옵니다.
     *
     * @return 에러 통계 객체 맵
     */
    public Map<Integer, UnitStatistics> getFailStatMap() {
        return stat.getFailStatMap();
    }

}
