package com.nhncorp.lucy.common.plugin.component;

import com.nhncorp.lucy.common.plugin.AbstractPlugIn;
import com.nhncorp.lucy.common.plugin.PlugInException;

/**
 *  image 처리를 위한 플러그인
 *
 */
public class StandaloneGraphicsPlugIn extends AbstractPlugIn {

    /* (non-Javadoc)
     * @see com.nhncorp.lucy.common.plugin.PlugIn#init()
     */
    @Override
    public void init() throws PlugInException {
        // for headless environment
        System.setProperty("java.awt.headless", "true");
    }
}
