package com.brirenex.ji.ja.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirenex.ji.ja.JasperAnalysisException;
import com.brirenex.ji.license.LicenseBean;

import org.aspectj.weaver.loadtime.ClassPreProcessorAgentAdapter;
import org.junit.Test;
import org.springframework.context.MessageSource;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.instrument.classloading.SimpleInstrumentableClassLoader;

/**
 * The OLAP engine's resource messages under the start's load-time weaver: the weaver's transformer (the one the start's
 * applicationContext-weaving.xml registers) weaves META-INF/aop.xml's aspects into the engine's resource definitions as
 * a class loader loads them. Here the program's context runs on a loader that loads org.eigenbase and the aspect
 * itself (the aspectOf() bean "i18nAspect" given the message source), the rest from the program's class path.
 */
public class I18NAspectWeavingTest {

    @Test
    public void aMondrianResourceMessageIsLocalizedThroughTheAspect() throws Exception {
        SimpleInstrumentableClassLoader weaving = new SimpleInstrumentableClassLoader(getClass().getClassLoader()) {
            @Override
            protected boolean isEligibleForOverriding(String className) {
                return className.startsWith("org.eigenbase.") || className.equals(I18NAspect.class.getName());
            }
        };
        weaving.addTransformer(new ClassPreProcessorAgentAdapter());
        try (FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext()) {
            context.setClassLoader(weaving);
            context.setConfigLocation("file:src/main/webapp/WEB-INF/applicationContext.xml");
            context.refresh();
            Object definition = weaving.loadClass("org.eigenbase.resgen.ResourceDefinition")
                    .getConstructor(String.class, String.class, String[].class)
                    .newInstance("MdxCubeNotFound", "MDX cube not found", null);

            Object exception = definition.getClass().getMethod("ex", String.class).invoke(definition, "Sales");

            assertTrue(String.valueOf(exception), exception instanceof JasperAnalysisException);
            assertEquals(context.getBean("messageSource", MessageSource.class)
                            .getMessage("MON_MdxCubeNotFound", new Object[] {"Sales"}, LicenseBean.getLocale()),
                    ((JasperAnalysisException) exception).getMessage());
        }
    }
}
