/*
 * Compares an updated domain schema with the existing one and carries the result to the ad hoc
 * data views that depend on the domain. domainDiff turns both schemas' items and item groups into
 * AdhocFields and sorts them by name into the "deleted", "added" and "updated" lists of one map.
 * checkDependencies and updateNotInUseDependentResources take that map and look for dependent
 * views that use the changed fields, gathering each conflict into one DomainValidateException
 * thrown at the end. updateFieldsAndMeasures edits a view's metadata to match the map and saves
 * it. adhocEngineService and messages are dereferenced without checks, so both must be set first.
 */
package com.brirenex.commons.semantic.validate;

import com.brirenex.commons.adhoc.AdhocEngineService;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.commons.formula.Field;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.Schema;
import com.brirenex.commons.semantic.SchemaLabelResolver;
import com.brirenex.jasperserver.api.common.domain.impl.ExecutionContextImpl;
import com.brirenex.jasperserver.api.engine.common.service.EngineService;
import com.brirenex.jasperserver.api.metadata.common.domain.Resource;
import com.brirenex.jasperserver.api.metadata.common.domain.ResourceLookup;
import com.brirenex.jasperserver.api.metadata.user.domain.ObjectPermission;
import com.brirenex.jasperserver.api.metadata.user.domain.Role;
import com.brirenex.jasperserver.api.metadata.user.domain.User;
import com.brirenex.jasperserver.api.metadata.user.service.ObjectPermissionService;
import com.brirenex.ji.semantic.service.SemanticDataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

public class DomainDependentsImpl implements DomainDependents{

  /**
   * The three keys of every map domainDiff returns; the other methods read the lists with
   * changes.get under exactly these keys.
   */
  public final static Set<String> changeTypes = new HashSet<String>()
  {{
      add("deleted");
      add("added");
      add("updated");
  }};

  protected MessageSource messages;
  /**
   * Set through setEngineService; serves repository lookups, field-use and isolation checks,
   * metadata loading and saving.
   */
  protected AdhocEngineService adhocEngineService;
  /**
   * Chooses the header of checkDependencies: true, the default, uses
   * DOMAIN_DEPENDENCY_PREVENTS_ACTION and false uses DOMAIN_DEPENDENCY_DISASTER_WARNING. The
   * exception is thrown in either case.
   */
  private boolean isBlocking = true;

