/*
 * Stand-in for the host server's repository service (com.brirenex.jasperserver), the bean the parts name
 * concreteRepository / repositoryService: keeps resources and folders in memory, by URI.
 */
package com.brirenex.jasperserver.api.metadata.common.service.impl;

import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.ContentResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResource;
import com.brirenex.jasperserver.api.metadata.common.domain.FileResourceData;
import com.brirenex.jasperserver.api.metadata.common.domain.Folder;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FileResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.client.FolderImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceImpl;
import com.brirenex.jasperserver.api.metadata.common.domain.client.ResourceLookupImpl;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryEventListenerSupport;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.HibernateRepositoryService;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoFileResource;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoFolder;
import com.brirenex.jasperserver.api.metadata.common.service.impl.hibernate.persistent.RepoResource;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterElement;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterElementDisjunction;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterElementOr;
import com.brirenex.jasperserver.api.search.BasicTransformerFactory;
import com.brirenex.jasperserver.api.search.SearchCriteriaFactory;
import com.brirenex.jasperserver.api.search.SearchFilter;
import com.brirenex.jasperserver.api.search.SearchSorter;
import com.brirenex.jasperserver.api.search.TransformerFactory;
import com.brirenex.jasperserver.api.search.impl.RepositoryCriteriaSearch;

import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.hibernate.event.PreDeleteEvent;
import org.hibernate.event.PreDeleteEventListener;
import org.hibernate.event.PreUpdateEvent;
import org.hibernate.event.PreUpdateEventListener;
import org.springframework.beans.BeanInstantiationException;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.ReflectionUtils;

/**
 * Resources and folders are kept by URI in a sorted concurrent map; changes go through one lock. What is
 * saved is copied in, and what is returned is a copy, so a caller's later changes reach the repository only
 * when saved again. Deletes and moves are told to the repository listeners among the context's beans; a move
 * also re-points the references other resources hold to what moved. Changed and deleted files are told, as
 * persistent file resources, to the context's Hibernate pre-update and pre-delete listeners.
 */
public class InMemoryRepositoryService implements RepositoryService, HibernateRepositoryService, ApplicationContextAware {

    private final ConcurrentSkipListMap<String, Resource> entries = new ConcurrentSkipListMap<String, Resource>();
    private final Object lock = new Object();
    private ApplicationContext applicationContext;

    /**
     * Resource interface name to implementation class name, for newResource.
     */
    private Map<String, String> implementationClasses = new HashMap<String, String>();

    public InMemoryRepositoryService() {
        FolderImpl root = new FolderImpl();
        root.setName("");
        root.setLabel("root");
        stamp(root, null);
        entries.put(Folder.SEPARATOR, root);
    }

    public Map<String, String> getImplementationClasses() {
        return implementationClasses;
    }

    public void setImplementationClasses(Map<String, String> implementationClasses) {
        this.implementationClasses = implementationClasses;
    }

    public Resource getResource(ExecutionContext context, String uri) {
        return getResource(context, uri, null);
    }

    public Resource getResource(ExecutionContext context, String uri, Class resourceType) {
        Resource resource = uri == null ? null : entries.get(normalize(uri));
        // Folders come back only to a caller asking for a folder type.
        boolean folderType = resourceType != null && Folder.class.isAssignableFrom(resourceType);
        if (resource == null || (resource instanceof Folder) != folderType || (resourceType != null && !resourceType.isInstance(resource))) {
            return null;
        }
        return copy(resource);
    }

    public Folder getFolder(ExecutionContext context, String uri) {
        Resource resource = uri == null ? null : entries.get(normalize(uri));
        return resource instanceof Folder ? (Folder) copy(resource) : null;
    }

    public boolean folderExists(ExecutionContext context, String uri) {
        return uri != null && entries.get(normalize(uri)) instanceof Folder;
    }

    public List getAllSubfolders(ExecutionContext context, String folderURI) {
        List<Folder> folders = new ArrayList<Folder>();
        for (Resource resource : descendants(normalize(folderURI)).values()) {
            if (resource instanceof Folder) {
                folders.add((Folder) copy(resource));
            }
        }
        return folders;
    }

