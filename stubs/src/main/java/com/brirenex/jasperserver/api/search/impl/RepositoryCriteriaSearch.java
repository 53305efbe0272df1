/*
 * Stand-in for the host server's running of repository search criteria (com.brirenex.jasperserver): where the
 * host runs a SearchCriteria through Hibernate over its repository tables, this evaluates it over the resources
 * the repository service keeps.
 */
package com.brirenex.jasperserver.api.search.impl;

import com.brirenex.jasperserver.api.common.domain.ExecutionContext;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceReference;
import com.brirenex.jasperserver.api.metadata.common.service.RepositoryService;
import com.brirenex.jasperserver.api.metadata.view.domain.FilterCriteria;
import com.brirenex.jasperserver.api.search.SearchCriteria;
import com.brirenex.jasperserver.api.search.SearchCriteriaFactory;
import com.brirenex.jasperserver.api.search.SearchFilter;
import com.brirenex.jasperserver.api.search.SearchSorter;
import com.brirenex.jasperserver.api.search.TransformerFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.IdentifierProjection;
import org.hibernate.criterion.IlikeExpression;
import org.hibernate.criterion.InExpression;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.LikeExpression;
import org.hibernate.criterion.LogicalExpression;
import org.hibernate.criterion.NotExpression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.PropertyProjection;
import org.hibernate.criterion.SimpleExpression;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.dao.InvalidDataAccessResourceUsageException;

/**
 * Properties a criterion may name: the resource's own bean properties, "id" (a number the search gives each
 * URI) and "URI", and through an alias of the association "parent" (the folder) or "report" (the referenced
 * report) their "id" and "URI", and the folder's "name". Any other property, or a criterion of another kind, fails
 * as an unresolvable query does.
 */
public class RepositoryCriteriaSearch {

    /**
     * Hibernate's IdentifierProjection and "id" restrictions read the entity's mapped identifier.
     * This stub instead hands out a number per URI on first request: 1, 2, 3 and so on, in the
     * order URIs are first seen. The map is static, so a URI keeps its number for the whole JVM,
     * across all searches and repositories.
     */
    private static final Map<String, Long> IDS = new ConcurrentHashMap<String, Long>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    /** One page of the resources meeting the filters, in the sorter's order, as lookups. */
    public static List<ResourceLookup> getResources(RepositoryService repository, ExecutionContext context,
                                                    SearchCriteriaFactory factory, List<SearchFilter> filters,
                                                    SearchSorter sorter, TransformerFactory transformerFactory,
                                                    int firstResult, int maxResults) {
        List<Resource> found = find(repository, criteria(context, factory, filters, sorter));
        List<ResourceLookup> page = new ArrayList<ResourceLookup>();
        int end = maxResults > 0 ? Math.min(found.size(), firstResult + maxResults) : found.size();
        for (int i = Math.max(firstResult, 0); i < end; i++) {
            page.add(transformerFactory.transform(found.get(i)));
        }
        return page;
    }

    public static int getResourcesCount(RepositoryService repository, ExecutionContext context,
                                        SearchCriteriaFactory factory, List<SearchFilter> filters, SearchSorter sorter) {
        return find(repository, criteria(context, factory, filters, null)).size();
    }

    /** The rows of the criteria's projections, or the resources themselves when it has none. */
    public static List<Object> list(RepositoryService repository, SearchCriteria criteria) {
        List<Resource> found = find(repository, criteria);
        ProjectionList projections = criteria.getProjections();
        List<Object> rows = new ArrayList<Object>(found.size());
        for (Resource resource : found) {
            if (projections == null) {
                rows.add(resource);
                continue;
            }
            Object[] row = new Object[projections.getLength()];
            for (int i = 0; i < row.length; i++) {
                row[i] = project(criteria, resource, projections.getProjection(i));
            }
            rows.add(row);
        }
        return rows;
    }