  protected final Log log = LogFactory.getLog(getClass());
  /**
   * Keys both schemas' fields by name, then walks the new names. A name also in the old map is
   * removed from it and goes to "updated" if hasChanged says so; a name absent from it goes to
   * "added"; whatever is left in the old map goes to "deleted". Example: old {a, b} and new {b,
   * c}, with b's description edited, give added [c], updated [b], deleted [a]. Added and updated
   * hold the new fields, and deleted holds the old ones.
   */
  public Map<String, List<Field>> domainDiff(Schema schema, Schema existingSchema){
    Map<String, List<Field>> changes = new HashMap<String, List<Field>>();
    for (String s : changeTypes) {
      changes.put(s,new ArrayList<Field>());
    }
    // One resolver serves both schemas, so old and new labels are resolved with the same messages
    // and repository.
    SchemaLabelResolver labelResolver = new SchemaLabelResolver (messages,adhocEngineService.getRepositoryService());
    schema.getPresentationObjectsHolder().getItemGroups();
    Map<String, Field> newFieldsMap = new HashMap<String, Field>();
    List<PresentationObject> newItems = schema.getPresentationObjectsHolder().getItems();
    List<AdhocField> newAdhocFields = new ArrayList<AdhocField>();
    if(newItems != null && !newItems.isEmpty()){
      newAdhocFields = SemanticDataService.convertPosToAdhocFields(newItems, schema, labelResolver, "");
      for (AdhocField af : newAdhocFields) {
        newFieldsMap.put(af.getName(),af);
      }
    }
    List<PresentationObject> newItemGroups = schema.getPresentationObjectsHolder().getItemGroups();
    List<AdhocField> newAdhocGroups = new ArrayList<AdhocField>();
    if(newItemGroups != null && !newItemGroups.isEmpty()){
      // Groups share the name map with items, so a group with the same name as an item replaces it
      // and the pair counts as one field.
      newAdhocGroups = SemanticDataService.convertPosToAdhocFields(newItemGroups, schema, labelResolver, "");
      for (AdhocField af : newAdhocGroups) {
        newFieldsMap.put(af.getName(),af);
      }
    }

    Map<String, Field> oldFieldsMap = new HashMap<String, Field>();
    List<PresentationObject> oldItems = existingSchema.getPresentationObjectsHolder().getItems();
    List<AdhocField> oldAdhocFields = new ArrayList<AdhocField>();
    if(oldItems != null && !oldItems.isEmpty()){
      oldAdhocFields = SemanticDataService.convertPosToAdhocFields(oldItems, existingSchema, labelResolver, "");
      for (AdhocField af : oldAdhocFields) {
        oldFieldsMap.put(af.getName(),af);
      }
    }
    List<PresentationObject> oldItemGroups = existingSchema.getPresentationObjectsHolder().getItemGroups();
    List<AdhocField> oldAdhocGroups = new ArrayList<AdhocField>();
    if(oldItemGroups != null && !oldItemGroups.isEmpty()){
      oldAdhocGroups = SemanticDataService.convertPosToAdhocFields(oldItemGroups, existingSchema, labelResolver, "");
      for (AdhocField af : oldAdhocGroups) {
        oldFieldsMap.put(af.getName(),af);
      }
    }


    for(String id : newFieldsMap.keySet()) {
      Field newAdhocField = newFieldsMap.get(id);
      Field oldAdhocField = oldFieldsMap.get(id);
      if(oldAdhocField != null) {
        // Removing the match leaves only the old names that are missing from the new schema, and
        // these become the deleted list.
        AdhocField foundAdhocField = (AdhocField) oldFieldsMap.remove(id);
        if (foundAdhocField != null) {
          if (hasChanged((AdhocField) newAdhocField, foundAdhocField)) {
            changes.get("updated").add(newAdhocField);
          }
        }
      } else {
        changes.get("added").add(newAdhocField);
      }
    }
    changes.get("deleted").addAll(oldFieldsMap.values());
    return changes;
  }

  /**
   * Compares name, description, display, expression, kind and type, and returns true at the first
   * difference. A property that is null in the new field is skipped, so a new description of null
   * against an old one of "Total" is not reported. Mask, alias and aggregate settings are not
   * compared at all.
   */
  private boolean hasChanged(AdhocField newAdhocField, AdhocField foundAdhocField) {
    if(newAdhocField.getName()!=null && !newAdhocField.getName().equals(foundAdhocField.getName())){
      return true;
    }
    if(newAdhocField.getDescription()!=null && !newAdhocField.getDescription().equals(foundAdhocField.getDescription())){
      return true;
    }
    if(newAdhocField.getDisplay()!=null && !newAdhocField.getDisplay().equals(foundAdhocField.getDisplay())){
      return true;
    }
    if(newAdhocField.getExpression() != null && !newAdhocField.getExpression().equals(foundAdhocField.getExpression())) {
      return true;
    }
    if(newAdhocField.getKind()!=null && !newAdhocField.getKind().equals(foundAdhocField.getKind())){
      return true;
    }
    if(newAdhocField.getType() != null && !newAdhocField.getType().equals(foundAdhocField.getType())) {
      return true;
    }
    return false;
  }

