package com.brirenex.commons.semantic.datasource.impl;

import com.brirenex.commons.groovy.ScriptRunner;
import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemAccessGrant;
import com.brirenex.commons.semantic.ItemAccessGrantList;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.ItemGroupAccessGrant;
import com.brirenex.commons.semantic.ItemGroupAccessGrantList;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.ResourceAccessGrant;
import com.brirenex.commons.semantic.ResourceAccessGrantList;
import com.brirenex.commons.semantic.SecurityDefinition;
import com.brirenex.commons.semantic.datasource.SemanticLayerSecurityResolver;
import com.brirenex.commons.semantic.impl.ItemGroupAccessGrantListImpl;
import com.brirenex.commons.semantic.impl.ItemGroupImpl;
import com.brirenex.commons.semantic.impl.ResourceAccessGrantListImpl;
import com.brirenex.jasperserver.api.JSException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Filters items and item groups against the item group grant lists that apply to the current
 * principal. Those lists, and the resource lists, are built once per instance and then cached.
 */
public class SemanticLayerSecurityResolverImpl implements
		SemanticLayerSecurityResolver {

	private static final Log log = LogFactory.getLog(SemanticLayerSecurityResolverImpl.class);
	private static final Log logSecurityCheck = LogFactory.getLog(SemanticLayerSecurityResolverImpl.class.getName() + ".securiytyCheck");
	
	private SecurityDefinition securityDefinition= null;

	/**
	 * Both caches start null and are filled on first access by their getters.
	 */
	private Map relevantItemGroupAccessGrantLists= null;
	private Map relevantResourceAccessGrantLists= null;
	private ScriptRunner scriptRunner;
	
	public SemanticLayerSecurityResolverImpl(
			SecurityDefinition securityDefinition, ScriptRunner scriptRunner
			) {
		
		this.securityDefinition= securityDefinition;
		this.scriptRunner= scriptRunner;
	}

		
	/**
	 * A null map makes the protected overload load and cache the lists for the current principal.
	 */
	public List filterPresentationObjectsBySecurity(List presentationObjects) {

		return filterPresentationObjectsBySecurity(null, presentationObjects);
	}

	public Map filterPresentationObjectsBySecurity(Map presentationObjects) {
	
		return filterPresentationObjectsBySecurity(null, presentationObjects);
	}
	
	public PresentationObject filterPresentationObjectBySecurity(
			PresentationObject presentationObject) {
		
		return filterPresentationObjectBySecurity(null, presentationObject);
		
	}

	// pass in the list for speed and internal reusse of this
	// algorithm
	protected List filterPresentationObjectsBySecurity(Map relevantItemGroupAccessLists, List presentationObjects){
	
		// check and align lists
		if (relevantItemGroupAccessLists == null)
		{
			// Loading the map once and passing it down lets every recursive call share one lookup.
			relevantItemGroupAccessLists= getRelevantItemGroupAccessGrantLists(); 
		} 
		
		List filteredList= new ArrayList(relevantItemGroupAccessLists.size());
		
		// A null input gives an empty list, not null. Survivors keep their input order.
		if (presentationObjects != null) {
		
			Iterator it= presentationObjects.iterator();

			while (it.hasNext())
			{
				PresentationObject po= (PresentationObject)it.next();
				po= filterPresentationObjectBySecurity(relevantItemGroupAccessLists, po);
				if (po != null)
				{
					filteredList.add(po);
				}
			}
		}
		
		return filteredList;
		
	}

	protected Map filterPresentationObjectsBySecurity(Map relevantItemGroupAccessLists, Map presentationObjects){
		
		// check and align lists
		if (relevantItemGroupAccessLists == null)
		{
			relevantItemGroupAccessLists= getRelevantItemGroupAccessGrantLists(); 
		} 

		Map filteredMap= new HashMap();
		
		try {
			// The result map has the same class as the input, built through its no-argument
			// constructor. A map class without one ends in a JSException.
			filteredMap= (Map) presentationObjects.getClass().newInstance();
		} catch (Exception e)
		{
			throw new JSException(e);
		}
		
		Iterator it= presentationObjects.entrySet().iterator();
		
		while (it.hasNext())
		{
			Map.Entry poEntry= (Map.Entry)it.next();
			PresentationObject po= (PresentationObject) poEntry.getValue();
			po= filterPresentationObjectBySecurity(relevantItemGroupAccessLists, po);
			if (po != null)
			{
				filteredMap.put(poEntry.getKey(), po);
			}
		}
		
		return filteredMap;
	}

	protected PresentationObject filterPresentationObjectBySecurity(Map relevantItemGroupAccessLists, PresentationObject presentationObject){
	
		
		// load the relevant lists if none were passed in
		if (relevantItemGroupAccessLists == null)
		{
			relevantItemGroupAccessLists= getRelevantItemGroupAccessGrantLists(); 
		} 
		
		// A rejected group is returned as null before its children are visited, so its whole
		// subtree goes.
		PresentationObject workObject= filterPresentationObjectBySecurityOneLevel(relevantItemGroupAccessLists, presentationObject);
		
		// The one-level filter returns the same object it was given, so this replaces the child
		// lists on the caller's group itself. Empty or null child lists are left as they are.
		if (workObject != null && !(presentationObject instanceof Item))
		{
			// then we have something left.  and if it is a group then we need to go deeper.
			ItemGroupImpl group= (ItemGroupImpl)workObject;
			if (group.getItemGroups() != null && group.getItemGroups().size() > 0)
			{
				group.setItemGroups(filterPresentationObjectsBySecurity(relevantItemGroupAccessLists, group.getItemGroups()));
			}
			if (group.getItems() != null && group.getItems().size() > 0)
			{
				group.setItems(filterPresentationObjectsBySecurity(relevantItemGroupAccessLists, group.getItems()));
			}
			
			return group;
		}
		else {
			return workObject;
		}
		
	}
	
	/**
	 * Decides access for one object only, and never looks at its children. It returns the object
	 * unchanged or null.
	 */
	protected PresentationObject filterPresentationObjectBySecurityOneLevel(Map relevantItemGroupAccessLists, PresentationObject presentationObject){
		
		if (relevantItemGroupAccessLists== null || relevantItemGroupAccessLists.size()== 0)
		{
			logSecurityCheck.debug("filterPresentationObjectBySecurity: No relevantItemGroupAccessLists");
			return presentationObject;
		}
		
		else
		{
			ItemGroupAccessGrantList grantList= null;
			String targetItemGroupId= null;
			Item targetItem= null;
			ItemGroup currentItemGroup = null;
			
			if (presentationObject instanceof Item)
			{
				targetItem= (Item)presentationObject;
				logSecurityCheck.debug("filterPresentationObjectBySecurity: filtering item " + presentationObject.getId());
				currentItemGroup = targetItem.getParentGroup();
				if (currentItemGroup == null)
				{
					grantList= (ItemGroupAccessGrantList) relevantItemGroupAccessLists.get("");
				}
				
			} else
			{
				logSecurityCheck.debug("filterPresentationObjectBySecurity: filtering item group " + presentationObject.getId());
				currentItemGroup = (ItemGroup)presentationObject;
				grantList= (ItemGroupAccessGrantList) relevantItemGroupAccessLists.get(targetItemGroupId);
			}
			
			
			logSecurityCheck.debug("filterPresentationObjectBySecurity: starting at item group "	+ (currentItemGroup == null? "<schema root>" : currentItemGroup.getId()));

			// The nearest group, the starting one or an ancestor, that has a list decides. Lists
			// higher up are never consulted once one is found.
			while (currentItemGroup != null && grantList== null)
			{
				targetItemGroupId= currentItemGroup.getId();
				grantList= (ItemGroupAccessGrantList) relevantItemGroupAccessLists.get(targetItemGroupId);
				//get next (parent) itemgroup to chcek
				currentItemGroup = currentItemGroup.getParentGroup();
				if (currentItemGroup != null && grantList== null)
				{
					logSecurityCheck.debug("filterPresentationObjectBySecurity: moving to item group " + currentItemGroup.getId());
				}
			}

			// No list on the path, so the definition's default decides. Any value other than
			// "denied" (case-insensitive) grants access.
			if (grantList == null){
				// there is no specific security for this item group or one of its parents, go with default
				logSecurityCheck.debug("filterPresentationObjectBySecurity: No security specified for presentationObject: access " + getSecurityDefinition().getItemGroupDefaultAccess());
				if (getSecurityDefinition().getItemGroupDefaultAccess().equalsIgnoreCase("denied"))
				{
					return null;
				}
				else
				{
					return presentationObject;
				}
			}
			// else we have some security to process. we have a most granular list of grants that apply
			
			logSecurityCheck.debug("filterPresentationObjectBySecurity: got to item group " + grantList.getId() + " for " + grantList.getItemGroupId() );

			
			// Any default other than "denied" counts as granted.
			boolean originalAccess = false;
			String defaultAccessType = grantList.getDefaultAccess();
			if (defaultAccessType.equalsIgnoreCase("denied")){
				originalAccess = false;
			}
			else {
				originalAccess = true;
			}

			// we need to check overrides before granular items 
			
			// we get all overrides as we need to eliminate the granular ones if any overrides exist
			List overrideAccessGrants = new ArrayList();			
			Iterator it= grantList.getAccessGrants().iterator();
			while (it.hasNext())
			{
				ItemGroupAccessGrant igg= (ItemGroupAccessGrant)it.next();
				if (igg.getAccess().equalsIgnoreCase("granted")){
					overrideAccessGrants.add(igg);
				}
			}
			// if we are not granted and do not have any grants, we need to deny all deep access
			if ((!originalAccess && overrideAccessGrants.size() == 0) || 
					// or if any of the grants does not grant access
					((grantList.getAccessGrants().size() > overrideAccessGrants.size())))
			{
				logSecurityCheck.debug("filterPresentationObjectBySecurity: default access is denied and no overrides - no access");
				return null;
			}
			else if (originalAccess && overrideAccessGrants.size() == 0 && grantList.getAccessGrants().size() == 0)
			{
				logSecurityCheck.debug("filterPresentationObjectBySecurity: default access is granted and no overrides - access given");
				return presentationObject;
			}
			
			// if we get here then we are only checking granular items
			
			// if there are not items then we are done
			if (targetItem == null)
			{
				logSecurityCheck.debug("filterPresentationObjectBySecurity: everything else ok and an item level grant - access given");
				return presentationObject; 
			}

			logSecurityCheck.debug("filterPresentationObjectBySecurity: item level grant - continuing check");

			
			
			// we only get here if we have granular items and access and to check under granular
			// we only look at direct itemsgroup parent as other granular ones filtered by item group filter
			// as no access overrides found ( overrides would filter and we would have already exited)
			// also we know that if we get here we have item level security for something in this group
			
			//we know at this point any overrides are access type grants, and any denied granular ones are filtered out
			
			String targetItemParentGroupId = targetItem.getParentGroup() != null?targetItem.getParentGroup().getId():"";
			// if we have no item grants for this group, then we filter by it
			if (! grantList.getItemGroupId().equalsIgnoreCase(targetItemParentGroupId))
			{
				if (grantList.getDefaultAccess().equalsIgnoreCase("granted"))
				{
					logSecurityCheck.debug("filterPresentationObjectBySecurity: item level but no security at that level - use default - access given");
					return presentationObject;
				}
				else
				{
					logSecurityCheck.debug("filterPresentationObjectBySecurity: item level but no security at that level - use default - access denied");
					return null;
				}
			}
			// else we have item level access to check based on the grants for the given group, may be overrides or not...
			
			// it is easier to process all the group grants first and the override and then the individual grants
			// the latter will always override the former as long as one granular iteration allows access
			boolean overrideForItemGroupGrants= false; //If no grants then we default false
			boolean overrideForItemGrants= false; //If no grants then we default false otherwise see all grants

			// first runthrough all overrides for group grants and remember
			it= overrideAccessGrants.iterator();
			// The first item grant matching the item's id decides at once, so the order of grants
			// and of their item lists matters. Group-level grants only set flags that are checked
			// after the loop.
			while (it.hasNext())
			{
				ItemGroupAccessGrant grant= (ItemGroupAccessGrant)it.next();
				if (grant.getItemAccessGrantList() != null)
				{
					ItemAccessGrantList iagl = grant.getItemAccessGrantList();
					boolean granted= iagl.getDefaultAccess().equalsIgnoreCase("granted");
					// Once set true the flag stays true; a later non-granted list does not clear
					// it.
					if (!overrideForItemGrants)
					{
						overrideForItemGrants= granted;
					}
					Iterator it2 = grant.getItemAccessGrantList().getAccessGrants().iterator();
					while (it2.hasNext())
					{
						ItemAccessGrant itemGrant = (ItemAccessGrant)it2.next();
						if (itemGrant.getItemId().equalsIgnoreCase(targetItem.getId()))
						{
							logSecurityCheck.debug("filterPresentationObjectBySecurity: item level grant " + itemGrant.getId() + "access " + itemGrant.getAccess());
							if (itemGrant.getAccess().equalsIgnoreCase("granted"))
							{
								return presentationObject;
							}
							else
							{
								return null;
							}
						}
					}
				}
				else {
					// this is a group level grant, so we will update group level grant override status
					
					boolean granted= grant.getAccess().equalsIgnoreCase("granted");
					if (!overrideForItemGroupGrants)
					{
						overrideForItemGroupGrants= granted;
					}
					
				}
			}
			
			// An item list whose default is granted is checked before any group-level grant.
			if (overrideForItemGrants)
			{
				logSecurityCheck.debug("filterPresentationObjectBySecurity: item level grant using default access - access given");
				return presentationObject;
			}
			else if (overrideForItemGroupGrants)
			{
				logSecurityCheck.debug("filterPresentationObjectBySecurity: item group level grant using explicit access - access given");
				return presentationObject;
			}
			else
			{
				logSecurityCheck.debug("filterPresentationObjectBySecurity: nothing left - access denied");
				return null;
			}
		}
		
	}
	
	/**
	 * Builds the item group grant lists that apply to the current principal, keyed by item group
	 * id. Each grant's principal expression runs as "return <expression>", and only a Boolean TRUE
	 * result counts. A string "true" or any other value leaves the grant out.
	 */
	protected Map createRelevantItemGroupAccessGrantLists(){
		
		Map relevantItemGroupGrants= new HashMap(); 
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		
		// With no security definition or no authentication the map stays empty, and the one-level
		// filter then returns every object as it is.
		if (getSecurityDefinition() != null && auth != null)
		{
			Iterator it= getSecurityDefinition().getItemGroupAccessGrants().iterator();
			while (it.hasNext()){
				ItemGroupAccessGrantList grantList= (ItemGroupAccessGrantList)it.next();
				
				ItemGroupAccessGrantList relevantGrantList= null;
				// only create if we need the shell - if the default is denied
				if (grantList.getDefaultAccess().equalsIgnoreCase("denied"))
				{
					relevantGrantList= getItemGroupAccessGrantListShell(grantList);
					log.debug("For denied Created base grant list for : "  + grantList.getId() + " - " + relevantGrantList.getItemGroupId());
				}

					
				// the grants are the ones that override default access. we need to test these
				log.debug("Evaluating " + grantList.getId() + " for itemGroupId: " + grantList.getItemGroupId()+", default access: " + grantList.getDefaultAccess());

				Iterator it2 = grantList.getAccessGrants().iterator();
				while (it2.hasNext()){
					ItemGroupAccessGrant grant= (ItemGroupAccessGrant)it2.next();
					// get the value of the expression
					Object value = scriptRunner.evaluate("return " + grant.getPrincipalExpression());
					log.debug("Evaluating " + grant.getPrincipalExpression() + ". got: " + value);
					if (value instanceof Boolean && Boolean.TRUE.equals(value))
					{
						// this grant applies to this principal, so save it
						
						if (relevantGrantList== null){
							relevantGrantList= getItemGroupAccessGrantListShell(grantList);
							log.debug("For new Created base grant list for : "  + grantList.getId() + " - " + relevantGrantList.getItemGroupId());
						}
						log.debug("Adding grant: " + grant.getId());
						relevantGrantList.getAccessGrants().add(grant);
					}
				}
				if (relevantGrantList != null){
					
					log.debug("Saving grant: " + relevantGrantList.getItemGroupId());
					// Only lists that are kept are checked. Two kept lists for the same item group
					// id throw instead of one replacing the other.
					if (relevantItemGroupGrants.get(relevantGrantList.getItemGroupId()) != null)
					{
						throw new IllegalArgumentException("Duplicate item group grant for " + relevantGrantList.getItemGroupId());
					}
					else {
						relevantItemGroupGrants.put(relevantGrantList.getItemGroupId(), relevantGrantList);
					}
				}
			}
			
				// Debug dump of the kept lists and their item grants; no effect on the result.
				if (log.isDebugEnabled()){
					log.debug("Found relevant ItemGroupAccessGrantLists");
					Iterator it2= relevantItemGroupGrants.entrySet().iterator();
					while (it2.hasNext()){
						Map.Entry entry= (Map.Entry)it2.next();
						String key= (String)entry.getKey();
						ItemGroupAccessGrantList grantList= (ItemGroupAccessGrantList)entry.getValue();
						log.debug("Key: " + key + " for id: " + grantList.getId() + " for itemGroupId: " + grantList.getItemGroupId() + ", default access: "+grantList.getDefaultAccess());
						Iterator it3= grantList.getAccessGrants().iterator();
						while (it3.hasNext()){
							ItemGroupAccessGrant grant= (ItemGroupAccessGrant)it3.next();
							log.debug("\tItemGroupAccessGrant "+grant.getId()+",  "+ grant.getAccess()+", "+grant.getPrincipalExpression());
							if (grant.getItemAccessGrantList() != null){
								ItemAccessGrantList itemGrantList = grant.getItemAccessGrantList();
	
								log.debug("\tItemAccessGrantList "+itemGrantList.getId()+",  "+ itemGrantList.getDefaultAccess()); 

								Iterator it4= itemGrantList.getAccessGrants().iterator();
								while (it4.hasNext()){
									ItemAccessGrant itemGrant= (ItemAccessGrant)it4.next();

	
									log.debug("\t\t"+itemGrant.getId()+" for itemId: " +itemGrant.getItemId() +",  "+ itemGrant.getAccess()); 
								}
								
							}
						}
					}
					
				}
				
			
		}
		return relevantItemGroupGrants; 
	}

	/**
	 * Same as the item group shell: properties copied, with a new empty grant list.
	 */
	private ResourceAccessGrantList getResourceAccessGrantListShell(
			ResourceAccessGrantList grantList) {
		
		ResourceAccessGrantList relevantGrantList= new ResourceAccessGrantListImpl();
		relevantGrantList.copyFrom(grantList);
		relevantGrantList.setAccessGrants(new ArrayList());
		return relevantGrantList;
	}

	/**
	 * Copies the list's properties but gives it a new, empty grant list, so adding relevant grants
	 * does not touch the source list's grants.
	 */
	private ItemGroupAccessGrantList getItemGroupAccessGrantListShell(
			ItemGroupAccessGrantList grantList) {
		
		ItemGroupAccessGrantList relevantGrantList= new ItemGroupAccessGrantListImpl();
		relevantGrantList.copyFrom(grantList);
		relevantGrantList.setAccessGrants(new ArrayList());
		return relevantGrantList;

	}


	public SecurityDefinition getSecurityDefinition() {
		return securityDefinition;
	}


	/**
	 * Does not clear the cached grant lists, which still reflect the earlier definition.
	 */
	public void setSecurityDefinition(SecurityDefinition securityDefintion) {
		this.securityDefinition = securityDefintion;
	}


	/**
	 * Built on the first call with the authentication current at that time, then reused even when
	 * empty. Only the setter replaces it.
	 */
	public Map getRelevantItemGroupAccessGrantLists() {
		if (relevantItemGroupAccessGrantLists== null)
		{
			relevantItemGroupAccessGrantLists= createRelevantItemGroupAccessGrantLists();
		}
		return relevantItemGroupAccessGrantLists;
	}


	public void setRelevantItemGroupAccessGrantLists(
			Map relevantItemGroupGrantLists) {
		this.relevantItemGroupAccessGrantLists = relevantItemGroupGrantLists;
	}

	/**
	 * Same evaluation as for item groups, keyed by resource id. There is no shell for a denied
	 * default, so only lists with at least one matching grant are kept.
	 */
	protected Map createRelevantResourceAccessGrantLists(){
		
		Map relevantResourceGrants= new HashMap(); 
		
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		
		if (getSecurityDefinition() != null && auth != null)
		{
			Iterator it= getSecurityDefinition().getResourceAccessGrants().iterator();
			while (it.hasNext()){
				ResourceAccessGrantList grantList= (ResourceAccessGrantList)it.next();
				
				ResourceAccessGrantList relevantGrantList= null;

				log.debug("Evaluating " + grantList.getId() + " for resourceId: " + grantList.getResourceId());
				
				Iterator it2 = grantList.getAccessGrants().iterator();
				while (it2.hasNext()){
					ResourceAccessGrant grant= (ResourceAccessGrant)it2.next();
					// get the value of the expression
					Object value = scriptRunner.evaluate("return " + grant.getPrincipalExpression());
					log.debug("Evaluating " + grant.getPrincipalExpression() + ". got: " + value);
					if (value instanceof Boolean && Boolean.TRUE.equals(value))
					{
						// this grant applies to this principal, so save it
						if (relevantGrantList== null){
							relevantGrantList= getResourceAccessGrantListShell(grantList);
							log.debug("For new Created base grant list for : "  + grantList.getId() + " - " + relevantGrantList.getResourceId());
						}
						log.debug("Adding grant: " + grant.getId());
						relevantGrantList.getAccessGrants().add(grant);
					}
				}
				if (relevantGrantList != null){
					
					log.debug("Setting grants for resourceId: " + relevantGrantList.getResourceId());
					// Two kept lists for one resource id throw rather than overwrite.
					if (relevantResourceGrants.get(relevantGrantList.getResourceId()) != null)
					{
						throw new IllegalArgumentException("Duplicate resource grant for " + relevantGrantList.getResourceId());
					}
					else {
						relevantResourceGrants.put(relevantGrantList.getResourceId(), relevantGrantList);
					}
				}
			}

		}
		return relevantResourceGrants; 
	}


	public Map getRelevantResourceAccessGrantLists() {
		if (relevantResourceAccessGrantLists== null)
		{
			relevantResourceAccessGrantLists= createRelevantResourceAccessGrantLists();
		}
		return relevantResourceAccessGrantLists;
	}


	public void setRelevantResourceAccessGrantLists(
			Map relevantResourceAccessGrantLists) {
		this.relevantResourceAccessGrantLists = relevantResourceAccessGrantLists;
	}


	public ScriptRunner getScriptRunner() {
		return scriptRunner;
	}


	public void setScriptRunner(ScriptRunner scriptRunner) {
		this.scriptRunner = scriptRunner;
	}
	
}
