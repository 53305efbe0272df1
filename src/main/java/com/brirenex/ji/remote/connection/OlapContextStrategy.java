/*
 * Serves OLAP connection descriptions (XMLA, Mondrian and secure Mondrian) as contexts and builds
 * their metadata as a list of the cubes the current user can see. Creating, looking up and
 * deleting a context keep no state: the description passed in is returned as the context or
 * ignored. Building metadata opens the OLAP connection for the description's URI and reads its
 * schema. It keeps each cube that passes an access probe and is visible, and returns lookups
 * sorted by label. Any failure is wrapped into an ErrorDescriptorException whose uid is logged
 * before it is rethrown.
 */
package com.brirenex.ji.remote.connection;

import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.common.error.handling.SecureExceptionHandler;
import com.brirenex.jasperserver.api.metadata.olap.service.OlapConnectionService;
import com.brirenex.jasperserver.core.util.type.MultipleTypeProcessor;
import com.brirenex.jasperserver.dto.resources.ClientMondrianConnection;
import com.brirenex.jasperserver.dto.resources.ClientResource;
import com.brirenex.jasperserver.dto.resources.ClientResourceListWrapper;
import com.brirenex.jasperserver.dto.resources.ClientResourceLookup;
import com.brirenex.jasperserver.dto.resources.ClientSecureMondrianConnection;
import com.brirenex.jasperserver.dto.resources.ClientXmlaConnection;
import com.brirenex.jasperserver.remote.connection.ContextManagementStrategy;
import com.brirenex.jasperserver.remote.connection.ContextMetadataBuilder;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.olap4j.OlapConnection;
import org.olap4j.OlapException;
import org.olap4j.metadata.Cube;
import org.olap4j.metadata.Dimension;
import org.olap4j.metadata.Hierarchy;
import org.olap4j.metadata.Level;
import org.olap4j.metadata.Schema;
import org.springframework.stereotype.Service;

