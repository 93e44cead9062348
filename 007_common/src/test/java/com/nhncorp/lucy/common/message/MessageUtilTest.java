/*
 * Tests MessageUtil lookup by locale with a {0} placeholder filled from an argument, and the
 * reload of a bundle file through ObjectWatcher. Two property files in a temporary folder form the
 * base name "bundle" for English and Korean. After the English file changes, the test polls until
 * the new text appears and then synchronizes on the manager so that the reload has finished before
 * it asserts. The finally block cancels the watcher and resets WatchedObject.
 */
package com.nhncorp.lucy.common.message;

import static org.junit.Assert.assertEquals;

import com.nhncorp.lucy.common.reload.ObjectWatcher;
import com.nhncorp.lucy.common.reload.WatchedObject;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MessageUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void messageByLocaleWithArgumentsAndReloadAfterTheFileChanges() throws Exception {
        File english = write("bundle_en.properties", "test.greeting=Hello, {0}!");
        write("bundle_ko.properties", "test.greeting=안녕하세요, {0}!");

        // As during ConfigurationLoader.loading: the manager exists before watching is switched
        // on, and the message plug-in builds the bundle afterwards.
        MessageUtil.getMessage("lucy.messages.config.initialze.begin");
        WatchedObject.getInstance().setActive(true);
        // The watcher is started only after the English file has been rewritten.
        ObjectWatcher watcher = new ObjectWatcher(null, 50, 0);
        try {
            // The base path carries no locale suffix; the _en and _ko files beside it supply each
            // locale.
            MessageUtil.build(Arrays.asList(new File(folder.getRoot(), "bundle").getPath()), null);
            assertEquals("Hello, Lucy!", MessageUtil.getMessage(Locale.ENGLISH, "test.greeting", "Lucy"));
            assertEquals("안녕하세요, Lucy!", MessageUtil.getMessage(Locale.KOREA, "test.greeting", "Lucy"));

            FileUtils.writeStringToFile(english, "test.greeting=Welcome back, {0}!", "UTF-8");
            // The later timestamp marks the file as changed even within one timestamp unit.
            english.setLastModified(english.lastModified() + 5000);
            watcher.start();
            long until = System.currentTimeMillis() + 10000;
            // The loop polls for up to ten seconds for the reloaded English text.
            while (!"Welcome back, Lucy!".equals(MessageUtil.getMessage(Locale.ENGLISH, "test.greeting", "Lucy"))
                    && System.currentTimeMillis() < until) {
                Thread.sleep(20);
            }
            synchronized (MessageManager.getInstance()) {
                // the new text shows while the reload still runs; it holds the manager until done
            }
            assertEquals("Welcome back, Lucy!", MessageUtil.getMessage(Locale.ENGLISH, "test.greeting", "Lucy"));
            // Only the rewritten file changes, so the Korean message must be the same as before.
            assertEquals("안녕하세요, Lucy!", MessageUtil.getMessage(Locale.KOREA, "test.greeting", "Lucy"));
        } finally {
            // Stops the watcher and clears the global watch list so later tests are not affected.
            watcher.cancel();
            WatchedObject.getInstance().clear();
            WatchedObject.getInstance().setActive(false);
        }
    }

    private File write(String name, String text) throws Exception {
        File file = new File(folder.getRoot(), name);
        FileUtils.writeStringToFile(file, text, "UTF-8");
        return file;
    }
}
