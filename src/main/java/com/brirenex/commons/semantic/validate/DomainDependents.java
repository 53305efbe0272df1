package com.brirenex.commons.semantic.validate;

import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.user.domain.User;

import java.util.List;
import java.util.Map;

import org.springframework.context.MessageSource;

/**
 * Contract for diffing two versions of a domain schema, then checking or updating the resources
 * that depend on that domain.
 */
public interface DomainDependents {
  /**
   * Message keys are resolved through the MessageSource. The first two serve as the headline of a
   * dependency report.
   */
  public static final String DOMAIN_DEPENDENCY_PREVENTS_ACTION = "DOMAIN_DEPENDENCY_PREVENTS_ACTION";
  public static final String DOMAIN_DEPENDENCY_DISASTER_WARNING = "DOMAIN_DEPENDENCY_DISASTER_WARNING";
  public static final String ITEM_BEING_USED_BY_RESOURCE = "ITEM_BEING_USED_BY_RESOURCE";
  public static final String DOMAIN_DEPENDENCY_NO_ACCES_TO_RESOURCE = "DOMAIN_DEPENDENCY_NO_ACCES_TO_RESOURCE";

  /**
   * Calculates differences between the existing domain schema and the updated domain schema
   * and returns them in a map object
   *
   * @param schema         the new domain Schema
   * @param existingSchema the existing domain Schema
   * @return a map containing deleted, added, updated Adhoc Fields between domain schemas
   */
  public Map<String, List<Field>> domainDiff(Schema schema, Schema existingSchema);

  /**
   * Checks the deleted and updated changes in the supplied domainDiffs map for use in
   * dependent resources.
   *
   * @param domainDiffs       the changes as returned by domainDiff
   * @param domainResourceURI the URI of the domain whose dependent resources are checked
   * @throws DomainValidateException if a changed field is in use by a dependent resource
   */
  public void checkDependencies(Map<String, List<Field>> domainDiffs, String domainResourceURI) throws DomainValidateException;


  /**
   * convenience method applies the supplied changes to the dataviews of the supplied resources.
   *
   * @param resources        the list of resources to supply
   * @param changes          the changes to apply to the dependent AdhocDataView objects
   * @param addToDomainDependents Add any domain fields/measures from the changes map not in the adhoc dataviews
   */
  public void updateDependentResources(List<ResourceLookup> resources, Map<String, List<Field>> changes, boolean addToDomainDependents);
  /**
   * Implementations reach the repository and ad hoc metadata through this engine service.
   */
  public EngineService getEngineService();
  public void setEngineService( EngineService engineService);


  public MessageSource getMessageSource();
  public void setMessageSource( MessageSource messages);

  /**
   * @param uri  the path of the resource
   * @param user the user whose roles are checked
   * @return true if a matching permission with a mask from 1 to 31 is found
   */
  public boolean isACLAccessible(String uri, User user);

  /**
   * Selects whether a dependency problem is reported as preventing the action or only as a
   * warning.
   */
  public void setBlocking(boolean isBlocking);
  public boolean isBlocking();

}
