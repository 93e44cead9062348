/*
 * Checks three behaviours of Configuration. The first is how ${...} placeholders resolve when one
 * is unclosed or names an undefined key. The second is how ModuleConfiguration reads keys whose
 * words overlap with those of other key families. The third is whether a .properties file and an
 * .xml file can be read as class path resources from inside a jar.
 */
package com.nhncorp.lucy.bloc.core.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nhncorp.lucy.bloc.core.module.config.ModuleConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

/** How the container's settings are stored and read, as the start and the module loader use them. */
public class ConfigurationTest {

    @Test
    public void placeholdersKeepTheTextAroundAnUnclosedOrUndefinedOne() {
        Configuration conf = new Configuration();
        // ${home} expands to /srv. The unclosed "${unclosed" and the undefined "${undefined}" are
        // both kept as literal text, and the text around them stays intact.
        conf.set(Arrays.asList("home=/srv", "log=${home}/log ${unclosed", "data=${home}/${undefined}/data"));

        assertEquals("/srv/log ${unclosed", conf.get("log"));
        assertEquals("/srv/${undefined}/data", conf.get("data"));
    }

    @Test
    public void moduleKeysWherePrefixAndPostfixOverlap() {
        Configuration raw = new Configuration();
        // "warmup.uri" on its own yields no warm-up. "init-param.value" yields a context parameter
        // named "value" with the value "1".
        raw.set(Arrays.asList("warmup.uri=/m/r/p", "init-param.value=1"));
        ModuleConfiguration module = new ModuleConfiguration(raw);

        assertTrue(module.getWarmUps().isEmpty());
        assertEquals(Collections.singletonMap("value", "1"), module.getContextInitialParams());
    }

    @Test
    public void classPathResourcesInsideAJarAreRead() throws Exception {
        File jar = File.createTempFile("conf", ".jar");
        jar.deleteOnExit();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("in-jar.properties"));
            out.write("port=8080\n".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("in-jar.xml"));
            out.write("<bloc><web port=\"9090\"/></bloc>".getBytes(StandardCharsets.UTF_8));
        }
        // The location of the compiled Configuration classes. It is placed after the jar in a
        // loader whose parent is null, so resources are looked up in the jar and not on the test
        // class path.
        URL classes = Configuration.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL(), classes}, null)) {
            // This Configuration comes from the new loader, so it is a different type from the one
            // imported here and has to be used through reflection.
            Class<?> type = loader.loadClass(Configuration.class.getName());
            Object conf = type.getConstructor().newInstance();
            type.getMethod("fromFile", String.class).invoke(conf, "in-jar.properties");
            type.getMethod("fromFile", String.class).invoke(conf, "in-jar.xml");

            assertEquals("8080", type.getMethod("get", String.class).invoke(conf, "port"));
            // The XML element path bloc > web with its port attribute becomes the key
            // bloc.web.port.
            assertEquals("9090", type.getMethod("get", String.class).invoke(conf, "bloc.web.port"));
        }
    }
}
