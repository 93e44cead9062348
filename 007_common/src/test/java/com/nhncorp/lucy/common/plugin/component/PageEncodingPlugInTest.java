/*
 * Loads config/page-encoder.xml through ConfigurationLoader and checks that the registered encoder
 * picks EUC-KR for a /ko/ page, while any other path falls back to the default passed in. The
 * finally block clears the static encoder list of PageEncodingHelper so that later tests start
 * without it.
 */
package com.nhncorp.lucy.common.plugin.component;

import static org.junit.Assert.assertEquals;

import com.nhncorp.lucy.common.config.ConfigurationLoader;
import com.nhncorp.lucy.common.util.PageEncodingHelper;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class PageEncodingPlugInTest {

    @Test
    public void registersTheConfiguredEncoder() {
        ConfigurationLoader loader = new ConfigurationLoader();
        loader.initialize("config/page-encoder.xml");
        try {
            assertEquals("EUC-KR", PageEncodingHelper.getEncoding(page("/ko/index.html"), "UTF-8"));
            assertEquals("UTF-8", PageEncodingHelper.getEncoding(page("/en/index.html"), "UTF-8"));
        } finally {
            loader.destroy();
            PageEncodingHelper.getEncoders().clear();
        }
    }

    private static Map<String, Object> page(String path) {
        // The page map holds only "path", the single key that PathPageEncoder reads.
        return Collections.<String, Object> singletonMap("path", path);
    }
}
