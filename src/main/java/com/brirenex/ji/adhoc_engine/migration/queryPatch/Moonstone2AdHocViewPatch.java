/*
 * Renames query field ids in an AdhocView that collide with query parameter names or, for a
 * non-OLAP unified state, with fields found in that state. For each collision, the query generates
 * a new id for the field. Component references and query references that match the field's name
 * are switched to that id, and then the field's id is replaced. The view is changed in place, and
 * the same instance is returned.
 */
package com.brirenex.ji.adhoc_engine.migration.queryPatch;

import com.brirenex.ji.adhoc.AdhocUnifiedState;
import com.brirenex.ji.adhoc_engine.AdhocView;
import com.brirenex.ji.adhoc_engine.AppField;
import com.brirenex.ji.adhoc_engine.query.AppQuery;
import com.brirenex.ji.adhoc_engine.query.constraints.AppQueryValidationHelper;
import com.brirenex.ji.adhoc_engine.query.field.SourceFieldRef;
import com.brirenex.ji.adhoc_engine.view.Component;
import com.brirenex.ji.adhoc_engine.view.ReferenceableComponent;
import com.brirenex.ji.adhoc_engine.view.ast.ComponentVisitor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Moonstone2AdHocViewPatch implements AdHocViewPatch {

	@Override
	public AdhocView apply(AdhocView viewToFix, AdhocUnifiedState unifiedState) {
		// Parameter collisions are fixed first, so the metadata pass sees ids the first pass
		// already renamed.
		viewToFix = fixQueryIdsCollidingWithParameterNames(viewToFix);
		viewToFix = fixQueryIdsCollidingWithMetadataFields(viewToFix, unifiedState);
		return viewToFix;
	}

	private AdhocView fixQueryIdsCollidingWithMetadataFields(AdhocView viewToFix, AdhocUnifiedState unifiedState) {
		// Nothing happens when the state is null or is for OLAP.
		if(unifiedState != null && !unifiedState.forOLAP()){
			AppQuery sourceQuery = viewToFix.getQuery();
			// The loop walks a HashSet copy of the query's fields, not the query's own collection.
			Set<AppField> queryFields = new HashSet<AppField>(sourceQuery.getQueryFields());
			for (AppField queryField : queryFields) {
				String queryFieldId = queryField.getId();
				// A field without an id is skipped, as is one whose id the state does not find.
				if(queryFieldId != null && unifiedState.findField(queryFieldId) != null){
					String newAlias = sourceQuery.generateFieldId(queryField);
					updateFieldWithAllItsRefs(newAlias, queryField, viewToFix);
				}
			}
		}
		return viewToFix;
	}
	
	private AdhocView fixQueryIdsCollidingWithParameterNames(AdhocView viewToFix){
		AppQuery sourceQuery = viewToFix.getQuery();
		Set<String> conflictingParameterNames = AppQueryValidationHelper.getConflictingParameterNames(sourceQuery);
		for (String conflictingParamName : conflictingParameterNames) {
			AppField queryField = sourceQuery.findField(conflictingParamName);
			String newAlias = sourceQuery.generateFieldId(queryField);
			updateFieldWithAllItsRefs(newAlias, queryField, viewToFix);
		}
		return viewToFix;
	}
	
	/**
	 * References are matched by the field's name, and the field's id is set to the new alias only
	 * after both the component tree and the query have been updated.
	 */
	private void updateFieldWithAllItsRefs(String newAlias, AppField queryField, AdhocView view){
		AppQuery sourceQuery = view.getQuery();
		updateComponentReferences(view.getComponent(), queryField, newAlias);
        updateQueryReferences(sourceQuery, queryField, newAlias);
        queryField.setId(newAlias);
	}

	private void updateQueryReferences(AppQuery sourceQuery, AppField queryField, String newAlias){
		String queryFieldId = queryField.getName();
		
		List<SourceFieldRef> references = sourceQuery.getReferences(queryField);
        for (SourceFieldRef ref : references) {
        	String referenceId = ref.getReferenceId();
        	// The field itself and references whose id differs from the field's name are left as
        	// they are; a null name rewrites nothing.
        	if (!queryField.equals(ref) && queryFieldId != null && queryFieldId.equals(referenceId)) {
        	        ref.setReferenceId(newAlias);
        	}
        }
	}
	
	/**
	 * A null root component means there is no tree to update.
	 */
	private void updateComponentReferences(Component component, final AppField queryField, final String newAlias) {
		if(component == null){
			return;
		}
		component.accept(new ComponentVisitor() {
			@Override
			public void visit(Component component) {
				// The visitor checks each component it is given; any ReferenceableComponent whose
				// reference equals the field's name gets the new alias.
				if (component instanceof ReferenceableComponent){
					String reference = ((ReferenceableComponent) component).getReference();
					if(reference.equals(queryField.getName())){
						((ReferenceableComponent) component).setReference(newAlias);
					}
				}
			}
		});
		
	}

}
