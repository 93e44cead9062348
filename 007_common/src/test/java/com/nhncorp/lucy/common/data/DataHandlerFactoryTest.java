/*
 * Checks both handler types, "jaxp" and "dom4j", against one data.xml that is copied from the
 * classpath into a temporary folder so the test can rewrite it. readsAndReloads covers path
 * lookup, placeholders filled from an included file, int conversion, defaults, selection and
 * change detection through Reloadable. The caching test registers a handler by name through
 * DataHandlerInfo. It then checks that the handler and its selections are DataHandlerProxy
 * instances whose values survive a reload, and its finally block unregisters the name.
 */
package com.nhncorp.lucy.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nhncorp.lucy.common.config.model.DataHandlerInfo;
import com.nhncorp.lucy.common.reload.Reloadable;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataHandlerFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void jaxpHandlerReadsPathsPlaceholdersAndIncludeAndReloads() throws Exception {
        readsAndReloads("jaxp");
    }

    @Test
    public void dom4jHandlerReadsPathsPlaceholdersAndIncludeAndReloads() throws Exception {
        readsAndReloads("dom4j");
    }

    private void readsAndReloads(String type) throws Exception {
        File file = copyOfData();
        DataHandler handler = DataHandlerFactory.create(type, file.getPath());

        assertEquals("front", handler.get("server/name"));
        // host and port come from the included file; "$" of the currency is taken literally
        assertEquals("http://127.0.0.1:8080/", handler.get("server/url"));
        assertEquals("$10", handler.get("price"));
        assertEquals(8080, handler.getInt("server/port"));
        // A path with no node returns the given default instead of failing.
        assertEquals("none", handler.get("server/missing", "none"));
        // A select with a "[host]" condition yields a handler rooted at the matching server
        // element, so "host" is then read relative to it.
        assertEquals("127.0.0.1", handler.select("server[host]").get("host"));

        Reloadable reloadable = (Reloadable) handler;
        // A handler that has just loaded reports no change.
        assertFalse(reloadable.isChanged());
        FileUtils.writeStringToFile(file, FileUtils.readFileToString(file, "UTF-8").replace("front", "back"),
                "UTF-8");
        // Advancing the timestamp makes isChanged true even when the rewrite lands in the same
        // timestamp unit.
        file.setLastModified(file.lastModified() + 5000);
        assertTrue(reloadable.isChanged());
        // Reload re-reads the file and resolves the include again, as the unchanged url shows.
        reloadable.load();
        assertEquals("back", handler.get("server/name"));
        assertEquals("http://127.0.0.1:8080/", handler.get("server/url"));
    }

    @Test
    public void readOnlyHandlerIsACachingProxy() throws Exception {
        File file = copyOfData();
        DataHandlerInfo info = new DataHandlerInfo();
        info.setName("cached");
        info.setLocation(file.getPath());
        info.setCached(true);
        DataHandlerFactory.init(info);
        try {
            DataHandler handler = DataHandlerFactory.getDataHandler("cached");
            assertTrue(handler instanceof DataHandlerProxy);
            assertEquals("front", handler.get("server/name"));
            assertTrue(handler.select("server") instanceof DataHandlerProxy);

            // The file is replaced by a different document, yet the cached value read before must
            // still be returned after load.
            FileUtils.writeStringToFile(file, "<config><server><name>back</name></server></config>", "UTF-8");
            ((Reloadable) handler).load();
            assertEquals("cached values stay", "front", handler.get("server/name"));
        } finally {
            DataHandlerFactory.destroy("cached");
        }
    }

    private File copyOfData() throws Exception {
        // Each test gets its own writable copy, so rewrites never touch the classpath resource.
        File file = folder.newFile("data.xml");
        FileUtils.writeStringToFile(file,
                IOUtils.toString(getClass().getClassLoader().getResourceAsStream("data/data.xml"), "UTF-8"), "UTF-8");
        return file;
    }
}
