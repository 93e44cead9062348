/*
 * A JUnit 4 Suite runner that collects its child classes from @SuiteClasses and, when
 * @SuitePackage is present, from the class files in the annotated class's own package directory,
 * then removes any listed in @Excludes. The constructor builds a property map, creates each @Works
 * addon through its no-argument constructor, and runs init then before on every addon before any
 * test starts. After the suite finishes, run calls after on each addon. A failure while creating
 * or starting addons becomes an InitializationError, and addons that were already started get
 * their after call first.
 */
package com.nhncorp.lucy.common.support;

import java.io.File;
import java.io.FileFilter;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runners.model.InitializationError;
import org.junit.runner.RunWith;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.Suite;

/**
 * 지정한 클래스와 패키지의 테스트를 Suite 로 묶고 Addon 을 실행하는 Runner
 */
public class TestRunner extends Suite {

    static Log log = LogFactory.getLog(TestRunner.class);

    public static final String LUCY_CONFIGURATION = "configFile";

    /**
     * 테스트 전후에 실행할 Addon 클래스 목록
     * 
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target( { ElementType.TYPE })
    public @interface Works {
        // Addons are created, started and stopped in this array order; after is not run in
        // reverse.
        Class<? extends Addon>[] value();
    }


    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Excludes {
        Class<?>[] value();
    }


    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface SuitePackage {
        /**
         * When true, subdirectories are searched too, and each one adds its name to the package
         * prefix.
         */
        boolean recursive() default false;
    }


    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Properties {
        String[] value();
    }

    private List<Addon> addonList;

    /**
     * The same map instance is passed to every addon's init.
     */
    private Map<String, String> properties = new HashMap<String, String>();

    @SuppressWarnings("unchecked")
    public TestRunner(Class<?> klass) throws InitializationError {
        // Class discovery runs before the Suite constructor, so a bad package lookup fails
        // construction.
        this(klass, getTestClasses(klass));
    }

    public TestRunner(Class<?> klass, Class<?>[] annotatedClasses) throws InitializationError {
        super(klass, annotatedClasses);

        Properties annoProperties = klass.getAnnotation(Properties.class);
        if (annoProperties == null) {
            properties.put(LUCY_CONFIGURATION, "configuration.xml");
        } else {
            for (String e : annoProperties.value()) {
                // Each entry must contain '='. "a = b" gives key "a" and value "b"; for "a=b=c"
                // the value is "b=c". An entry without '=' throws ArrayIndexOutOfBoundsException
                // from the constructor, outside the try below.
                final String[] keyValue = e.split("=", 2);
                properties.put(keyValue[0].trim(), keyValue[1].trim());
            }
        }

        log.debug("properties : " + properties);

        try {
            Works works = klass.getAnnotation(Works.class);
            if (works != null) {
                Class<? extends Addon>[] addonClasses = works.value();

                addonList = new ArrayList<Addon>(addonClasses.length);
                
                for (Class<? extends Addon> addonClass : addonClasses) {
                    log.debug("Add-on class : " + addonClass.getName());

                    Addon addon;

                    // The addon needs a public no-argument constructor; otherwise the reflection
                    // exception is wrapped at the catch below.
                    addon = addonClass.getConstructor().newInstance();
                    addonList.add(addon);
                }
            }

            // Addons start while the runner is being built, before any test is run.
            doBefore();
        } catch (Exception e) {
            throw new InitializationError(e);
        }

    }

    protected void doBefore() {
        if (addonList == null) {
            return;
        }
        // Only addons whose before returned normally go into this list. If the third addon throws
        // in init or before, after runs on the first two only, and the exception still propagates.
        List<Addon> started = new ArrayList<Addon>();
        boolean completed = false;
        try {
            for (Addon addon : addonList) {
                addon.init(properties);
                addon.before();
                started.add(addon);
            }
            completed = true;
        } finally {
            if (!completed) {
                for (Addon addon : started) {
                    addon.after();
                }
            }
        }
    }

    protected void doAfter() {
        if (addonList == null) {
            return;
        }

        // If one addon's after throws, the addons after it in the list are not stopped.
        for (Addon addon : addonList) {
            addon.after();
        }
    }

    /**
     * Annotation에 등록된 클래스 목록을 찾기
     * 
     * @param klass test class
     * @return annotated class 후보 찾기
     * @throws InitializationError InitializationError 발생
     */
    static Class[] getTestClasses(Class<?> klass) throws InitializationError {
        // A set removes duplicates when a class is both listed and found in the package; the
        // returned array has no fixed order.
        Set<Class> testClasses = new HashSet<Class>();

        Suite.SuiteClasses suiteClasses = klass.getAnnotation(Suite.SuiteClasses.class);
        if (suiteClasses != null) {
            testClasses.addAll(Arrays.asList(suiteClasses.value()));
        }

        SuitePackage packageAnnotaion = klass.getAnnotation(SuitePackage.class);
        if (packageAnnotaion != null) {
            final boolean recursive = packageAnnotaion.recursive();

            // 클래스 파일과, recursive 인 경우 하위 디렉토리를 받아들이는 FileFilter
            FileFilter filter = new FileFilter() {
                public boolean accept(File pathname) {
                    return (pathname.isDirectory() && recursive) || (pathname.isFile() && pathname.getName().endsWith(".class"));
                }
            };

            testClasses.addAll(getClassInPackage(klass, filter));
        }

        Excludes excludes = klass.getAnnotation(Excludes.class);
        if (excludes != null) {
            for (Class exclude : excludes.value()) {
                if (testClasses.remove(exclude)) {
                    log.debug("class[" + exclude.getName() + " was excluded.");
                }
            }
        }

        return testClasses.toArray(new Class[testClasses.size()]);
    }

    /**
     * suite 해당하는 클래스의 suite와 같은 package안에 설정한 class들을 Suite 클래스에 적용하기 위해 알아내는 메소드
     * 
     * @param klass test 대상 클래스
     * @param filter 대상 파일 filter
     * @return test class List
     * @throws InitializationError error
     */
    static List<Class> getClassInPackage(Class<?> klass, FileFilter filter) throws InitializationError {

        try {
            String packageName = klass.getPackage().getName();
            // The package must resolve to a file URL for a directory, because it is turned into a
            // File to list its contents.
            URL root = klass.getClassLoader().getResource("./" + packageName.replace(".", "/"));
            File rootFile = new File(root.toURI());

            List<Class> classes = search(packageName, rootFile, filter);
            
            if (log.isDebugEnabled()) {
                log.debug("test classes = " + classes);
            }
            
            return classes;
        } catch (URISyntaxException e) {
            throw new InitializationError(e);
        }
    }

    static List<Class> search(String prefix, File root, FileFilter filter) {

        List<Class> classes = new ArrayList<Class>();
        File[] childFiles = root.listFiles(filter);

        for (File file : childFiles) {
            if (file.isDirectory()) {
                // For a subdirectory named util under prefix a.b, the search continues with prefix
                // a.b.util.
                List<Class> children = search(prefix + "." + file.getName(), file, filter);
                classes.addAll(children);
            } else {
                String classFileName = file.getName();
                try {
                    // Removing the six characters of .class turns FooTest.class into
                    // prefix.FooTest; any class that fails to load is silently skipped by the
                    // empty catch.
                    String className = prefix + "." + classFileName.substring(0, classFileName.length() - 6);
                    Class classInPackage = Class.forName(className);
                    if (isTestClass(classInPackage)) {
                        classes.add(classInPackage);
                    }
                } catch (Exception e) {
                }
            }
        }

        return classes;
    }

    /**
     * Test 대상 클래스 선별
     * 
     * @param klass 추출할 대상 클래스
     * @return 추출 결과
     */
    private static boolean isTestClass(Class<?> klass) {

        // RunWith 가 지정된 클래스(suite 자신 등)는 제외
        if (klass.getAnnotation(RunWith.class) != null) {
            // This keeps the suite class and other custom-run classes in the same package from
            // being added as children.
            return false;
        }

        // getMethods sees only public methods, inherited ones included, so a class qualifies
        // through a public annotated method from a superclass.
        for (Method method : klass.getMethods()) {
            if ((method.getAnnotation(Test.class) != null) || (method.getAnnotation(BeforeClass.class) != null) || (method.getAnnotation(Before.class) != null) || (method.getAnnotation(After.class) != null) || (method.getAnnotation(AfterClass.class) != null)) {
                return true;
            }
        }

        return false;
    }
    
    
    @Override
    public void run(RunNotifier notifier) {
        super.run(notifier);

        // Addons are stopped only after every child has run; if super.run throws, this call is
        // skipped.
        doAfter();
    }
}