  /**
   * Loads the resources that depend on domainUri. For each one it checks the deleted and updated
   * fields, but not the added ones, with isInUse, and adds one child exception for each field in
   * use. A failure while loading a resource or checking a field is logged and skipped. The method
   * throws only if at least one conflict was found.
   */
  public void checkDependencies(Map<String, List<Field>> changes, String domainUri) throws DomainValidateException {
    Locale locale = LocaleContextHolder.getLocale();
    // The children are added later to this exception's own list through getExceptionSeries.
    DomainValidateException ex =  new DomainValidateException(messages.getMessage(isBlocking()?DOMAIN_DEPENDENCY_PREVENTS_ACTION:DOMAIN_DEPENDENCY_DISASTER_WARNING,null,locale),new ArrayList<DomainValidateException>());
    com.brirenex.jasperserver.api.metadata.common.domain.Resource adhocDataView = null;
    List<ResourceLookup> resources = adhocEngineService.getRepositoryService().getDependentResources(ExecutionContextImpl.getRuntimeExecutionContext(), domainUri, null, 0, 10000);
    for (ResourceLookup resource : resources) {
      try {
          adhocDataView = adhocEngineService.getRepositoryService().getResource(ExecutionContextImpl.getRuntimeExecutionContext(), resource.getURIString());
          try {
            for (Field deleted : changes.get("deleted")) {
              try {
                // The cast holds for fields built by domainDiff, which creates AdhocFields; any
                // other Field type throws here and is logged like a failed check.
                boolean inUse = this.isInUse(adhocDataView, (com.brirenex.commons.adhoc.AdhocField) deleted);
                if (inUse) {
                  String deletedString = deleted.getName();
                  // The message arguments are the field name and the resource's full path; for
                  // example, field "amount" in view "sales" under "/reports" gives "amount" and
                  // "/reports/sales".
                  ex.getExceptionSeries().add( new DomainValidateException (messages.getMessage(ITEM_BEING_USED_BY_RESOURCE,new Object [] {deletedString,resource.getParentPath()+"/"+resource.getName()}, locale)));
                }
              } catch (Exception e) {
                log.error("DomainValidatorImpl validate  adhocDataView detect use for check delete error e= ", e);
              }
            }
            for (Field updated : changes.get("updated")) {
              try {
                boolean inUse = this.isInUse(adhocDataView, (com.brirenex.commons.adhoc.AdhocField) updated);
                if (inUse) {
                  ex.getExceptionSeries().add( new DomainValidateException (messages.getMessage(ITEM_BEING_USED_BY_RESOURCE,new Object [] {updated.getName(),resource.getParentPath()+"/"+resource.getName()}, locale)));
                }
              } catch (Exception e) {
                log.error("DomainValidatorImpl validate  adhocDataView detect use for check delete error e= ", e);
              }
            }
          } catch (Exception e) {
            log.error("DomainValidatorImpl validate  error adding error e=", e);
          }
        } catch (Exception e) {
          log.error("Error updating Domain Depenency AdhocReportUnit", e);
        }
    }
    if(! ex.getExceptionSeries().isEmpty()){
      throw ex;
    }
  }

  /**
   * Gets the set of field names the view uses from the engine service and matches the field by
   * name only.
   */
  public boolean isInUse(Resource adhocDataView, AdhocField adhocField) {
    Set<String> fieldNamesUsed = adhocEngineService.getFieldNamesUsed(adhocDataView);
    String name = adhocField.getName();
    if (fieldNamesUsed.contains(name)) {
      return true;
    }
    return false;
  }

  /**
   * The engine service decides isolation. updateNotInUseDependentResources reports true as a
   * conflict for an added field, and updateFieldsAndMeasures does not add such a field.
   */
  public boolean isIsolated(Resource adhocDataView, Field field) {
      return adhocEngineService.isIsolated(adhocDataView,field);
  }