@Service
public class OlapContextStrategy<OlapConnectionType extends ClientResource>
        implements ContextManagementStrategy<OlapConnectionType, OlapConnectionType>,
                    ContextMetadataBuilder<OlapConnectionType>,
                    MultipleTypeProcessor {

    private static final Log log = LogFactory.getLog(OlapContextStrategy.class);
    /**
     * Resource type set on every cube lookup that the metadata build returns.
     */
    private static final String OLAP_CUBE_RESOURCE_TYPE = "olapCube";
    /**
     * getProcessableTypes answers only for these two processor interfaces.
     */
    private static final List<Class<?>> IMPLEMENTED_PROCESSOR_CLASSES = Arrays.<Class<?>>asList(
            ContextManagementStrategy.class, ContextMetadataBuilder.class);
    private static final List<Class<?>> SUPPORTED_PROCESSING_CLASSES = Arrays.<Class<?>>asList(
            ClientXmlaConnection.class, ClientMondrianConnection.class, ClientSecureMondrianConnection.class);

    @Resource(name="olapConnectionService") private OlapConnectionService olapConnectionService;
    @Resource private SecureExceptionHandler secureExceptionHandler;

    /**
     * The description itself serves as the context, so nothing is opened or stored here.
     */
    @Override
    public OlapConnectionType createContext(OlapConnectionType contextDescription, Map<String, Object> data) throws IllegalParameterValueException {
        return contextDescription;
    }

    /**
     * Nothing to release, because createContext holds no resources.
     */
    @Override
    public void deleteContext(OlapConnectionType contextDescription, Map<String, Object> data) {
    }

    @Override
    public OlapConnectionType getContextForClient(OlapConnectionType contextDescription, Map<String, Object> data,
                                                  Map<String, String[]> additionalProperties) {
        return contextDescription;
    }

    @Override
    public Object build(
            OlapConnectionType context,
            Map<String, String[]> options, Map<String, Object> contextData) {
        // Every exception from the build, checked or not, leaves as an ErrorDescriptorException
        // built through the secure handler.
        try {
            return buildMetadata(context);
        } catch (Exception e){
            ErrorDescriptorException re = new ErrorDescriptorException(e, secureExceptionHandler);
            // The logged uid is the one in the thrown exception's descriptor, which links this log
            // entry to the error the caller receives.
            log.error("Couldn't build metadata for connection " + context.getLabel() + "(" + context.getUri() + "), uid: (" + re.getErrorDescriptor().getErrorUid() + ")");
            throw re;
        }
    }

    private Object buildMetadata(OlapConnectionType connection) throws Exception {
        String uri = connection.getUri();
        OlapConnection olapConnection = olapConnectionService.getOlapConnection(null, uri);

        Schema schema = null;

        try {
            // A failure reading the schema is logged here and rethrown unchanged, then wrapped by
            // build.
            schema = olapConnection.getOlapSchema();
        } catch (Exception e) {
            log.warn("got OlapException trying to getSchema from OlapConnection", e);
            throw e;
        }

        List<ClientResourceLookup> olapCubes = new ArrayList<ClientResourceLookup>();
        for (Cube cube : schema.getCubes()) {
            // A cube is skipped when it is inaccessible or not visible. An unexpected access
            // error propagates and aborts the whole listing.
            if (!isCubeAccessible(cube) || !cube.isVisible()) {
                continue;
            }

            // The label falls back to the cube name when the caption is null, but the URI always
            // uses the name: connection URI /olap/conn and cube Sales give /olap/conn/Sales.
            ClientResourceLookup cubeResource = new ClientResourceLookup()
                    .setLabel(cube.getCaption() != null ? cube.getCaption() : cube.getName())
                    .setDescription(cube.getDescription())
                    .setResourceType(OLAP_CUBE_RESOURCE_TYPE)
                    .setUri(connection.getUri() + "/" + cube.getName());
            olapCubes.add(cubeResource);
        }

        // Sorts ascending by label in String natural ordering, so the order is case-sensitive and
        // uppercase labels come before lowercase ones.
        Collections.sort(olapCubes, new Comparator<ClientResourceLookup>() {
            @Override
            public int compare(ClientResourceLookup o1, ClientResourceLookup o2) {
                return o1.getLabel().compareTo(o2.getLabel());
            }
        });

        return new ClientResourceListWrapper(olapCubes);
    }

    /**
     * Checks for the given cube if the user is allowed to access it.
     *
     * @param cube the cube for which the accessibility is to be checked.
     * @return <code>true</code> if the cube is accessible
     */
    private boolean isCubeAccessible(Cube cube) throws OlapException {
        // Probes each non-Measures dimension in order; the first one whose every level yields its
        // members makes the cube accessible, and later dimensions are not checked.
        for (Dimension dimension : cube.getDimensions()) {
            if (dimension.getName().equals("Measures")) {
                // skip the Measures dimension
                continue;
            }
            try {
                for (Hierarchy h: dimension.getHierarchies()) {
                    for (Level l: h.getLevels()) {
                        // The result is discarded; the call only tests whether loading the members
                        // throws.
                        l.getMembers();
                    }
                }
                return true;
            } catch (RuntimeException ex) {
                // Only a message containing the illegal-access marker counts as a denied
                // dimension; any other runtime error, and any OlapException, propagates.
                if (ex.getMessage() != null && ex.getMessage().indexOf(AdhocOLAPMetadata.ILLEGAL_ACCESS_MEMBERS_ERROR) >= 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("Can't access Dimension [" + dimension.getName() + "]");
                    }
                    continue;
                } else {
                    throw ex;
                }
            }
        }
        // Reached when the cube has no dimension other than Measures, or every other dimension was
        // denied.
        return false;
    }

    @Override
    public List<Class<?>> getProcessableTypes(Class<?> processorClass) {
        // Returns null, not an empty list, for any other processor class.
        return IMPLEMENTED_PROCESSOR_CLASSES.contains(processorClass) ? SUPPORTED_PROCESSING_CLASSES : null;
    }
}
