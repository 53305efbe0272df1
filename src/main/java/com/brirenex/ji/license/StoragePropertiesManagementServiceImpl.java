/*
 * Keeps string properties in memory and persists them as label/value items of a list-of-values
 * resource at the repository root. reloadProperties creates the resource if it is missing, grants
 * permissions on it once and rebuilds the map. saveProperties replaces every stored item with the
 * current map in one save. Keys and values pass through transform in both directions, so the
 * stored text is the bitwise complement of each character unless encryption is skipped.
 */
package com.brirenex.ji.license;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.properties.PropertiesManagementService;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValues;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValuesItem;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ListOfValuesItemImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.security.JasperServerAclEntry;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.jasperserver.api.metadata.user.service.UserAuthorityService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class StoragePropertiesManagementServiceImpl implements PropertiesManagementService {


    public static final String RESOURCE_NAME = "StoragePropertiesList";
    public static final String RESOURCE_FULL_NAME = "/" + RESOURCE_NAME;

    private static final Log log = LogFactory.getLog(StoragePropertiesManagementServiceImpl.class);

    /**
     * Created only by reloadProperties, so that method must run before the accessors and
     * saveProperties.
     */
    private Map<String, String> properties;
    private RepositoryService repositoryService;
    private ObjectPermissionService objectPermissionService;
    private UserAuthorityService userAuthorityService;
    /**
     * Tracked per instance: permissions are granted on the first reload only.
     */
    private boolean permissionsGranted = false;
    private boolean skipEncryption = false;
    private boolean resourceVisibleAndEditable = false;

    /**
     * A null value removes the key rather than storing null.
     */
    public void setProperty(String key, String val) {
        log.debug("property " + key + " is going to be set");
        if (val != null) {
            properties.put(key, val);
        } else {
            properties.remove(key);
        }
    }

    public String getProperty(String key) {
        return properties.get(key);
    }


    public void saveProperties() {
        log.info("Saving configuration properties to " + RESOURCE_FULL_NAME);
        RepositoryService repository = getRepository();
        ListOfValues props = (ListOfValues) repository.getResource(null, RESOURCE_FULL_NAME);
        if (props == null) {
            props = (ListOfValues) repository.newResource(null, ListOfValues.class);
        }

        //清空
        ListOfValuesItem[] vs = props.getValues();

        // Removes all existing items so that keys deleted from the map also disappear from
        // storage.
        for (int i = 0; i < vs.length; i++) {
            ListOfValuesItem lov = vs[i];
            props.removeValue(lov);
        }

        // Each entry becomes a new item with a transformed label and value; item order follows the
        // HashMap and is unspecified.
        for (Map.Entry st : properties.entrySet()) {
            ListOfValuesItemImpl item = new ListOfValuesItemImpl();
            item.setLabel(transform((String) st.getKey()));
            item.setValue(transform((String) st.getValue()));
            props.addValue(item);
        }
        //一次更新所有记录
        repository.saveResource(null, props);
    }

    public void reloadProperties() {
        log.info("Loading configuration properties from " + RESOURCE_FULL_NAME);
        RepositoryService repository = getRepository();
        ListOfValues props = (ListOfValues) repository.getResource(null, RESOURCE_FULL_NAME);
        if (props == null) {
            log.debug(RESOURCE_FULL_NAME + " not found, creating it");
            props = (ListOfValues) repository.newResource(null, ListOfValues.class);
            props.setName(RESOURCE_NAME);
            props.setLabel(RESOURCE_NAME);
            props.setDescription(RESOURCE_NAME);
            props.setParentFolder(repository.getFolder(null, "/"));
            repository.saveResource(null, props);
        }

        // The mask stays 0 unless resourceVisibleAndEditable is set, in which case read, write and
        // delete are granted.
        if (!permissionsGranted) {
        	int permissionMask = 0;
        	if (isResourceVisibleAndEditable()) {
        		permissionMask = JasperServerAclEntry.READ_WRITE_DELETE;
        	}
            grantPermissions(props.getURI(), permissionMask);
            permissionsGranted = true;
        }

        // Rebuilt from scratch, which discards any unsaved changes made through setProperty.
        properties = new HashMap();
        for (ListOfValuesItem item : props.getValues()) {
            properties.put(transform(item.getLabel()), transform((String) item.getValue()));
        }
    }


    public String remove(String key) {
        return properties.remove(key);
    }

    public Map<String, String> removeByValue(String val) {
        throw new JSException("Method is not implemented.");
    }

    public int size() {
        return properties.size();
    }

    public Set entrySet() {
        return properties.entrySet();
    }

    public RepositoryService getRepository() {
        return repositoryService;
    }

    public void setRepository(RepositoryService repository) {
        this.repositoryService = repository;
    }

    public ObjectPermissionService getObjectPermissionService() {
        return objectPermissionService;
    }

    public void setObjectPermissionService(ObjectPermissionService objectPermissionService) {
        this.objectPermissionService = objectPermissionService;
    }

    public UserAuthorityService getUserAuthorityService() {
        return userAuthorityService;
    }

    public void setUserAuthorityService(UserAuthorityService userAuthorityService) {
        this.userAuthorityService = userAuthorityService;
    }

    public boolean isSkipEncryption() {
        return this.skipEncryption;
    }

    public void setSkipEncryption(boolean skipEncryption) {
        this.skipEncryption = skipEncryption;
    }

    public boolean isResourceVisibleAndEditable() {
        return this.resourceVisibleAndEditable;
    }

    public void setResourceVisibleAndEditable(boolean resourceVisibleAndEditable) {
        this.resourceVisibleAndEditable = resourceVisibleAndEditable;
    }

    /**
     * Looks up the roles of the "organizations" tenant and writes one permission per role, reusing
     * the same permission object with its recipient changed each time.
     */
    private void grantPermissions(String uri, int permissionMask) {
        Set<String> rootTenantId = new HashSet<String>();
        rootTenantId.add("organizations");
        List<Role> organizations = getUserAuthorityService().getTenantRoles(null, rootTenantId, null);

        ObjectPermission perm = getObjectPermissionService().newObjectPermission(null);
        perm.setURI(uri);
        perm.setPermissionMask(permissionMask);

        for (Role role : organizations) {
            perm.setPermissionRecipient(role);
            getObjectPermissionService().putObjectPermission(null, perm);
        }
    }

    /**
     * XOR with -1 flips every bit of each char, and applying it twice restores the input, so the
     * same method encodes on save and decodes on load. Both directions must use the same
     * skipEncryption setting, or stored text is read back complemented.
     */
    private String transform(String data) {
        if (isSkipEncryption()) {
            return data;
        }

        char[] value = data.toCharArray();
        for (int i = 0; i < value.length; i++) {
            value[i] ^= -1;
        }
        return String.valueOf(value);
    }
}
