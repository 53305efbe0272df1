/*
 * Stand-in for com.brirenex.jasperserver.remote.resources.converters.ResourceReferenceConverter,
 * the host server's core (com.brirenex.jasperserver), which these parts plug into. Only the members that the parts call.
 */
package com.brirenex.jasperserver.remote.resources.converters;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.util.ToClientConversionOptions;
import com.brirenex.jasperserver.dto.resources.ClientFile;
import com.brirenex.jasperserver.dto.resources.ClientReferenceable;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.MandatoryParameterNotFoundException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public interface ResourceReferenceConverter<T extends ClientReferenceable> {

    ResourceReference toServer(T clientObject, ToServerConversionOptions options)
            throws IllegalParameterValueException, MandatoryParameterNotFoundException;

    ResourceReference toServer(T clientObject, ResourceReference resultToUpdate, ToServerConversionOptions options)
            throws IllegalParameterValueException, MandatoryParameterNotFoundException;

    ResourceReference toServer(ExecutionContext context, T clientObject, ToServerConversionOptions options)
            throws IllegalParameterValueException, MandatoryParameterNotFoundException;

    T toClient(ResourceReference serverObject, ToClientConversionOptions options);

    ResourceReferenceConverter<T> addReferenceRestriction(FileTypeRestriction restriction);

    class FileTypeRestriction {
        private final String fieldName;
        private final List<ClientFile.FileType> fileTypes;

        public FileTypeRestriction(ClientFile.FileType fileType) {
            this(null, fileType);
        }

        public FileTypeRestriction(ClientFile.FileType fileType, String fieldName) {
            this.fieldName = fieldName;
            this.fileTypes = Collections.singletonList(fileType);
        }

        public FileTypeRestriction(String fieldName, ClientFile.FileType... fileTypes) {
            this.fieldName = fieldName;
            this.fileTypes = fileTypes == null ? Collections.<ClientFile.FileType>emptyList() : Arrays.asList(fileTypes);
        }

        public String getFieldName() {
            return fieldName;
        }

        public List<ClientFile.FileType> getFileTypes() {
            return fileTypes;
        }
    }
}