    public FileResourceData getResourceData(ExecutionContext context, String uri) {
        Resource resource = entries.get(normalize(uri));
        if (resource == null) {
            resource = localResource(normalize(uri));
        }
        // A file resource that refers to another one gives the data of the one it refers to.
        while (resource instanceof FileResource && ((FileResource) resource).isReference()) {
            resource = entries.get(normalize(((FileResource) resource).getReferenceURI()));
        }
        if (!(resource instanceof FileResource)) {
            throw new JSException("jsexception.resource.no.data", new Object[] {uri});
        }
        return new FileResourceData(((FileResource) resource).getData());
    }

    public FileResourceData getContentResourceData(ExecutionContext context, String uri) {
        Resource resource = entries.get(normalize(uri));
        if (!(resource instanceof ContentResource)) {
            throw new JSException("jsexception.resource.no.data", new Object[] {uri});
        }
        return new FileResourceData(((ContentResource) resource).getData());
    }

    public Resource newResource(ExecutionContext context, Class resourceType) {
        String className = implementationClasses.get(resourceType.getName());
        try {
            Class implementation = className != null
                    ? Class.forName(className, true, resourceType.getClassLoader())
                    : resourceType;
            return (Resource) implementation.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new JSException("jsexception.no.implementation.class", new Object[] {resourceType.getName()});
        }
    }

    public void saveResource(ExecutionContext context, Resource resource) {
        boolean update = resource instanceof FileResource && entries.get(normalize(resource.getURIString())) instanceof FileResource;
        store(resource);
        // The update listeners (the session factory's, in the host) hear of a changed file, as it now stands.
        if (update) {
            for (PreUpdateEventListener listener : listeners(PreUpdateEventListener.class)) {
                listener.onPreUpdate(new PreUpdateEvent(toRepoFileResource(normalize(resource.getURIString())), null, null, null, null, null));
            }
        }
    }

    public void saveFolder(ExecutionContext context, Folder folder) {
        store(folder);
    }

    public void deleteResource(ExecutionContext context, String uri) {
        String key = normalize(uri);
        // The delete listeners hear of each file to be deleted before it goes.
        for (String file : fileURIs(key)) {
            for (PreDeleteEventListener listener : listeners(PreDeleteEventListener.class)) {
                listener.onPreDelete(new PreDeleteEvent(toRepoFileResource(file), null, null, null, null));
            }
        }
        Map<String, Resource> deleted = new LinkedHashMap<String, Resource>();
        synchronized (lock) {
            Resource resource = entries.remove(key);
            if (resource != null) {
                deleted.put(key, resource);
                deleted.putAll(descendants(key));
                descendants(key).clear();
            }
        }
        // The listeners hear of each deleted resource, its contents included.
        for (Map.Entry<String, Resource> entry : deleted.entrySet()) {
            for (RepositoryEventListenerSupport listener : listeners(RepositoryEventListenerSupport.class)) {
                listener.onResourceDelete(resourceItf(entry.getValue()), entry.getKey());
            }
        }
    }

    private List<String> fileURIs(String uri) {
        List<String> files = new ArrayList<String>();
        if (entries.get(uri) instanceof FileResource) {
            files.add(uri);
        }
        for (Map.Entry<String, Resource> entry : descendants(uri).entrySet()) {
            if (entry.getValue() instanceof FileResource) {
                files.add(entry.getKey());
            }
        }
        return files;
    }

    /**
     * This stub ignores the version argument: the copy is always made from the resource as it now
     * stands, not from the version asked for.
     */
    public Resource makeResourceCopy(ExecutionContext context, String uri, int version, Class resourceType, String copyURI) {
        synchronized (lock) {
            Resource source = getResource(context, uri, resourceType);
            if (source == null) {
                throw new JSException("jsexception.resource.not.found", new Object[] {uri});
            }
            String target = normalize(copyURI);
            if (entries.containsKey(target)) {
                throw new JSException("jsexception.resource.already.exists", new Object[] {copyURI});
            }
            source.setParentFolder(parentOf(target));
            source.setName(nameOf(target));
            source.setVersion(ResourceImpl.VERSION_NEW);
            source.setCreationDate(null);
            store(source);
            return copy(entries.get(target));
        }
    }

