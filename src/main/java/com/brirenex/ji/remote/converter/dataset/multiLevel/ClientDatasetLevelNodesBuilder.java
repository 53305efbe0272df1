/*
 * Turns rows of a DataSetIterator into the data nodes for one level of a multi-level dataset,
 * formatting each measure value as a string through FormatFactory. Callers add one all-level or
 * group node per current row, passing child nodes they have already built, or add one detail node
 * that reads the iterator to its end, and then call build. The member-index map passed in is
 * updated in place, so every builder given the same map adds to one set of positions for each
 * level.
 */
package com.brirenex.ji.remote.converter.dataset.multiLevel;

import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.datarator.NoData;
import com.brirenex.commons.dataset.DataSetException;
import com.brirenex.commons.dataset.DataSetIterator;
import com.brirenex.commons.dimengine.formatting.FormatFactory;
import com.brirenex.commons.formula.BaseField;
import com.brirenex.commons.query.MultiLevelLevel;
import com.brirenex.jasperserver.dto.adhoc.dataset.AbstractClientDatasetLevelNode;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientDatasetAllLevelNode;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientDatasetDetailLevelNode;
import com.brirenex.jasperserver.dto.adhoc.dataset.ClientDatasetGroupLevelNode;
import com.brirenex.ji.adhoc.query.GroupsLevel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class ClientDatasetLevelNodesBuilder {
    private FormatFactory formatFactory;
    /**
     * Per level, maps a formatted member string to its position; held by reference and changed by
     * indexMember.
     */
    private Map<MultiLevelLevel, Map<String, Integer>> indexedGroupMembersByLevel;
    private MultiLevelLevel level;
    private List<AdhocField> measuresOnLevel;
    private List<AbstractClientDatasetLevelNode> nodes = new ArrayList<>();

    public ClientDatasetLevelNodesBuilder(FormatFactory formatFactory,
                                   Map<MultiLevelLevel, Map<String, Integer>> indexedGroupMembersByLevel,
                                   MultiLevelLevel level, boolean isDistinctLevel) {
        this.formatFactory = formatFactory;
        this.indexedGroupMembersByLevel = indexedGroupMembersByLevel;
        this.level = level;
        // Measures are fixed once here: a distinct level uses its group-by fields (the level must
        // be a GroupsLevel), any other level uses its own fields.
        measuresOnLevel= getMeasuresOnLevel(level, isDistinctLevel);
    }

    public List<AbstractClientDatasetLevelNode> build() {
        // Returns the live list, or null when no node was added, so callers must handle null.
        return nodes.isEmpty() ? null : nodes;
    }

    /**
     * Reads only the current row and does not advance the iterator; any type other than AllLevel
     * is handled as a group level.
     */
    public void addGroupNode(DataSetIterator iterator, List<AbstractClientDatasetLevelNode> children) throws DataSetException {
        if(level.getType().equals(MultiLevelLevel.MultiLevelType.AllLevel)) {
            addAllLevelNode(iterator, children);
            return;
        }
        addGroupLevelNode(iterator, children);
    }

    public void addDetailNode(DataSetIterator iterator) throws DataSetException {
        // Returning here leaves the iterator unread.
        if (measuresOnLevel.isEmpty()) return;
        List<String[]> details = new ArrayList<>();
        // Reads the iterator to its end; rows whose measures are all NoData are dropped, and no
        // node is added if every row is dropped.
        while(iterator.next()) {
            // Detail values are formatted by each field's plain type, while aggregates use the
            // aggregate type.
            List<String> detailsFragment = formatData(iterator, BaseField::getType);
            if (CollectionUtils.isNotEmpty(detailsFragment)) {
                details.add(detailsFragment.toArray(new String[0]));
            }
        }
        if (CollectionUtils.isNotEmpty(details)) {
            ClientDatasetDetailLevelNode detailLevelNode = new ClientDatasetDetailLevelNode();
            detailLevelNode.setData(details);
            nodes.add(detailLevelNode);
        }
    }

    private void addAllLevelNode(DataSetIterator iterator, List<AbstractClientDatasetLevelNode> children) throws DataSetException {
        ClientDatasetAllLevelNode allLevelNode = new ClientDatasetAllLevelNode().setData(getAggregates(iterator)).setChildren(children);
        nodes.add(allLevelNode);
    }

    private void addGroupLevelNode(DataSetIterator iterator, List<AbstractClientDatasetLevelNode> children) throws DataSetException {
        ClientDatasetGroupLevelNode groupNode = new ClientDatasetGroupLevelNode();
        groupNode.setChildren(children);
        groupNode.setData(getAggregates(iterator));
        // The member comes from the column named after the level and is formatted with the first
        // group-by field's type; the formatted string is what gets indexed, so raw values that
        // format alike share one index.
        Object member = iterator.getObject(level.getName());
        String type = ((GroupsLevel)level).getGroupByList().get(0).getType();
        String formattedMember = formatFactory.createByType(type).format(member);
        groupNode.setMemberIdx(indexMember(level, formattedMember));
        nodes.add(groupNode);
    }

    private List<String> getAggregates(DataSetIterator iterator) throws DataSetException {
        List<String> aggregates = formatData(iterator, AdhocField::getAggregateType);
        // Gives null instead of an empty list when every measure is NoData.
        return CollectionUtils.isNotEmpty(aggregates) ? aggregates : null;
    }

    private List<String> formatData(DataSetIterator iterator, Function<AdhocField, String> typeExtractor) throws DataSetException {
        List<String> data = new ArrayList<>();
        for (AdhocField queryField: measuresOnLevel) {
            Object obj = iterator.getObject(queryField.getId());
            if (obj instanceof NoData) {
                // Skip fields that carry no data.
                continue;
            } else {
                // Skipped NoData fields make the result shorter than measuresOnLevel, so a value's
                // position can differ from its field's position.
                String strValue = formatFactory.createByType(typeExtractor.apply(queryField)).format(obj);
                data.add(strValue);
            }
        }
        return data;
    }

    private List<AdhocField> getMeasuresOnLevel(MultiLevelLevel level, boolean isDistinctLevel) {
        if (isDistinctLevel) {
            return ((GroupsLevel) level).getGroupByList().stream()
                    .map(group -> new AdhocField(group.getName(), group.getType()))
                    .collect(Collectors.toList());
        } else {
            return level.getFieldsOnLevel().stream().map(field -> (AdhocField) field).collect(Collectors.toList());
        }
    }

    private Integer indexMember(MultiLevelLevel level, String memberName) {
        Map<String, Integer> members = indexedGroupMembersByLevel.computeIfAbsent(level, k -> new LinkedHashMap<>());
        // The lambda sees the size before insertion, so indexes start at 0 in insertion order:
        // "East" gets 0, "West" 1, and "East" again gets 0. LinkedHashMap keeps key order equal to
        // index order.
        return members.computeIfAbsent(memberName, k -> members.size());
    }
}
