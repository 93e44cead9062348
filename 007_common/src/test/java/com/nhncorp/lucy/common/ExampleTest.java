/*
 * The test swaps in a class loader for the example folder, initializes ConfigurationLoader from
 * lucy.xml and checks what that load set up through the static factories. Its finally block then
 * resets every static registry and restores the previous loader, so later tests start clean.
 */
package com.nhncorp.lucy.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.nhncorp.lucy.common.config.ConfigurationLoader;
import com.nhncorp.lucy.common.config.model.ApplicationInfo;
import com.nhncorp.lucy.common.container.SpringBeanFactory;
import com.nhncorp.lucy.common.data.DataHandler;
import com.nhncorp.lucy.common.data.DataHandlerFactory;
import com.nhncorp.lucy.common.message.MessageUtil;
import com.nhncorp.lucy.common.reload.WatchedObject;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

import org.junit.Test;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Runs the example of example/common (at the top of the project) with that folder on the class
 * path: loads its configuration, starts its plug-ins, and reads a data value, a message and a
 * Spring bean.
 */
public class ExampleTest {

    @Test
    public void runsTheExample() throws Exception {
        // basedir is the module folder when the build sets it, otherwise the working directory is
        // used; getCanonicalFile resolves the "..".
        File example = new File(System.getProperty("basedir", "."), "../example/common").getCanonicalFile();
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The previous loader stays the parent, so library and test classes still load, and code
        // that looks resources up through the context class loader, as ResourceLoader does, sees
        // the example folder.
        thread.setContextClassLoader(new URLClassLoader(new URL[] { example.toURI().toURL() }, previous) {
            @Override
            public URL getResource(String name) {
                // the example's files come before test resources of the same name (quartz_jobs.xml)
                URL url = findResource(name);
                // findResource searches only the example URL; the parent chain is asked only when
                // that misses.
                return url != null ? url : super.getResource(name);
            }
        });
        ConfigurationLoader loader = new ConfigurationLoader();
        try {
            // The reads below depend on the state this call sets up, so it must come first.
            loader.initialize("lucy.xml");

            DataHandler data = DataHandlerFactory.getDataHandler();
            assertEquals("http://127.0.0.1:8080/", data.get("server/url"));
            String project = ApplicationInfo.getProjectName();
            assertEquals("Welcome to common-example, Lucy!",
                    MessageUtil.getMessage("example.welcome", project, data.get("user")));
            assertEquals("Lucy님, common-example에 오신 것을 환영합니다!",
                    MessageUtil.getMessage(Locale.KOREA, "example.welcome", project, "Lucy"));
            assertEquals("Hello from the Spring context", SpringBeanFactory.getBean("greeting"));
            assertNotNull(new StdSchedulerFactory().getScheduler().getJobDetail("heartbeat", "example"));
        } finally {
            // Each reset runs even when an assertion fails; the context loader is restored last,
            // after everything that might still load through it.
            loader.destroy();
            DataHandlerFactory.destroy("default");
            SpringBeanFactory.clear();
            MessageUtil.setDefaultMessage(null);
            WatchedObject.getInstance().clear();
            WatchedObject.getInstance().setActive(false);
            ApplicationInfo.reset();
            thread.setContextClassLoader(previous);
        }
    }
}