    private static SearchCriteria criteria(ExecutionContext context, SearchCriteriaFactory factory,
                                           List<SearchFilter> filters, SearchSorter sorter) {
        SearchCriteria criteria = factory.create(context, filters);
        if (sorter != null) {
            sorter.applyOrder(criteria.getEntityName(), context, criteria);
        }
        return criteria;
    }

    private static List<Resource> find(RepositoryService repository, final SearchCriteria criteria) {
        Class<?> entity;
        try {
            entity = Class.forName(criteria.getEntityName());
        } catch (ClassNotFoundException e) {
            throw new InvalidDataAccessResourceUsageException("unknown entity: " + criteria.getEntityName(), e);
        }
        List<Resource> found = new ArrayList<Resource>();
        for (Object item : repository.loadResourcesList(null, FilterCriteria.createFilter())) {
            Resource resource = repository.getResource(null, ((Resource) item).getURIString());
            if (entity.isInstance(resource) && matchesAll(criteria, resource, criteria.getRestrictions())) {
                found.add(resource);
            }
        }
        if (!criteria.getOrders().isEmpty()) {
            Collections.sort(found, new Comparator<Resource>() {
                public int compare(Resource left, Resource right) {
                    for (Order order : criteria.getOrders()) {
                        String property = (String) field(order, "propertyName");
                        int result = compareValues(value(criteria, left, property), value(criteria, right, property));
                        if (result != 0) {
                            return (Boolean) field(order, "ascending") ? result : -result;
                        }
                    }
                    return 0;
                }
            });
        }
        return found;
    }