    public boolean resourceExists(ExecutionContext context, String uri) {
        return getResource(context, uri) != null;
    }

    public boolean resourceExists(ExecutionContext context, String uri, Class resourceType) {
        return getResource(context, uri, resourceType) != null;
    }

    public boolean resourceExists(ExecutionContext context, FilterCriteria criteria) {
        return !find(new FilterCriteria[] {criteria}).isEmpty();
    }

    public List loadResourcesList(FilterCriteria criteria) {
        return find(new FilterCriteria[] {criteria});
    }

    public List loadResourcesList(ExecutionContext context, FilterCriteria criteria) {
        return find(new FilterCriteria[] {criteria});
    }

    public List loadResourcesList(ExecutionContext context, FilterCriteria[] criteria) {
        return find(criteria);
    }

    public ResourceLookup[] findResource(ExecutionContext context, FilterCriteria criteria) {
        List<ResourceLookup> lookups = find(new FilterCriteria[] {criteria});
        return lookups.toArray(new ResourceLookup[lookups.size()]);
    }

    /**
     * This stub never runs the query: whatever the flag and query, it gives a new empty list,
     * where the host's service returns the query's results.
     */
    public List getResources(ExecutionContext context, boolean hqlQuery, String query) {
        return new ArrayList();
    }

    public List<ResourceLookup> getResources(ExecutionContext context, SearchCriteriaFactory searchCriteriaFactory, List<SearchFilter> filters,
                                             SearchSorter sorter, TransformerFactory transformerFactory, int firstResult, int maxResults) {
        return RepositoryCriteriaSearch.getResources(this, context, searchCriteriaFactory, filters, sorter, transformerFactory,
                firstResult, maxResults);
    }

    public int getResourcesCount(ExecutionContext context, SearchCriteriaFactory searchCriteriaFactory, List<SearchFilter> filters,
                                 SearchSorter sorter, TransformerFactory transformerFactory) {
        return RepositoryCriteriaSearch.getResourcesCount(this, context, searchCriteriaFactory, filters, sorter);
    }

    public List<ResourceLookup> getDependentResources(ExecutionContext context, String uri, SearchCriteriaFactory searchCriteriaFactory,
                                                      int firstResult, int maxResults) {
        // The resources that refer to the URI (a report on a view, a view on a domain), in URI order.
        String target = normalize(uri);
        List<ResourceLookup> dependents = new ArrayList<ResourceLookup>();
        for (Resource resource : descendants(Folder.SEPARATOR).values()) {
            if (!(resource instanceof Folder) && refersTo(resource, target)) {
                dependents.add(toLookup(resource));
            }
        }
        int from = Math.min(Math.max(firstResult, 0), dependents.size());
        return new ArrayList<ResourceLookup>(dependents.subList(from,
                maxResults > 0 ? Math.min(dependents.size(), from + maxResults) : dependents.size()));
    }

    private boolean refersTo(Resource resource, String uri) {
        for (ResourceReference reference : references(resource)) {
            if (!reference.isLocal() && reference.getReferenceURI() != null && normalize(reference.getReferenceURI()).equals(uri)) {
                return true;
            }
        }
        return false;
    }

    public String getChildrenFolderName(String resourceName) {
        return resourceName + "_files";
    }

