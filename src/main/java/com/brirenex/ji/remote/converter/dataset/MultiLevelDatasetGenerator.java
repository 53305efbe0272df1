/*
 * Turns one page of a multi-level (nested grouping) query result into client level nodes and level
 * metadata. getDataset fetches the page and walks it recursively from the root level of the
 * prepared query. During that walk, node builders fill indexedGroupMembersByLevel, and
 * generateLevels then reads the map. The builder chain evaluates setLevelDataNodes before
 * setLevels, which keeps that order.
 */
package com.brirenex.ji.remote.converter.dataset;

import com.brirenex.commons.datarator.PagedWorkingDataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dimengine.formatting.FormatFactory;
import com.brirenex.commons.query.MultiLevelLevel;
import com.brirenex.commons.query.MultiLevelQuery;
import com.brirenex.jasperserver.api.ErrorDescriptorException;
import com.brirenex.jasperserver.api.JSException;
import com.brirenex.jasperserver.dto.adhoc.dataset.AbstractClientDatasetLevel;
import com.brirenex.jasperserver.dto.adhoc.dataset.AbstractClientDatasetLevelNode;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientMultiLevelDataset;
import com.brirenex.jasperserver.dto.executions.ClientMultiLevelQueryResultData;
import com.brirenex.jasperserver.dto.executions.ClientQueryParams;
import com.brirenex.ji.adhoc_engine.execution.paging.PagingException;
import com.brirenex.ji.adhoc_engine.execution.paging.ResultPager;
import com.brirenex.ji.adhoc_engine.query.AppMultiLevelQuery;
import com.brirenex.ji.adhoc_engine.query.select.Select;
import com.brirenex.ji.remote.converter.dataset.multiLevel.ClientDatasetLevelNodesBuilder;
import com.brirenex.ji.remote.converter.dataset.multiLevel.ClientMetadataLevelBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiLevelDatasetGenerator implements DatasetGenerator<ClientMultiLevelQueryResultData> {
	public static final Logger log = LogManager.getLogger(MultiLevelDatasetGenerator.class.getName());

	/**
	 * This is the first level of the prepared query, and nextLevel() links the deeper levels.
	 */
	private final MultiLevelLevel rootLevel;
	private ResultPager<PagedWorkingDataSet> resultPager;
	private AppMultiLevelQuery query;
	private ClientQueryParams queryParams;
	private FormatFactory formatFactory;
	/**
	 * In a distinct select, the last level is treated as a detail level.
	 */
	private boolean isDistinctSelect;
	
	//<Level,<Member,Integer>>
	private Map<MultiLevelLevel, Map<String,Integer>> indexedGroupMembersByLevel;
	
	MultiLevelDatasetGenerator(ResultPager<PagedWorkingDataSet> resultPager, ClientQueryParams queryParams, FormatFactory formatter) {
		this.resultPager = resultPager;
		this.queryParams = queryParams;
		this.formatFactory = formatter;
		this.query = (AppMultiLevelQuery) resultPager.getQuery();
		//root level is the first level of the prepared query
		rootLevel = (MultiLevelLevel) ((MultiLevelQuery) resultPager.getLinkedQuery().getPreparedQuery()).getLevels().get(0);
		isDistinctSelect = query.getSelect().getType().equals(Select.SelectType.DISTINCT);
		this.indexedGroupMembersByLevel = new HashMap<MultiLevelLevel, Map<String,Integer>>();
	}
	
	@Override
	public ClientMultiLevelQueryResultData getDataset(){
		try {
			// A page is fetched on every getDataset call, using the offset and page size from the
			// query parameters.
			PagedWorkingDataSet dataset = resultPager.getPage(queryParams.getOffset(), queryParams.getPageSize()); 
			return (ClientMultiLevelQueryResultData) new ClientMultiLevelQueryResultData(
					new ClientMultiLevelDataset()
					.setLevelDataNodes(generateLevelDataNodes(dataset.getTopLevelIterator(), rootLevel))
					.setLevels(generateLevels())
					.setCounts(dataset.getPageSizes()[0]))
				.setTotalCounts(resultPager.getSizes()[0])
				.setQueryParams(queryParams)
				.setTruncated(resultPager.isTruncated());
		} catch (DataSetException ex) {
			// Dataset errors are wrapped in JSException, while paging errors keep their error
			// descriptor.
			throw new JSException(ex.getMessage(), ex);
		} catch (PagingException e) {
			throw new ErrorDescriptorException(e.getErrorDescriptor());
		}
	}
	
	private List<AbstractClientDatasetLevel> generateLevels() {
		return new ClientMetadataLevelBuilder(query, rootLevel, indexedGroupMembersByLevel).build();
	}
	
	/**
	 * Recursion descends one level per call. Each group row at this level passes its sub-iterator
	 * to the next level, and those nodes become its children. At the last level the children are
	 * null.
	 */
	private List<AbstractClientDatasetLevelNode> generateLevelDataNodes(DataSetIterator iterator, MultiLevelLevel level) throws DataSetException {
		ClientDatasetLevelNodesBuilder builder = new ClientDatasetLevelNodesBuilder(formatFactory, indexedGroupMembersByLevel, level, isDistinctLevel(level));
		//last level of a distinct select OR details level: fill details values.
		if (isDistinctLevel(level) || level.getType().equals(MultiLevelLevel.MultiLevelType.DetailsLevel)) {
			builder.addDetailNode(iterator);
		}
		// next() both advances the iterator and reports whether a row exists, so an empty level
		// adds no group nodes.
		while (iterator.next()) {
			List<AbstractClientDatasetLevelNode> children = null;
			if (level.nextLevel() != null) {
				children = generateLevelDataNodes(iterator.getSubIterator(), level.nextLevel());
			}
			builder.addGroupNode(iterator, children);
		}
		return builder.build();
	}

	private boolean isDistinctLevel(MultiLevelLevel level) {
		// For example, in a distinct select with levels A then B, only B counts as distinct.
		// Without DISTINCT, no level does.
		return isDistinctSelect && level.nextLevel() == null;
	}
	
}
