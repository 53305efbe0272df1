/*
 * Pairs an AppQuery with its data source metadata and its prepared Query for execution. Three
 * class-level constraints and bean-validation annotations on the fields check it. Every field is
 * marked @NotNull, and the AppQuery and prepared query are also validated in depth through @Valid.
 * No constructor sets the prepared query, so it must be supplied through its setter before
 * validation can pass. The query type is taken from the AppQuery.
 */
package com.brirenex.ji.adhoc_engine.query;

import com.brirenex.commons.query.Query;
import com.brirenex.ji.adhoc_engine.execution.request.validation.CheckFields;
import com.brirenex.ji.adhoc_engine.execution.request.validation.CheckOlapQuery;
import com.brirenex.ji.adhoc_engine.execution.request.validation.CheckUnresolvedFields;
import com.brirenex.ji.adhoc_engine.model.datasource.DataSourceMetadata;

import java.io.Serializable;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

@CheckOlapQuery
@CheckFields
@CheckUnresolvedFields
public class ExecutionLinkedQuery extends BaseQuery implements LinkedQuery, Serializable {

	/**
	 * Transient, so default Java serialization skips the metadata; it must be set again before
	 * validation can pass.
	 */
	@NotNull
	private transient DataSourceMetadata dataSourceMetadata;

	@NotNull
	@Valid
	private AppQuery appQuery;

	@NotNull
	@Valid
	private Query preparedQuery;

	/**
	 * Leaves every field null.
	 */
	public ExecutionLinkedQuery() {
		super();
	}

	public ExecutionLinkedQuery(AppQuery query) {
		super();
		this.appQuery = query;
	}

	public ExecutionLinkedQuery(AppQuery appQuery, DataSourceMetadata dataSourceMetadata) {
		super();
		this.appQuery = appQuery;
		this.dataSourceMetadata = dataSourceMetadata;
	}

	@Override
	public DataSourceMetadata getDataSource() {
		return dataSourceMetadata;
	}
	
	@Override
	public Query getPreparedQuery() {
		return preparedQuery;
	}

	public void setPreparedQuery(Query preparedQuery) {
		this.preparedQuery = preparedQuery;
	}

	@Override
	public AppQuery getAppQuery() {
		return appQuery;
	}
	
	@Override
	public AppQuery.QueryType getType() {
		return appQuery.getType();
	}

}
