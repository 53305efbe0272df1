/*
 * Stand-in for the host server's generic type processor registry (bean genericTypeProcessorRegistry): finds, among
 * the context's beans of a processor type, the one whose processed type (its first type argument) fits the type.
 */
package com.brirenex.jasperserver.core.util.type;

import java.util.Collections;
import java.util.List;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.GenericTypeResolver;

public class GenericTypeProcessorRegistryImpl implements GenericTypeProcessorRegistry, ApplicationContextAware {

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public <T> T getTypeProcessor(Class<?> typeClass, Class<T> processorClass) {
        return getTypeProcessor(typeClass, processorClass, true);
    }

    @Override
    public <T> T getTypeProcessor(Class<?> typeClass, Class<T> processorClass, boolean exceptionIfNotConfigured) {
        T found = null;
        Class<?> foundType = null;
        for (T processor : applicationContext.getBeansOfType(processorClass).values()) {
            // A multiple type processor names the types it processes; any other processes its first type argument.
            List<Class<?>> types = processor instanceof MultipleTypeProcessor
                    ? ((MultipleTypeProcessor) processor).getProcessableTypes(processorClass) : null;
            if (types == null) {
                Class<?>[] arguments = GenericTypeResolver.resolveTypeArguments(AopUtils.getTargetClass(processor), processorClass);
                types = arguments == null ? Collections.<Class<?>>emptyList() : Collections.<Class<?>>singletonList(arguments[0]);
            }
            for (Class<?> processed : types) {
                if (processed != null && processed.isAssignableFrom(typeClass)
                        && (foundType == null || foundType.isAssignableFrom(processed))) {
                    found = processor;
                    foundType = processed;
                }
            }
        }
        if (found == null && exceptionIfNotConfigured) {
            throw new IllegalStateException("No " + processorClass.getName() + " for " + typeClass.getName());
        }
        return found;
    }
}