    private static boolean matchesAll(SearchCriteria criteria, Resource resource, List<?> restrictions) {
        for (Object criterion : restrictions) {
            if (!matches(criteria, resource, (Criterion) criterion)) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(SearchCriteria criteria, Resource resource, Criterion criterion) {
        if (criterion instanceof Junction) {
            List<?> parts = (List<?>) field(criterion, "criteria");
            if ("and".equals(((String) field(criterion, "op")).trim())) {
                return matchesAll(criteria, resource, parts);
            }
            for (Object part : parts) {
                if (matches(criteria, resource, (Criterion) part)) {
                    return true;
                }
            }
            return false;
        }
        if (criterion instanceof LogicalExpression) {
            boolean left = matches(criteria, resource, (Criterion) field(criterion, "lhs"));
            boolean right = matches(criteria, resource, (Criterion) field(criterion, "rhs"));
            return "and".equals(((String) field(criterion, "op")).trim()) ? left && right : left || right;
        }
        if (criterion instanceof NotExpression) {
            return !matches(criteria, resource, (Criterion) field(criterion, "criterion"));
        }
        if (criterion instanceof InExpression) {
            Object value = value(criteria, resource, (String) field(criterion, "propertyName"));
            for (Object candidate : (Object[]) field(criterion, "values")) {
                if (compareValues(value, candidate) == 0 && value != null) {
                    return true;
                }
            }
            return false;
        }
        if (criterion instanceof LikeExpression || criterion instanceof IlikeExpression) {
            Object value = value(criteria, resource, (String) field(criterion, "propertyName"));
            boolean ignoreCase = criterion instanceof IlikeExpression || (Boolean) field(criterion, "ignoreCase");
            return like(value, field(criterion, "value"), ignoreCase);
        }
        if (criterion instanceof SimpleExpression) {
            Object value = value(criteria, resource, (String) field(criterion, "propertyName"));
            Object other = field(criterion, "value");
            String op = ((String) field(criterion, "op")).trim();
            if ("like".equals(op)) {
                return like(value, other, (Boolean) field(criterion, "ignoreCase"));
            }
            if (value == null || other == null) {
                return false;
            }
            // Hibernate's SimpleExpression with ignoreCase lowers both sides for every operator.
            // Here ignoreCase is read only for the "like" operator above. So "=" or "<" on strings
            // stays case-sensitive even when the criterion asked for ignoreCase.
            int result = compareValues(value, other);
            if ("=".equals(op)) {
                return result == 0;
            } else if ("<>".equals(op)) {
                return result != 0;
            } else if ("<".equals(op)) {
                return result < 0;
            } else if ("<=".equals(op)) {
                return result <= 0;
            } else if (">".equals(op)) {
                return result > 0;
            } else if (">=".equals(op)) {
                return result >= 0;
            }
        }
        throw new InvalidDataAccessResourceUsageException("unsupported criterion: " + criterion);
    }

    private static boolean like(Object value, Object pattern, boolean ignoreCase) {
        if (value == null || pattern == null) {
            return false;
        }
        // A LikeExpression's escape character, which Hibernate renders as an escape clause, is
        // never read here. Every '%' and '_' in the pattern is a wildcard, and the escape
        // character itself is matched as a literal.
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        int flags = Pattern.DOTALL | (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        return Pattern.compile(regex.toString(), flags).matcher(value.toString()).matches();
    }

    private static Object project(SearchCriteria criteria, Resource resource, Projection projection) {
        if (projection instanceof IdentifierProjection) {
            return value(criteria, resource, "id");
        }
        if (projection instanceof PropertyProjection) {
            return value(criteria, resource, ((PropertyProjection) projection).getPropertyName());
        }
        throw new InvalidDataAccessResourceUsageException("unsupported projection: " + projection);
    }

    private static Object value(SearchCriteria criteria, Resource resource, String property) {
        int dot = property.indexOf('.');
        if (dot < 0) {
            if ("id".equals(property)) {
                return idOf(resource.getURIString());
            }
            if ("URI".equals(property)) {
                return resource.getURIString();
            }
            BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(resource);
            if (wrapper.isReadableProperty(property)) {
                return wrapper.getPropertyValue(property);
            }
            throw new InvalidDataAccessResourceUsageException("could not resolve property: " + property);
        }
        String alias = property.substring(0, dot);
        String association = criteria.getAssociationPath(alias);
        String uri;
        if ("parent".equals(association)) {
            uri = resource.getParentFolder();
        } else if ("report".equals(association)) {
            Object report = PropertyAccessorFactory.forBeanPropertyAccess(resource).isReadableProperty("report")
                    ? PropertyAccessorFactory.forBeanPropertyAccess(resource).getPropertyValue("report") : null;
            uri = report instanceof ResourceReference ? ((ResourceReference) report).getTargetURI() : null;
        } else {
            throw new InvalidDataAccessResourceUsageException("could not resolve property: " + property);
        }
        String associated = property.substring(dot + 1);
        if ("URI".equals(associated)) {
            return uri;
        }
        if ("id".equals(associated)) {
            return uri == null ? null : idOf(uri);
        }
        if ("name".equals(associated) && "parent".equals(association)) {
            return uri == null ? null : uri.substring(uri.lastIndexOf('/') + 1);
        }
        throw new InvalidDataAccessResourceUsageException("could not resolve property: " + property);
    }

    private static Long idOf(String uri) {
        Long id = IDS.get(uri);
        if (id == null) {
            IDS.putIfAbsent(uri, NEXT_ID.getAndIncrement());
            id = IDS.get(uri);
        }
        return id;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object left, Object right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Number && right instanceof Number) {
            // A database compares numeric columns exactly, but this stub truncates both numbers to
            // long first. So 2.7 and 2.1 compare as equal, and a restriction such as "> 2" fails
            // for 2.5.
            return Long.compare(((Number) left).longValue(), ((Number) right).longValue());
        }
        if (left instanceof Comparable && left.getClass().isInstance(right)) {
            return ((Comparable) left).compareTo(right);
        }
        return left.toString().compareTo(right.toString());
    }

    private static Object field(Object target, String name) {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new InvalidDataAccessResourceUsageException("unsupported criterion: " + target);
    }
}
