/*
 * Stand-in for the host server's resource converter provider (bean resourceConverterProvider): hands out the
 * registered resource converter beans by the server type of a resource and the client type asked for.
 */
package com.brirenex.jasperserver.remote.resources.converters;

import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConverter;
import com.brirenex.jasperserver.dto.resources.ClientResource;

import java.util.List;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

public class ResourceConverterProviderImpl implements ResourceConverterProvider {

    private List<ResourceConverterImpl<?, ?>> converters;

    public void setConverters(List<ResourceConverterImpl<?, ?>> converters) {
        this.converters = converters;
    }

    /**
     * The converter of the most specific server type the resource has; a virtual converter (another client form of a
     * type) only when its client type is asked for.
     */
    @Override
    public ToClientConverter<? super Resource, ? extends ClientResource, ToClientConversionOptions> getToClientConverter(Resource serverObject) {
        ResourceConverterImpl<?, ?> found = null;
        Class<?> foundType = null;
        for (ResourceConverterImpl<?, ?> converter : converters) {
            Class<?> type = ClassUtils.resolveClassName(converter.getServerResourceType(), null);
            if (type.isInstance(serverObject) && AnnotationUtils.findAnnotation(converter.getClass(), VirtualResourceConverter.class) == null
                    && (foundType == null || foundType.isAssignableFrom(type))) {
                found = converter;
                foundType = type;
            }
        }
        if (found == null) {
            throw new IllegalStateException("No converter for " + serverObject.getClass().getName());
        }
        return cast(found);
    }

    @Override
    public ToClientConverter<? super Resource, ? extends ClientResource, ToClientConversionOptions> getToClientConverter(String serverType, String clientType) {
        for (ResourceConverterImpl<?, ?> converter : converters) {
            if (converter.getServerResourceType().equals(serverType)
                    && (clientType == null || clientType.equals(converter.getClientResourceType()))) {
                return cast(converter);
            }
        }
        throw new IllegalStateException("No converter for " + serverType + " to " + clientType);
    }

    @SuppressWarnings("unchecked")
    private static ToClientConverter<? super Resource, ? extends ClientResource, ToClientConversionOptions> cast(ResourceConverterImpl<?, ?> converter) {
        return (ToClientConverter<? super Resource, ? extends ClientResource, ToClientConversionOptions>) (Object) converter;
    }
}
