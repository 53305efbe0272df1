/*
 * Serves as the shared connection-management and metadata-building strategy for OLAP connection
 * descriptions, with the client resource type as its type parameter. The management methods open
 * nothing: create and secure-get hand back the description they receive. build delegates to
 * buildMetadata, which opens an OlapConnection through olapConnectionService by the description's
 * URI and reads its schema. It keeps each cube that isCubeAccessible and isVisible allow, and
 * returns them as label-sorted lookups in a ClientResourceListWrapper. Any failure is logged with
 * the label and URI and rethrown as RemoteException.
 */
package com.brirenex.ji.remote.connection;

import com.brirenex.jasperserver.api.metadata.olap.service.OlapConnectionService;
import com.brirenex.jasperserver.dto.resources.ClientResource;
import com.brirenex.jasperserver.dto.resources.ClientResourceListWrapper;
import com.brirenex.jasperserver.dto.resources.ClientResourceLookup;
import com.brirenex.jasperserver.remote.connection.ConnectionManagementStrategy;
import com.brirenex.jasperserver.remote.connection.ConnectionMetadataBuilder;
import com.brirenex.jasperserver.remote.exception.IllegalParameterValueException;
import com.brirenex.jasperserver.remote.exception.RemoteException;
import com.brirenex.ji.adhoc.metadata.AdhocOLAPMetadata;

import java.util.ArrayList;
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

public class OlapConnectionStrategy<OlapConnectionType extends ClientResource> implements ConnectionManagementStrategy<OlapConnectionType>, ConnectionMetadataBuilder<OlapConnectionType> {

    private static final Log log = LogFactory.getLog(OlapConnectionStrategy.class);

    /**
     * Injected by bean name; buildMetadata uses it to open the OLAP connection for a description's
     * URI.
     */
    @Resource(name = "olapConnectionService")
    private OlapConnectionService olapConnectionService;

    /**
     * Resource type set on every cube lookup that buildMetadata returns.
     */
    private static final String OLAP_CUBE_RESOURCE_TYPE = "olapCube";

    /**
     * Returns the given description unchanged; no OLAP connection is opened or stored here, and
     * data is not read.
     */
    @Override
    public OlapConnectionType createConnection(OlapConnectionType connectionDescription, Map<String, Object> data)
            throws IllegalParameterValueException {
        return connectionDescription;
    }

    @Override
    public void deleteConnection(OlapConnectionType connectionDescription, Map<String, Object> data) {
    }

    @Override
    public OlapConnectionType modifyConnection(OlapConnectionType newConnectionDescription,
                                               OlapConnectionType oldConnectionDescription,
                                               Map<String, Object> data) throws IllegalParameterValueException {
        return null;
    }

    @Override
    public OlapConnectionType secureGetConnection(OlapConnectionType connectionDescription, Map<String, Object> data) {
        return connectionDescription;
    }

    /**
     * Catches every exception from buildMetadata, including the checked OlapException, logs label
     * and URI, and wraps it in the unchecked RemoteException. Example log text: "Couldn't build
     * metadata for connection Foodmart(/olap/foodmart)", with no space before the parenthesis.
     */
    @Override
    public Object build(final OlapConnectionType connection) {
        try {
            return buildMetadata(connection);
        } catch (Exception e) {
            log.error("Couldn't build metadata for connection " + connection.getLabel() + "(" + connection.getUri() +
                    ")");
            throw new RemoteException(e);
        }
    }

    private Object buildMetadata(final OlapConnectionType connection) throws Exception {
        final String uri = connection.getUri();
        // The connection is looked up by the description's URI; the first argument is passed as
        // null.
        OlapConnection olapConnection = olapConnectionService.getOlapConnection(null, uri);
        Schema schema = null;
        try {
            // A failure here is logged at warn level with its stack trace and rethrown unchanged,
            // and build then wraps it.
            schema = olapConnection.getOlapSchema();
        } catch (Exception e) {
            log.warn("got OlapException trying to getSchema from OlapConnection", e);
            throw e;
        }
        List<ClientResourceLookup> olapCubes = new ArrayList<ClientResourceLookup>();
        for (Cube cube : schema.getCubes()) {
            // A cube is left out when it is inaccessible or not visible.
            // isCubeAccessible is evaluated first for every cube, so members are loaded even for
            // visible cubes.
            if (!isCubeAccessible(cube) || (!cube.isVisible())) continue;

            // The label falls back to the cube name when there is no caption. The URI appends the
            // cube name to the connection URI, e.g. "/olap/foodmart" and "Sales" give
            // "/olap/foodmart/Sales".
            ClientResourceLookup cubeResource = new ClientResourceLookup()
                    .setLabel(cube.getCaption() != null ? cube.getCaption() : cube.getName())
                    .setDescription(cube.getDescription())
                    .setResourceType(OLAP_CUBE_RESOURCE_TYPE)
                    .setUri(connection.getUri() + "/" + cube.getName());
            olapCubes.add(cubeResource);
        }
        // Sorts by label with String.compareTo, which is case-sensitive, so "Zeta" sorts before
        // "alpha".
        Collections.sort(olapCubes, new Comparator<ClientResourceLookup>() {
            public int compare(ClientResourceLookup o1, ClientResourceLookup o2) {
                return o1.getLabel().compareTo(o2.getLabel());
            }
        });

        return new ClientResourceListWrapper(olapCubes);
    }

    /**
     * Returns true as soon as one non-Measures dimension has the members of every level of every
     * hierarchy loaded without error. A RuntimeException whose message contains
     * AdhocOLAPMetadata.ILLEGAL_ACCESS_MEMBERS_ERROR counts as that dimension being denied. A cube
     * whose only dimension is Measures, or whose other dimensions are all denied, gives false.
     */
    private boolean isCubeAccessible(Cube cube) throws OlapException {
        for (Dimension dimension : cube.getDimensions()) {
            // Measures is skipped, so it can never prove access on its own.
            if (dimension.getName().equals("Measures")) continue;
            try {
                for (Hierarchy h : dimension.getHierarchies()) {
                    for (Level l : h.getLevels()) {
                        // The result is discarded; the call is made only for its side effect,
                        // since a denied dimension fails here with a RuntimeException.
                        l.getMembers();
                    }
                }
                // Can access this Cube with this Principal, return.
                return true;
            } catch (RuntimeException ex) {
                // The message may be null, so it is checked before it is searched.
                if (ex.getMessage() != null && ex.getMessage().indexOf(
                        AdhocOLAPMetadata.ILLEGAL_ACCESS_MEMBERS_ERROR) >= 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("Can't access Dimension ["
                                + dimension.getName() + "]");
                    }
                    // Try next Dimension
                    continue;
                }
                // Any other failure is not an access problem, rethrow it
                throw ex;
            }
        }
        // No Dimensions are accessible, return false.
        return false;
    }
}