  /**
   * convenience method applies the supplied changes to the dataviews of the supplied resources.
   *
   * @param resources        the list of resources to supply
   * @param changes          the changes to apply to the dependent AdhocDataView objects
   * @param addToDomainDependents Add any domain fields/measures from the changes map not in the adhoc dataviews
   */
  public void updateDependentResources(List<ResourceLookup> resources, Map<String, List<Field>> changes, boolean addToDomainDependents) {
    // Returns without doing anything when resources is null or empty or changes is null. Otherwise
    // it updates each resource with no in-use check, and a resource that fails is logged without
    // stopping the rest.
    if(resources == null || resources.isEmpty() || changes == null){
      return;
    }
    for (ResourceLookup resource : resources) {
      try {

        com.brirenex.jasperserver.api.metadata.common.domain.Resource adhocDataView = adhocEngineService.getRepositoryService().getResource(ExecutionContextImpl.getRuntimeExecutionContext(), resource.getURIString());
        try {
          this.updateFieldsAndMeasures(adhocDataView, changes, addToDomainDependents);
        } catch (Exception e) {
          log.error("DomainDependentsImpl validate error in updateFieldsAndMeasures ",e);
        }
      } catch (Exception e) {
        log.error("Error updating Domain Depenents updateFieldsAndMeasures ", e);
      }
    }
  }

  /**
   * For each resource, runs the in-use check for deleted and updated fields and the isolation
   * check for added fields, then applies the changes to that view only if no check found a
   * conflict. The conflicts of all views are thrown together after every resource is examined.
   */
  public void updateNotInUseDependentResources(List<ResourceLookup> resources, Map<String, List<Field>> changes, boolean addToDomainDependents) throws DomainValidateException {
    if(resources == null || resources.isEmpty() || changes == null){
      return;
    }
    Locale locale = LocaleContextHolder.getLocale();
    // Always uses the warning header, whatever isBlocking holds.
    DomainValidateException ex =  new DomainValidateException(messages.getMessage(DOMAIN_DEPENDENCY_DISASTER_WARNING,null,locale),new ArrayList<DomainValidateException>());
    for (ResourceLookup resource : resources) {
      try {
        com.brirenex.jasperserver.api.metadata.common.domain.Resource adhocDataView = adhocEngineService.getRepositoryService().getResource(ExecutionContextImpl.getRuntimeExecutionContext(), resource.getURIString());
        // Records the series size before this view's checks, so only conflicts found for this view
        // block its update. Example: 2 conflicts from earlier views and still 2 after these checks
        // means this view is updated; 3 means it is left unchanged.
        int conflicts = ex.getExceptionSeries().size();
        try {
          for (Field deleted : changes.get("deleted")) {
            try {
              boolean inUse = this.isInUse(adhocDataView, (com.brirenex.commons.adhoc.AdhocField) deleted);
              if (inUse) {
                String deletedString = deleted.getName();
                ex.getExceptionSeries().add( new DomainValidateException (messages.getMessage(ITEM_BEING_USED_BY_RESOURCE,new Object [] {deletedString,resource.getParentPath()+"/"+resource.getName()}, locale)));
              }
            } catch (Exception e) {
              log.error("DomainValidatorImpl validate  adhocDataView detect use for check delete error e= ", e);
            }
          }
          // Added fields are checked with isIsolated instead of isInUse, but they are reported
          // with the same in-use message.
          for (Field updated : changes.get("added")) {
            try {
              boolean inIsolated = this.isIsolated(adhocDataView, updated);
              if (inIsolated) {
                ex.getExceptionSeries().add( new DomainValidateException (messages.getMessage(ITEM_BEING_USED_BY_RESOURCE,new Object [] {updated.getName(),resource.getParentPath()+"/"+resource.getName()}, locale)));
              }
            } catch (Exception e) {
              log.error("DomainValidatorImpl validate  adhocDataView is isolated from data island check for add error e= ", e);
            }
          }
          for (Field updated : changes.get("updated")) {
            try {
              boolean inUse = this.isInUse(adhocDataView, (com.brirenex.commons.adhoc.AdhocField) updated);
              if (inUse) {
                ex.getExceptionSeries().add( new DomainValidateException (messages.getMessage(ITEM_BEING_USED_BY_RESOURCE,new Object [] {updated.getName(),resource.getParentPath()+"/"+resource.getName()}, locale)));
              }
            } catch (Exception e) {
              log.error("DomainValidatorImpl validate  adhocDataView detect use for check delete error e= ", e);
            }
          }
          try {
            if (ex.getExceptionSeries().size() == conflicts)
              this.updateFieldsAndMeasures(adhocDataView, changes, addToDomainDependents);
          } catch (Exception e) {
            log.error("DomainDependentsImpl validate error in updateFieldsAndMeasures ",e);
          }
        } catch (Exception e) {
          log.error("DomainValidatorImpl validate  error adding error e=", e);
        }
      } catch (Exception e) {
        log.error("Error updating Domain Depenents updateFieldsAndMeasures ", e);
      }
    }
    // Thrown only after every resource has been processed, so views without conflicts are already
    // updated and saved when the caller sees this exception.
    if(! ex.getExceptionSeries().isEmpty()){
      throw ex;
    }
  }

