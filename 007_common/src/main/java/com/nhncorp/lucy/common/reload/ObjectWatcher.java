package com.nhncorp.lucy.common.reload;

import com.nhncorp.lucy.common.config.Configuration;
import com.nhncorp.lucy.common.config.ConfigurationLoader;

import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 등록된 Reloadable 객체의 isChanged 를 주기적으로 확인하여 변경된 객체를 다시 로드하는 클래스
 * 
 */
public class ObjectWatcher {

    /** Logger */
    private static Log log = LogFactory.getLog(ObjectWatcher.class);

    private ConfigurationLoader configurationLoader;

    /** The default ObjectWatcher update cycle (1 minutes). */
    private static final long DEFAULT_PERIOD = 1000 * 60;

    /** 워치독이 최초로 실행시작하는 딜레이 타임 */
    private static final long DEFAULT_DELAY = 1000;

    /** 타이머 스케쥴러 시작 여부 */
    private boolean started = false;

    /** 변경여부를 조회할 주기 */
    private long period = DEFAULT_PERIOD;

    /** 와치독 시작 딜레이 */
    private long delay = DEFAULT_DELAY;

    /** The Timer instance for scheduling. */
    private Timer timer = new Timer(true);

    /**
     * Construct a new ObjectWatcher instance.
     * 
     * @param configurationLoader configuration loader
     * @param period update cycle
     * @param delay start delay
     */
    public ObjectWatcher(ConfigurationLoader configurationLoader, long period, long delay) {
        this();
        this.configurationLoader = configurationLoader;
        this.period = period;
        this.delay = delay;
    }

    public ObjectWatcher() {

    }

    public void start() {
        // The first check runs after delay ms and then every period ms (defaults 1000 and 60000).
        // The daemon Timer does not keep the JVM alive. A Timer cannot be rescheduled once
        // cancelled, so start() after cancel() throws IllegalStateException.
        timer.schedule(new Watcher(), delay, period);

        // Each call to start() adds another shutdown hook.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                cancel();
            }
        });

        started = true;

        log.debug("ObjectWatcher started");
    }

    public boolean isStarted() {
        return started;
    }

    public void cancel() {
        started = false;
        timer.cancel();
    }

    /**
     * @return the period
     */
    public long getPeriod() {
        return period;
    }

    /**
     * @param period the period to set
     */
    public void setPeriod(long period) {
        // Has no effect on a task that is already scheduled; set it before start().
        this.period = period;
    }

    /**
     * @return the delay
     */
    public long getDelay() {
        return delay;
    }

    /**
     * @param delay the delay to set
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }


    /**
     * 설정 및 Reloadable 객체의 isChanged 를 update주기에 맞게 확인하는 작업
     * 
     */
    class Watcher extends TimerTask {

        /**
         * A configuration change takes priority. In that cycle only the configuration is reloaded,
         * and Reloadable objects are not checked until the next run.
         */
        public void run() {
        	Configuration configuration = null;
        	if(configurationLoader != null) {
        		configuration = configurationLoader.getConfiguration();
        	}
        	
            if(configuration != null && configuration.isChanged()) {
            	if(configurationLoader != null) {
	            	log.debug("Configuration is changed!!");
	            	// loading resets the loader only once the new configuration is built. A failed
	            	// load keeps the previous one and the timer, so the next change is still seen.
	            	try {
	            		configurationLoader.loading();
	            	} catch (Exception e) {
	            		log.warn("failed to reload the configuration", e);
	            	}
            	} else {
            		log.debug("ConfigurationLoader is null. So, Configuration does not reloaded!!");
            	}
            } else {
            	 log.debug("Checking Reloadable Object...");
            	 
            	 List<Reloadable> readableList = WatchedObject.getInstance().getReloadables();
            	 // All changed objects are collected before any load runs, so a load cannot affect
            	 // the isChanged result of objects checked later in the same pass.
            	 List<Reloadable> queue = new LinkedList<Reloadable>();
            	 
            	 for(Reloadable reloadable : readableList) {
            		 if(reloadable.isChanged()) {
            			 log.debug(reloadable.getClass() + " is changed!!");
            			 queue.add(reloadable);
            		 }
            	 }
            	 
            	 for(Reloadable reloadable : queue) {
            		 if(reloadable != null) {
            			 // A failed load is only logged at debug level; the remaining objects
            			 // still load and the timer keeps running.
            			 try {
            				 reloadable.load();
            			 } catch(Exception e) {
            				 log.debug("failed to reload " + reloadable.getClass(), e);
            			 }
            		 }
            	 }
            }
        }
    }
}