    public void moveResource(ExecutionContext context, String resourceURI, String destinationFolderURI) {
        String from = normalize(resourceURI);
        synchronized (lock) {
            Resource moved = entries.get(from);
            if (moved == null) {
                throw new JSException("jsexception.resource.not.found", new Object[] {resourceURI});
            }
            String destination = normalize(destinationFolderURI);
            String to = child(destination, nameOf(from));
            if (entries.containsKey(to) || destination.startsWith(from + Folder.SEPARATOR)) {
                throw new JSException("jsexception.resource.already.exists", new Object[] {to});
            }
            ensureFolder(destination);
            Map<String, Resource> subtree = new LinkedHashMap<String, Resource>(descendants(from));
            descendants(from).clear();
            entries.remove(from);
            moved.setParentFolder(destination);
            entries.put(to, moved);
            for (Map.Entry<String, Resource> entry : subtree.entrySet()) {
                String newURI = to + entry.getKey().substring(from.length());
                entry.getValue().setParentFolder(parentOf(newURI));
                entries.put(newURI, entry.getValue());
            }
            // References to the moved resources follow them, as references to the same resources.
            for (Resource resource : entries.values()) {
                repointReferences(resource, from, to);
            }
        }
        // The listeners hear of the move once it is done.
        List<Object> moveListeners = new ArrayList<Object>(listeners(RepositoryListener.class));
        moveListeners.addAll(listeners(RepositoryExtendListener.class));
        String destination = normalize(destinationFolderURI);
        String to = child(destination, nameOf(from));
        Resource moved = entries.get(to);
        for (Object listener : moveListeners) {
            if (moved instanceof Folder) {
                FolderMoveEvent event = new FolderMoveEvent(from, to);
                if (listener instanceof RepositoryListener) {
                    ((RepositoryListener) listener).folderMoved(event);
                } else {
                    ((RepositoryExtendListener) listener).folderMoved(event);
                }
            } else {
                ResourceMoveEvent event = new ResourceMoveEvent(resourceItf(moved), from, to, parentOf(from), destination);
                if (listener instanceof RepositoryListener) {
                    ((RepositoryListener) listener).resourceMoved(event);
                } else {
                    ((RepositoryExtendListener) listener).resourceMoved(event);
                }
            }
        }
    }