  /**
   * Loads the view's metadata and matches fields by name. It first adds the "added" fields, but
   * only when addToDomainDependents is set, the metadata lacks the name and the field is not
   * isolated. It then deletes and then updates. An updated field gets display, description, type,
   * expression, the aggregate settings, mask, alias, group, sort status, visibility and kind from
   * the new field. A view with no metadata is neither changed nor saved, and any other failure is
   * logged instead of thrown.
   */
  public void updateFieldsAndMeasures(com.brirenex.jasperserver.api.metadata.common.domain.Resource adhocDataView, Map<String, List<Field>> changes, boolean addToDomainDependents) {
    try {
      AdhocMetadata am = adhocEngineService.getAdhocMetadata(adhocDataView);

      if (am != null) {
        try {
          if(addToDomainDependents) {
              for (Field field : changes.get("added")) {
                AdhocField af = (AdhocField) am.findField(field.getName());
                if ((af == null) && (field != null)) {
                  if(!adhocEngineService.isIsolated(adhocDataView, field)) {
                      am.addField((AdhocField) field);
                  }
                }
              }
          }

          // A deleted name that the metadata does not contain is skipped.
          for (Field field : changes.get("deleted")) {
            AdhocField adhocField = (AdhocField) am.findField(field.getName());
              if(adhocField != null && (field != null)) {
                  am.deleteField(field.getName());
              }
          }

          for (Field field : changes.get("updated")) {
            AdhocField adhocField = (AdhocField) am.findField(field.getName());
            if(adhocField != null && (field != null)) {
              adhocField.setDisplay(((AdhocField)field).getDisplay());
              adhocField.setDescription(((AdhocField)field).getDescription());                      
                adhocField.setType(((AdhocField) field).getType());
                adhocField.setExpression(((AdhocField) field).getExpression());
                adhocField.setAggregateFunction(((AdhocField) field).getAggregateFunction());
                adhocField.setAggregate(((AdhocField) field).isAggregate());
                adhocField.setMask(((AdhocField) field).getMask());
                adhocField.setAggregateArg(((AdhocField) field).getAggregateArg());
                adhocField.setAggregateMask(((AdhocField) field).getAggregateMask());
                adhocField.setAggregateType(((AdhocField) field).getAggregateType());
                adhocField.setAggregateExpression(((AdhocField) field).getAggregateExpression());
                adhocField.setAlias(((AdhocField) field).getAlias());
                adhocField.setGroup(((AdhocField) field).getGroup());
                adhocField.setSortStatus(((AdhocField) field).getSortStatus());
                adhocField.setVisible(((AdhocField) field).isVisible());
                adhocField.setKind(((AdhocField) field).getKind());
            }
          }
        } catch (Exception e) {
          log.error("DomainDependentsImpl ", e);
        }
        // Sits outside the inner try, so the view is still saved when a change throws part way,
        // and it keeps the changes applied before that point.
        adhocEngineService.saveDataView(ExecutionContextImpl.getRuntimeExecutionContext(), adhocDataView);
      }
    } catch (Exception e) {
      log.error("DomainDependentsImpl updateFieldsAndMeasures ", e);
    }
  }

