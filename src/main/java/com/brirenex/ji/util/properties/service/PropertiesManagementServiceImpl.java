/*
 * Keeps global properties in an in-memory MapOfValues backed by a ListOfValues resource at
 * /properties/GlobalPropertiesList in the repository. initialize loads that resource, creating it
 * and its folder if absent, and hands it to the map. The get, set, remove, size and entrySet calls
 * act only on the map. saveProperties writes the map's items back to the stored resource.
 * setRepository must be called before initialize or saveProperties, since both read the repository
 * through getRepository.
 */
package com.brirenex.ji.util.properties.service;

import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValues;
import com.brirenex.jasperserver.api.metadata.common.domain.ListOfValuesItem;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryUnsecure;
import com.brirenex.ji.metadata.api.MapOfValues;
import com.brirenex.ji.metadata.domain.MapOfValuesImpl;
import com.brirenex.ji.util.properties.api.PropertiesManagementService;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service for managing Global Properties
 */
public class PropertiesManagementServiceImpl
        implements PropertiesManagementService {

    private static final Log log =
            LogFactory.getLog(PropertiesManagementServiceImpl.class);

    private final static String CONTENT_FOLDER      = "properties";
    private final static String CONTENT_FOLDER_DESC = "System Properties";
    private final static String RESOURCE_NAME       = "GlobalPropertiesList";

    /**
     * create necessary folders and resources that are necessary for this
     * module to function.
     */
    public void initialize() {

        RepositoryService rep = getRepository();
        // The repository must also implement RepositoryUnsecure, or this cast throws
        // ClassCastException.
        ListOfValues lov = (ListOfValues) ((RepositoryUnsecure )rep).getResourceUnsecure
                (null, "/" + CONTENT_FOLDER + "/" + RESOURCE_NAME);

        if (lov == null) {
            // Create ListOfValues resource
            lov = (ListOfValues) rep.newResource(null, ListOfValues.class);
            lov.setName(RESOURCE_NAME);
            lov.setLabel(RESOURCE_NAME);
            lov.setDescription(RESOURCE_NAME);

            // The folder is created under the root only when missing, so an existing /properties
            // folder is reused.
            Folder folder = rep.getFolder(null, "/" + CONTENT_FOLDER);
            if (folder == null) {
                folder = new FolderImpl();
                folder.setName(CONTENT_FOLDER);
                folder.setLabel(CONTENT_FOLDER_DESC);
                folder.setDescription(CONTENT_FOLDER_DESC);
                folder.setParentFolder(rep.getFolder(null,"/"));
                rep.saveFolder(null, folder);
            }
            lov.setParentFolder(folder);
            rep.saveResource(null, lov);
        }

        // Either way the map is backed by the loaded or freshly saved resource.
        mov.setValues(lov);
    }

    public Object setProperty(String key, Object val) {
        return mov.put(key, val);
    }

    public Object getProperty(String key) {
        return mov.get(key);
    }

    @SuppressWarnings("unchecked")
    public void saveProperties() {
        // Remove all current values from the stored resource and add
        // everything we have.
        RepositoryService rep = getRepository();

        // The stored resource is reloaded here instead of reusing the map's list, so that the
        // persisted object is the one updated.
        ListOfValues lov = (ListOfValues) rep.getResource(null,
                                                          "/" + CONTENT_FOLDER + "/" + RESOURCE_NAME );
        if (lov != null) {
            ListOfValues newLov = mov.getValues();
            ListOfValuesItem[] oldItems = lov.getValues();
            // Every old item is removed before the map's items are added, so the stored list ends
            // up holding exactly the map's entries.
            for (int i = 0; i < oldItems.length; ++i) {
                lov.removeValue(oldItems[i]);
            }
            ListOfValuesItem[] newItems = newLov.getValues();
            for (int j = 0; j < newItems.length; ++j) {
                lov.addValue(newItems[j]);
            }
        }
        else {
            // This branch is reached if the resource vanished after initialize, or initialize was
            // never called.
            log.error("ListOfValues should never be null at this point");
            // The map's own list is saved in its place.
            lov = mov.getValues();
        }
        rep.saveResource(null, lov);
    }

    public int size() {
        return mov.size();
    }

    public Set entrySet() {
        return mov.entrySet();
    }

    public Object remove(String key) {
        return mov.remove(key);
    }

    // map of values (actually wrapped ListOfValues)
    private MapOfValues mov = new MapOfValuesImpl();

    // service objects
    private RepositoryService mRepository;

    public RepositoryService getRepository() {
        return mRepository;
    }

    /**
     * Must be set before initialize or saveProperties is called.
     */
    public void setRepository(RepositoryService repository) {
        mRepository = repository;
    }
}
