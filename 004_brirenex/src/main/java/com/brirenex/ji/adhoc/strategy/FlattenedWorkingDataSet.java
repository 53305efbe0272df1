/*
 * Presents a multi-level grouped WorkingDataSet as a flat table of rows. The constructor defines
 * the columns: one per NORMAL level, one per measure, and one per level and measure pair, each
 * tagged with a field type property. The inner iterator keeps a stack with one group iterator per
 * query level and walks the groups depth first, advancing the innermost level, popping exhausted
 * levels and refilling below. getObject reads level values and level-measure values from the
 * iterator of the matching level, and plain measure columns always read as null. Iteration needs
 * the working dataset, so only the two-argument constructor makes getIterator usable.
 */
package com.brirenex.ji.adhoc.strategy;

import com.brirenex.commons.datarator.AbstractDataSet;
import com.brirenex.commons.datarator.AbstractDataSetIterator;
import com.brirenex.commons.datarator.ColumnInfo;
import com.brirenex.commons.datarator.WorkingDataSet;
import com.brirenex.commons.dataset.DataSet;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.query.MultiLevelQuery;
import com.brirenex.commons.query.QueryLevel;
import com.brirenex.commons.query.QueryMeasure;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.log4j.Logger;

public class FlattenedWorkingDataSet extends AbstractDataSet {
	
	protected static Logger log = Logger.getLogger(FlattenedWorkingDataSet.class);
	public static final String PROP_FIELD_TYPE = "fieldType";
	public static final String PROP_MEASURE = "measure";
	public static final String PROP_LEVEL = "level";
	
	public enum FieldType {
		LEVEL, MEASURE, LEVEL_MEASURE
	}
	
	/**
	 * Names of all FieldType constants; getObject checks a column's property against this set so
	 * an unknown value is logged and returns null instead of making valueOf throw.
	 */
	private static Set<String> fieldTypeValues;
	static {
		fieldTypeValues = new LinkedHashSet<String>();
		for (FieldType t : FieldType.values())
			fieldTypeValues.add(t.name());
	}
	private WorkingDataSet wds;
	private MultiLevelQuery query;
	
	public FlattenedWorkingDataSet(MultiLevelQuery multiLevelQuery, WorkingDataSet wds) {
		this(multiLevelQuery);
		this.wds = wds;
	}
	
	public FlattenedWorkingDataSet(MultiLevelQuery query) {
		this.query = query;

		for (QueryLevel level : query.getLevels())
			if (level.getLevelType().equals(QueryLevel.Type.NORMAL)) {
				ColumnInfo ci = new ColumnInfo(level.getName(), level.getType());
				ci.setProperty(PROP_FIELD_TYPE, FieldType.LEVEL.name());
				addColumnInfo(ci);
			}

		for (QueryMeasure measure : query.getMeasures()) {
			ColumnInfo measureColumn = new ColumnInfo(measure.getName(), measure.getDetailField().getType());
			measureColumn.setProperty(PROP_FIELD_TYPE, FieldType.MEASURE.name());
			addColumnInfo(measureColumn);
		}

		// Every level, DETAIL levels included, gets a column for each measure, while only NORMAL
		// levels get a value column. For example, level "Region" with measure "Sales" gives column
		// "Region_Sales", whose level and measure properties are "Region" and "Sales"; its type is
		// the detail field type on a DETAIL level and the aggregate field type otherwise.
		for (QueryLevel level : query.getLevels())
			for (QueryMeasure measure : query.getMeasures()) {
				String measureName = level.getName() + "_" + measure.getName();
				String measureType = level.getLevelType().equals(QueryLevel.Type.DETAIL) ? measure.getDetailField().getType() : measure
						.getAggregateField().getType();
				ColumnInfo levelMeasure = new ColumnInfo(measureName, measureType);
				levelMeasure.setProperty(PROP_FIELD_TYPE, FieldType.LEVEL_MEASURE.name());
				levelMeasure.setProperty(PROP_LEVEL, level.getName());
				levelMeasure.setProperty(PROP_MEASURE, measure.getName());
				addColumnInfo(levelMeasure);
			}
	}