  /**
   * Returns true when one of the user's roles holds a permission on the resource at path whose
   * mask is from 1 to 31. Any exception or error gives false.
   */
  public boolean isACLAccessible(String path, User user) {
      try {
            com.brirenex.jasperserver.api.metadata.common.domain.Resource adhocDataView = adhocEngineService.getRepositoryService().getResource(ExecutionContextImpl.getRuntimeExecutionContext(),path);
            ObjectPermissionService objectPermissionService = adhocEngineService.getObjectPermissionService();
            List<ObjectPermission> perms = objectPermissionService.getObjectPermissionsForObject(ExecutionContextImpl.getRuntimeExecutionContext(), adhocDataView);

            boolean premissionFound =false;
            boolean haveFoundTrue = false;

            // Check the user roles.
            Set<Role> roles = user.getRoles();
            // Permissions set directly on the object decide alone. The first one held by a user's
            // role with a mask in range grants access; if none does, the answer is false and
            // effective and inherited permissions are not consulted.
            if(perms != null && !perms.isEmpty()){
            	for(ObjectPermission objectPermission : perms){
            		Object role = objectPermission.getPermissionRecipient();
            		boolean hasRole = roles.contains(role);
            		if(hasRole){
            			int permissionMask = objectPermission.getPermissionMask();
            	        // A mask of 0, or of 32 or more, does not count as access.
            	        if ((permissionMask >= 1) && (permissionMask < 32))
            	            return true;
            		}
            	}
            	return false;
            } else {
                // With no direct permissions, the effective permissions and then the permissions
                // for this object and user are scanned. Any recipient found in the user's roles
                // sets premissionFound, and such a recipient with a mask in range also sets
                // haveFoundTrue.
                perms = objectPermissionService.getEffectivePermissionsForObject(ExecutionContextImpl.getRuntimeExecutionContext(), adhocDataView);
                for(ObjectPermission objectPermission : perms){
                    Object role = objectPermission.getPermissionRecipient();
                    boolean hasRole = roles.contains(role);
                    if(hasRole){
                        int permissionMask = objectPermission.getPermissionMask();
                        premissionFound = true;
                        if ((permissionMask >= 1) && (permissionMask < 32)){
                            haveFoundTrue = true;
                        }
                    }
                }

                perms = objectPermissionService.getObjectPermissionsForObjectAndRecipient(ExecutionContextImpl.getRuntimeExecutionContext(), adhocDataView, user);
                for(ObjectPermission objectPermission : perms){
                    Object role = objectPermission.getPermissionRecipient();
                    boolean hasRole = roles.contains(role);
                    if(hasRole){
                        int permissionMask = objectPermission.getPermissionMask();
                        premissionFound = true;
                        if ((permissionMask >= 1) && (permissionMask < 32)){
                            haveFoundTrue = true;
                        }
                    }
                }
                // The inherited mask decides only when no role matched in either list, using the
                // same 1 to 31 range. A role that matched with an out-of-range mask leaves the
                // answer false without this fallback.
                if (!premissionFound) {
                    int permissionMask = objectPermissionService.getInheritedObjectPermissionMask(ExecutionContextImpl.getRuntimeExecutionContext(), adhocDataView, user);
                    if ((permissionMask >= 1) && (permissionMask < 32)){
                        haveFoundTrue = true;
                    } else {
                        haveFoundTrue = false;
                    }
                }
            }
            return haveFoundTrue;
      } catch (Exception e) {
    	  return false;
      } catch (Error e) {
    	  return false;
      }
    }


  /**
   * setEngineService casts the other way, so it takes only an AdhocEngineService, or null, and
   * throws ClassCastException for any other EngineService.
   */
  public EngineService getEngineService() {
    return (EngineService) adhocEngineService;
  }

  public void setEngineService(EngineService adhocEngineService) {
    this.adhocEngineService = (AdhocEngineService) adhocEngineService;
  }

  public MessageSource getMessageSource() {
    return messages;
  }

  public void setMessageSource(MessageSource messages) {
    this.messages = messages;
  }

    @Override
    public void setBlocking(boolean isBlocking) {
        this.isBlocking = isBlocking;
    }

    @Override
    public boolean isBlocking() {
        return isBlocking;
    }

}
