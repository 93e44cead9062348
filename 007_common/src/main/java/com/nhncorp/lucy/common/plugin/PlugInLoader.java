/*
 * Creates and starts the configured plug-ins in list order. Each one is built through
 * SpringObjectFactory, gets bean properties from its params, gets the ServletContext if it asks
 * for it, reads the configuration node, is initialized, and is then recorded. The first failure
 * aborts the whole run with a LoaderException. destroy later releases the recorded plug-ins in
 * reverse order. The plugIns list is the only state shared between the two calls.
 */
package com.nhncorp.lucy.common.plugin;

import com.nhncorp.lucy.common.ServletContextAware;
import com.nhncorp.lucy.common.config.model.PlugInInfo;
import com.nhncorp.lucy.common.config.model.PlugInInfos;
import com.nhncorp.lucy.common.loader.LoaderException;
import com.nhncorp.lucy.common.message.MessageUtil;
import com.nhncorp.lucy.common.reload.Reloadable;
import com.nhncorp.lucy.common.reload.WatchedObject;
import com.nhncorp.lucy.common.util.SpringObjectFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

/**
 * PlugIn 초기화 담당 클래스
 * 
 */
public class PlugInLoader {
	private final Log log = LogFactory.getLog(PlugInLoader.class);

	/**
	 * Holds only plug-ins whose init finished, so a plug-in that failed midway is never destroyed
	 * here.
	 */
	private final List<PlugIn> plugIns = new ArrayList<PlugIn>();

	/**
	 * initialize all plugin.
	 * 
	 * @param plugInInfos
	 * @throws LoaderException
	 */
	public void initialize(PlugInInfos plugInInfos, Node root, ServletContext context) throws LoaderException {
		long startTime = System.currentTimeMillis();

		List<PlugInInfo> plugInInfoList = plugInInfos.getPlugInInfos();
		log.info(MessageUtil.getMessage("lucy.messages.plugin.initStarted.all", plugInInfoList));
		for (PlugInInfo plugInInfo : plugInInfoList) {
			try {
				log.info(MessageUtil.getMessage("lucy.messages.plugin.initStarted", plugInInfo));

				long pluingStartTime = System.currentTimeMillis();

				// A class that does not implement PlugIn fails the cast in createPlugIn and is
				// reported through the catch below.
				PlugIn plugIn = createPlugIn(plugInInfo);

				// populate properties
				BeanUtils.populate(plugIn, plugInInfo.getParams());

				if (plugIn instanceof ServletContextAware) {
					((ServletContextAware) plugIn).setServletContext(context);
				}

				// With a null root, build is skipped, so plug-ins that read settings only in build
				// keep their defaults.
				if (root != null) {
					plugIn.build(root);
				}
				// init runs last so that both populated params and values from the node are
				// already in place.
				plugIn.init();

				// add for destroy
				plugIns.add(plugIn);

				// Registration for reloading happens only after a successful init.
				if (plugIn instanceof Reloadable) {
					WatchedObject.getInstance().add((Reloadable) plugIn);
				}

				long elapsed = System.currentTimeMillis() - pluingStartTime;
				log.info(MessageUtil.getMessage("lucy.messages.plugin.initCompleted", plugInInfo, elapsed));
			} catch (Exception ex) {
				String message = MessageUtil.getMessage("lucy.messages.plugin.initFailed", plugInInfo);
				// Any exception stops the loop: later plug-ins are never created, and earlier ones
				// stay recorded for destroy.
				throw new LoaderException(message, ex);
			}
		}
		long elaped = System.currentTimeMillis() - startTime;
		log.info(MessageUtil.getMessage("lucy.messages.plugin.initCompleted.all", elaped));

	}

	/**
	 * 등록할 때와 반대 순서로 plugin의 destroy 호출. 예외 발생 시 로그를 남기고 계속 진행한다.
	 */
	public void destroy() {
		// destroy in reverse order
		Collections.reverse(plugIns);
		// The list has been reversed, so plug-ins A, B, C are destroyed as C, B, A. A failure is
		// logged and the rest still run.
		for (PlugIn plugIn : plugIns) {
			try {
				plugIn.destroy();
			} catch (Exception e) {
				log.warn("failed to destroy plugin " + plugIn + " by exception " + e);
			}
		}
		// Clearing the list makes a second destroy call do nothing.
		plugIns.clear();
	}

	private PlugIn createPlugIn(PlugInInfo plugInInfo) throws Exception {
		return (PlugIn) SpringObjectFactory.getInstance().getObject(plugInInfo.getClazz());
	}

}