    private void repointReferences(Resource resource, String from, String to) {
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(resource);
        for (PropertyDescriptor descriptor : wrapper.getPropertyDescriptors()) {
            String name = descriptor.getName();
            if (!ResourceReference.class.equals(descriptor.getPropertyType()) || !wrapper.isWritableProperty(name)) {
                continue;
            }
            ResourceReference reference = (ResourceReference) wrapper.getPropertyValue(name);
            if (reference == null || reference.isLocal() || reference.getReferenceURI() == null) {
                continue;
            }
            String uri = normalize(reference.getReferenceURI());
            if (uri.equals(from) || uri.startsWith(from + Folder.SEPARATOR)) {
                wrapper.setPropertyValue(name, new ResourceReference(to + uri.substring(from.length())));
            }
        }
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * The repository listeners are the beans of the context that are of the listener types.
     */
    private <T> Collection<T> listeners(Class<T> type) {
        if (applicationContext == null) {
            return Collections.<T>emptyList();
        }
        return applicationContext.getBeansOfType(type).values();
    }

    private Class resourceItf(Resource resource) {
        try {
            return Class.forName(resource.getResourceType(), false, resource.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            return resource.getClass();
        }
    }

    private void store(Resource resource) {
        if (resource.getName() == null || resource.getName().isEmpty()) {
            throw new JSException("jsexception.resource.no.name");
        }
        synchronized (lock) {
            String uri = normalize(resource.getURIString());
            Resource existing = entries.get(uri);
            if (existing != null && (existing instanceof Folder) != (resource instanceof Folder)) {
                throw new JSException("jsexception.resource.already.exists", new Object[] {uri});
            }
            ensureFolder(parentOf(uri));
            stamp(resource, existing);
            for (ResourceReference reference : localReferences(resource)) {
                reference.getLocalResource().setParentFolder(getChildrenFolderName(uri));
            }
            entries.put(uri, copy(resource));
        }
    }

    /**
     * The references of the resource to resources of its own (kept with it, in its children folder).
     */
    private List<ResourceReference> localReferences(Resource resource) {
        List<ResourceReference> local = new ArrayList<ResourceReference>();
        for (ResourceReference reference : references(resource)) {
            if (reference.isLocal() && reference.getLocalResource() != null) {
                local.add(reference);
            }
        }
        return local;
    }

    /**
     * The resource's references: its reference properties and the references in its collection properties.
     */
    private List<ResourceReference> references(Resource resource) {
        List<ResourceReference> references = new ArrayList<ResourceReference>();
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(resource);
        for (PropertyDescriptor descriptor : wrapper.getPropertyDescriptors()) {
            Class type = descriptor.getPropertyType();
            if (!wrapper.isReadableProperty(descriptor.getName())
                    || !(ResourceReference.class.equals(type) || Collection.class.isAssignableFrom(type))) {
                continue;
            }
            Object value;
            try {
                value = wrapper.getPropertyValue(descriptor.getName());
            } catch (RuntimeException e) {
                continue;
            }
            for (Object item : value instanceof Collection ? (Collection) value : Collections.singletonList(value)) {
                if (item instanceof ResourceReference) {
                    references.add((ResourceReference) item);
                }
            }
        }
        return references;
    }

    /**
     * A resource kept with its owner: by name, in the owner's children folder.
     */
    private Resource localResource(String uri) {
        String folder = parentOf(uri);
        String suffix = getChildrenFolderName("");
        Resource owner = folder.endsWith(suffix) ? entries.get(folder.substring(0, folder.length() - suffix.length())) : null;
        if (owner != null) {
            for (ResourceReference reference : localReferences(owner)) {
                if (nameOf(uri).equals(reference.getLocalResource().getName())) {
                    return reference.getLocalResource();
                }
            }
        }
        return null;
    }

    /**
     * The version counts saves from 0; the caller's object gets the version and dates it was stored with.
     */
    private void stamp(Resource resource, Resource existing) {
        Date now = new Date();
        resource.setVersion(existing == null ? 0 : existing.getVersion() + 1);
        if (resource.getCreationDate() == null) {
            resource.setCreationDate(existing == null ? now : existing.getCreationDate());
        }
        resource.setUpdateDate(now);
    }

    /**
     * Creates the folder and its missing parents.
     */
    private void ensureFolder(String uri) {
        Resource existing = entries.get(uri);
        if (existing instanceof Folder) {
            return;
        }
        if (existing != null) {
            throw new JSException("jsexception.folder.not.folder", new Object[] {uri});
        }
        ensureFolder(parentOf(uri));
        FolderImpl folder = new FolderImpl();
        folder.setName(nameOf(uri));
        folder.setLabel(nameOf(uri));
        folder.setParentFolder(parentOf(uri));
        stamp(folder, null);
        entries.put(uri, folder);
    }

    private Map<String, Resource> descendants(String folderURI) {
        String prefix = Folder.SEPARATOR.equals(folderURI) ? folderURI : folderURI + Folder.SEPARATOR;
        // '0' follows '/' in character order: the range holds exactly the URIs under the prefix.
        return entries.subMap(prefix, false, prefix.substring(0, prefix.length() - 1) + '0', false);
    }

    private List<ResourceLookup> find(FilterCriteria[] criteria) {
        Map<String, ResourceLookup> found = new LinkedHashMap<String, ResourceLookup>();
        // The root folder is in no folder, and is not listed.
        for (Resource resource : descendants(Folder.SEPARATOR).values()) {
            for (FilterCriteria filter : criteria) {
                if (filter != null && matches(resource, filter)) {
                    found.put(resource.getURIString(), toLookup(resource));
                    break;
                }
            }
        }
        return new ArrayList<ResourceLookup>(found.values());
    }

    /**
     * Folders match only criteria for folders; other resources only criteria for other types (or none).
     */
    private boolean matches(Resource resource, FilterCriteria criteria) {
        Class type = criteria.getFilterClass();
        boolean folderCriteria = type != null && Folder.class.isAssignableFrom(type);
        if ((resource instanceof Folder) != folderCriteria || (type != null && !type.isInstance(resource))) {
            return false;
        }
        for (FilterElement element : criteria.getFilterElements()) {
            if (!matches(resource, element)) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(Resource resource, FilterElement element) {
        switch (element.getType()) {
            case PROPERTY_EQUALS:
                return Objects.equals(property(resource, element.getProperty()), element.getValue());
            case PROPERTY_LIKE:
                Object value = property(resource, element.getProperty());
                return value != null && likePattern((String) element.getValue()).matcher(value.toString()).matches();
            case PARENT_FOLDER:
                return Objects.equals(parentOf(normalize(resource.getURIString())), normalize((String) element.getValue()));
            case ANCESTOR_FOLDER:
                String folder = normalize((String) element.getValue());
                return resource.getURIString().startsWith(Folder.SEPARATOR.equals(folder) ? folder : folder + Folder.SEPARATOR);
            case RESOURCE_URI:
                return normalize(resource.getURIString()).equals(normalize((String) element.getValue()));
            case REFERENCE:
                return referenceMatches(property(resource, element.getProperty()), (Object[]) element.getValue());
            case NOT:
                return !matches(resource, (FilterElement) element.getValue());
            case OR:
                FilterElementOr or = (FilterElementOr) element;
                return matches(resource, or.getLeftHandSide()) || matches(resource, or.getRightHandSide());
            case DISJUNCTION:
                for (FilterElement alternative : ((FilterElementDisjunction) element).getFilterElements()) {
                    if (matches(resource, alternative)) {
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * The reference must point at the URI; when the target is known, it must also be of the class.
     */
    private boolean referenceMatches(Object value, Object[] classAndURI) {
        if (!(value instanceof ResourceReference)) {
            return false;
        }
        ResourceReference reference = (ResourceReference) value;
        String uri = normalize((String) classAndURI[1]);
        if (reference.getTargetURI() == null || !normalize(reference.getTargetURI()).equals(uri)) {
            return false;
        }
        Resource target = reference.isLocal() ? reference.getLocalResource() : entries.get(uri);
        return target == null || classAndURI[0] == null || ((Class) classAndURI[0]).isInstance(target);
    }

    private Object property(Resource resource, String name) {
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(resource);
        return wrapper.isReadableProperty(name) ? wrapper.getPropertyValue(name) : null;
    }

    private Pattern likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private ResourceLookup toLookup(Resource resource) {
        if (!(resource instanceof Folder)) {
            // Lookups of the type's own class where the search's transformer knows one (report options).
            return new BasicTransformerFactory().transform(resource);
        }
        ResourceLookupImpl lookup = new ResourceLookupImpl();
        lookup.setName(resource.getName());
        lookup.setLabel(resource.getLabel());
        lookup.setDescription(resource.getDescription());
        lookup.setParentFolder(resource.getParentFolder());
        lookup.setResourceType(resource.getResourceType());
        lookup.setCreationDate(resource.getCreationDate());
        lookup.setUpdateDate(resource.getUpdateDate());
        lookup.setVersion(resource.getVersion());
        return lookup;
    }

    private Resource copy(Resource resource) {
        if (!(resource instanceof Serializable)) {
            return resource;
        }
        try {
            return (Resource) SerializationUtils.clone((Serializable) resource);
        } catch (SerializationException e) {
            // A resource holding what cannot be serialized (a service it refers to) is copied field by field.
            return copyFields(resource);
        }
    }

    /**
     * A new resource of the same class whose fields are copies of the resource's, or the same values where they
     * cannot be copied; a resource that cannot be made anew is kept as given.
     */
    private Resource copyFields(Resource resource) {
        Resource copy;
        try {
            copy = BeanUtils.instantiateClass(resource.getClass());
        } catch (BeanInstantiationException e) {
            return resource;
        }
        ReflectionUtils.doWithFields(resource.getClass(), field -> {
            ReflectionUtils.makeAccessible(field);
            Object value = field.get(resource);
            try {
                field.set(copy, value instanceof Serializable ? SerializationUtils.clone((Serializable) value) : value);
            } catch (SerializationException e) {
                field.set(copy, value);
            }
        }, field -> !Modifier.isStatic(field.getModifiers()));
        return copy;
    }

    private static String normalize(String uri) {
        if (uri == null || uri.isEmpty()) {
            return Folder.SEPARATOR;
        }
        String normalized = uri.startsWith(Folder.SEPARATOR) ? uri : Folder.SEPARATOR + uri;
        while (normalized.length() > 1 && normalized.endsWith(Folder.SEPARATOR)) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    private static String parentOf(String uri) {
        int index = uri.lastIndexOf(Folder.SEPARATOR);
        return index <= 0 ? Folder.SEPARATOR : uri.substring(0, index);
    }

    private static String nameOf(String uri) {
        return uri.substring(uri.lastIndexOf(Folder.SEPARATOR) + 1);
    }

    private static String child(String folderURI, String name) {
        return Folder.SEPARATOR.equals(folderURI) ? folderURI + name : folderURI + Folder.SEPARATOR + name;
    }

    /*
     * The persistent (Repo*) view of the repository: folders, and file resources, as the Hibernate repository
     * gives them. Criteria are matched on the persistent objects' properties ("URI", "parent.URI", "name").
     */

    public List<RepoFolder> findRepoFolders(ExecutionContext context, FilterCriteria criteria) {
        List<RepoFolder> folders = new ArrayList<RepoFolder>();
        for (Map.Entry<String, Resource> entry : descendants(Folder.SEPARATOR).entrySet()) {
            if (entry.getValue() instanceof Folder && matchesRepo(toRepoFolder(entry.getKey()), entry.getKey(), criteria)) {
                folders.add(toRepoFolder(entry.getKey()));
            }
        }
        return folders;
    }

    public List<RepoResource> findRepoResources(ExecutionContext context, FilterCriteria criteria) {
        List<RepoResource> resources = new ArrayList<RepoResource>();
        for (Map.Entry<String, Resource> entry : descendants(Folder.SEPARATOR).entrySet()) {
            if (entry.getValue() instanceof FileResource) {
                RepoFileResource repo = toRepoFileResource(entry.getKey());
                if (matchesRepo(repo, entry.getKey(), criteria)) {
                    resources.add(repo);
                }
            }
        }
        return resources;
    }

    public RepoResource findByURI(Class persistentClass, String uri, boolean required) {
        RepoResource found = null;
        if (uri != null && entries.get(normalize(uri)) instanceof FileResource && persistentClass.isAssignableFrom(RepoFileResource.class)) {
            found = toRepoFileResource(normalize(uri));
        }
        if (found == null && required) {
            throw new JSException("jsexception.resource.not.found", new Object[] {uri});
        }
        return found;
    }

    /**
     * Folders first, then resources; the dates the persistent objects carry are kept.
     */
    public void saveOrUpdateAll(ExecutionContext context, List<RepoResource> resources, List<RepoFolder> folders) {
        synchronized (lock) {
            if (folders != null) {
                for (RepoFolder repoFolder : folders) {
                    FolderImpl folder = new FolderImpl();
                    copyFromRepo(folder, repoFolder.getName(), repoFolder.getLabel(), repoFolder.getDescription(),
                            repoFolder.getCreationDate(), repoFolder.getUpdateDate(), parentOf(normalize(repoFolder.getURI())));
                    storeKeepingDates(folder);
                }
            }
            if (resources != null) {
                for (RepoResource repoResource : resources) {
                    RepoFileResource repoFile = (RepoFileResource) repoResource;
                    String uri = normalize(repoFile.getResourceURI());
                    FileResourceImpl file = new FileResourceImpl();
                    copyFromRepo(file, repoFile.getName(), repoFile.getLabel(), repoFile.getDescription(),
                            repoFile.getCreationDate(), repoFile.getUpdateDate(), parentOf(uri));
                    file.setFileType(repoFile.getFileType());
                    if (repoFile.isFileReference()) {
                        file.setReferenceURI(repoFile.getReference().getResourceURI());
                    } else if (repoFile.getData() != null) {
                        file.setData(repoFile.getData());
                    } else if (entries.get(uri) instanceof FileResource) {
                        file.setData(((FileResource) entries.get(uri)).getData());
                    }
                    storeKeepingDates(file);
                }
            }
        }
    }

    /**
     * Resources first, then folders (with their contents).
     */
    public void deleteAll(ExecutionContext context, List<RepoResource> resources, List<RepoFolder> folders) {
        if (resources != null) {
            for (RepoResource resource : resources) {
                if (resource != null) {
                    deleteResource(context, resource.getResourceURI());
                }
            }
        }
        if (folders != null) {
            for (RepoFolder folder : folders) {
                if (folder != null) {
                    deleteResource(context, folder.getURI());
                }
            }
        }
    }

    private void copyFromRepo(Resource resource, String name, String label, String description, Date created, Date updated, String parent) {
        resource.setName(name);
        resource.setLabel(label);
        resource.setDescription(description);
        resource.setCreationDate(created);
        resource.setUpdateDate(updated);
        resource.setParentFolder(parent);
    }

    private void storeKeepingDates(Resource resource) {
        String uri = normalize(resource.getURIString());
        Resource existing = entries.get(uri);
        ensureFolder(parentOf(uri));
        resource.setVersion(existing == null ? 0 : existing.getVersion() + 1);
        Date now = new Date();
        if (resource.getCreationDate() == null) {
            resource.setCreationDate(existing == null ? now : existing.getCreationDate());
        }
        if (resource.getUpdateDate() == null) {
            resource.setUpdateDate(now);
        }
        entries.put(uri, copy(resource));
    }

    private RepoFolder toRepoFolder(String uri) {
        Resource folder = entries.get(uri);
        if (!(folder instanceof Folder)) {
            return null;
        }
        RepoFolder repo = new RepoFolder();
        repo.setURI(uri);
        repo.setName(folder.getName());
        repo.setLabel(folder.getLabel());
        repo.setDescription(folder.getDescription());
        repo.setCreationDate(folder.getCreationDate());
        repo.setUpdateDate(folder.getUpdateDate());
        repo.setVersion(folder.getVersion());
        repo.setParent(Folder.SEPARATOR.equals(uri) ? null : toRepoFolder(parentOf(uri)));
        return repo;
    }

    private RepoFileResource toRepoFileResource(String uri) {
        FileResource file = (FileResource) entries.get(uri);
        RepoFileResource repo = new RepoFileResource();
        repo.setName(file.getName());
        repo.setLabel(file.getLabel());
        repo.setDescription(file.getDescription());
        repo.setCreationDate(file.getCreationDate());
        repo.setUpdateDate(file.getUpdateDate());
        repo.setVersion(file.getVersion());
        repo.setParent(toRepoFolder(parentOf(uri)));
        repo.setFileType(file.getFileType());
        repo.setData(file.getData());
        if (file.isReference() && entries.get(normalize(file.getReferenceURI())) instanceof FileResource) {
            repo.setReference(toRepoFileResource(normalize(file.getReferenceURI())));
        }
        return repo;
    }

    private boolean matchesRepo(Object repo, String uri, FilterCriteria criteria) {
        for (FilterElement element : criteria.getFilterElements()) {
            if (!matchesRepo(repo, uri, element)) {
                return false;
            }
        }
        return true;
    }

    private boolean matchesRepo(Object repo, String uri, FilterElement element) {
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(repo);
        Object value = element.getProperty() != null && wrapper.isReadableProperty(element.getProperty())
                ? wrapper.getPropertyValue(element.getProperty()) : null;
        switch (element.getType()) {
            case PROPERTY_EQUALS:
                return Objects.equals(value, element.getValue());
            case PROPERTY_LIKE:
                return value != null && likePattern((String) element.getValue()).matcher(value.toString()).matches();
            case PARENT_FOLDER:
                return parentOf(uri).equals(normalize((String) element.getValue()));
            case ANCESTOR_FOLDER:
                String folder = normalize((String) element.getValue());
                return uri.startsWith(Folder.SEPARATOR.equals(folder) ? folder : folder + Folder.SEPARATOR);
            case RESOURCE_URI:
                return uri.equals(normalize((String) element.getValue()));
            case NOT:
                return !matchesRepo(repo, uri, (FilterElement) element.getValue());
            case OR:
                FilterElementOr or = (FilterElementOr) element;
                return matchesRepo(repo, uri, or.getLeftHandSide()) || matchesRepo(repo, uri, or.getRightHandSide());
            case DISJUNCTION:
                for (FilterElement alternative : ((FilterElementDisjunction) element).getFilterElements()) {
                    if (matchesRepo(repo, uri, alternative)) {
                        return true;
                    }
                }
                return false;
            default:
                return false;
        }
    }
}
