/*
 * Stand-in for com.brirenex.jasperserver.api.common.util.spring.GenericBeanUpdater,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 * Changes one property of another bean's definition before that bean is made, as its definition says:
 * "append" adds the value at the end, "insert" puts it before or after a marker text.
 */
package com.brirenex.jasperserver.api.common.util.spring;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.core.Ordered;

public class GenericBeanUpdater implements BeanFactoryPostProcessor, Ordered {

    private static final Log log = LogFactory.getLog(GenericBeanUpdater.class);

    private GenericBeanUpdaterDefinition definition;
    private Object value;
    private String valueType;
    private String before;
    private String after;

    public GenericBeanUpdaterDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(GenericBeanUpdaterDefinition definition) {
        this.definition = definition;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getBefore() {
        return before;
    }

    public void setBefore(String before) {
        this.before = before;
    }

    public String getAfter() {
        return after;
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public int getOrder() {
        return definition.getOrder();
    }

    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        String beanName = canonicalName(beanFactory, definition.getBeanName());
        if (!beanFactory.containsBeanDefinition(beanName)) {
            log.info("No bean " + beanName + ": its " + definition.getPropertyName() + " is left as it is");
            return;
        }
        MutablePropertyValues properties = beanFactory.getBeanDefinition(beanName).getPropertyValues();
        PropertyValue current = properties.getPropertyValue(definition.getPropertyName());
        Object currentValue = current == null ? null : current.getValue();

        Object newValue;
        if ("stringList".equals(valueType)) {
            newValue = appendList(currentValue);
        } else {
            newValue = updateString(currentValue == null ? "" : stringOf(currentValue));
        }
        properties.add(definition.getPropertyName(), newValue);
    }

    private static String canonicalName(ConfigurableListableBeanFactory beanFactory, String name) {
        for (String candidate : beanFactory.getBeanDefinitionNames()) {
            if (candidate.equals(name)) {
                return candidate;
            }
            for (String alias : beanFactory.getAliases(candidate)) {
                if (alias.equals(name)) {
                    return candidate;
                }
            }
        }
        return name;
    }

    private static String stringOf(Object propertyValue) {
        return propertyValue instanceof TypedStringValue
                ? ((TypedStringValue) propertyValue).getValue() : propertyValue.toString();
    }

    /**
     * "append" adds the value at the end; "insert" puts it before each occurrence of the before marker, or after
     * each occurrence of the after marker. A marker that does not occur leaves the text as it is.
     */
    private String updateString(String text) {
        String added = (String) value;
        if ("append".equals(definition.getOperation())) {
            return text + added;
        }
        String marker = before != null ? before : after;
        StringBuilder result = new StringBuilder();
        int from = 0;
        int at;
        while ((at = text.indexOf(marker, from)) >= 0) {
            int insertAt = before != null ? at : at + marker.length();
            result.append(text, from, insertAt).append(added);
            from = insertAt;
            if (before != null) {
                result.append(marker);
                from += marker.length();
            }
        }
        if (from == 0) {
            log.warn("No \"" + marker + "\" in " + definition.getBeanName() + "." + definition.getPropertyName());
        }
        return result.append(text.substring(from)).toString();
    }

    private List<Object> appendList(Object currentValue) {
        ManagedList<Object> list = new ManagedList<Object>();
        if (currentValue instanceof Collection) {
            list.addAll((Collection<?>) currentValue);
        } else if (currentValue instanceof Object[]) {
            for (Object item : (Object[]) currentValue) {
                list.add(item);
            }
        } else if (currentValue != null) {
            list.add(currentValue);
        }
        list.addAll((Collection<?>) value);
        return list;
    }
}