	@Override
	public DataSetIterator getIterator() {
		// The single-argument constructor leaves wds null, so such an instance only describes
		// columns.
		if (wds == null)
			throw new IllegalArgumentException("calling getIterator() with null wds");
		return new WorkingDataSetFlatIterator();
	}
	
	public class WorkingDataSetFlatIterator extends AbstractDataSetIterator {
		Stack<DataSetIterator> levelIterators;
		/**
		 * Maps each level name to its position in query order; that position is also its stack
		 * index, because the outermost group iterator sits at the bottom of the stack.
		 */
		Map<String, Integer> levelIndex;
		
		public WorkingDataSetFlatIterator() {
			levelIterators = new Stack<DataSetIterator>();
			levelIndex = new LinkedHashMap<String, Integer>();
			int position = 0;
			for (QueryLevel level : query.getLevels())
				levelIndex.put(level.getName(), position++);
		}

		protected void fillIterators() throws DataSetException {
			// Pushes iterators until there is one per level: the first comes from the working
			// dataset's group iterator and each deeper one from the sub-iterator of the current
			// top. Each one is moved to its first row before it is pushed, and a missing or empty
			// iterator throws IllegalArgumentException.
			while (levelIterators.size() < query.getLevels().size()) {
				DataSetIterator dsi;
				if (levelIterators.isEmpty()) 
					dsi = wds.getGroupIterator();
				else 
					dsi = levelIterators.peek().getSubIterator();
				if (dsi == null)
					throw new IllegalArgumentException("mismatch of query levels (" + query.getLevels().size() + ") and level iterators ("
							+ levelIterators.size() + ")");
				dsi.setCacheable(true);
				if (dsi.next())
					levelIterators.push(dsi);
				else
					throw new IllegalArgumentException("encountered empty iterator");
			}
		}
		
		private DataSetIterator iterator(String levelName) {
			Integer index = levelIndex.get(levelName);
			if (index == null)
				throw new IllegalArgumentException("no iterator for level " + levelName);
			return levelIterators.get(index);
		}
		
		public boolean next() throws DataSetException {
			// An empty working dataset yields no rows; without this check fillIterators would
			// throw on the empty group iterator.
			if (wds.getRowCount() == 0)
				return false;
			if (levelIterators.isEmpty())
				fillIterators();
			else {
				// With two levels, once the inner iterator runs out it is popped and the outer one
				// is advanced; if the outer has another group, fillIterators pushes a fresh inner
				// iterator for it. When the outer runs out too, the stack empties and iteration
				// ends.
				while (!levelIterators.peek().next()) {
					levelIterators.pop();
					if (levelIterators.isEmpty())
						return false;
				}
				fillIterators();
			}
			return true;
		}

		public Object getObject(String name) throws DataSetException {
			ColumnInfo col = getColumnInfo(name);
			String fieldType = col.getProperty(FlattenedWorkingDataSet.PROP_FIELD_TYPE);
			if (!fieldTypeValues.contains(fieldType)) {
				log.error("unknown field type " + fieldType);
				return null;
			}
			// A LEVEL column is read by its own name from its level's iterator, while a
			// LEVEL_MEASURE column reads the measure name from the iterator of the level stored in
			// its properties.
			switch (FieldType.valueOf(fieldType)) {
			case LEVEL:
				return iterator(col.getName()).getObject(col.getName());
			case MEASURE:
				return null;
			case LEVEL_MEASURE:
				String level = col.getProperty(FlattenedWorkingDataSet.PROP_LEVEL);
				String measure = col.getProperty(FlattenedWorkingDataSet.PROP_MEASURE);
				return iterator(level).getObject(measure);
			}
			return null;
		}

		public Object getObject(int index) throws DataSetException {
			// Resolves the column name from its index and uses the same lookup as the name-based
			// getter.
			return getObject(getColumnInfo(index).getName());
		}

		protected DataSet getDataSet() {
			return FlattenedWorkingDataSet.this;
		}

	}
	
	
}
