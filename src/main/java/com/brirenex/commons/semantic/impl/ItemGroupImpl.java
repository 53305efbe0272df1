/*
 * Models a node of a presentation tree: each group keeps its child items and child groups in two
 * lists, plus a link to its parent group. addItem, addItemGroup and the two list setters append
 * each child and point it back at this group. setChildren only sorts a mixed list into the two
 * lists. copyFrom rebuilds the whole subtree from new objects.
 */
package com.brirenex.commons.semantic.impl;

import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;
import com.brirenex.commons.semantic.SemanticObject;
import com.brirenex.commons.xml.EasyXML;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ItemGroupImpl extends AbstractPresentationObject
        implements ItemGroup {

    /**
     * Both lists stay null until a set or add call creates them, and the getters hand out these
     * lists themselves rather than copies.
     */
    protected List items;
    protected List itemGroups;

    protected ItemGroupImpl parentGroup;

    @EasyXML.MapToElement
    public List getItems() {
        return items;
    }

    @EasyXML.MapToElement
    public List getItemGroups() {
        return itemGroups;
    }

    /**
     * Builds a new list with items before groups, e.g. items [x] and groups [g] give [x, g].
     */
    public List getChildren() {
        List ret = new ArrayList();
        if (items != null) {
            ret.addAll(items);
        }
        if (itemGroups != null) {
            ret.addAll(itemGroups);
        }
        return ret;
    }

    /**
     * Both lists are replaced even when children is null. Elements that are neither Item nor
     * ItemGroup are dropped, and the parent links of kept children are left as they are.
     */
    public void setChildren(List children) {
        items = new ArrayList();
        itemGroups = new ArrayList();
        if (children != null) {
            Iterator iter = children.iterator();
            while (iter.hasNext()) {
                PresentationObject po = (PresentationObject) iter.next();
                if (po instanceof Item) {
                    items.add(po);
                } else if (po instanceof ItemGroup) {
                    itemGroups.add(po);
                }
            }
        }
    }

    public void setItems(List items) {
        // Clearing first makes this a replace rather than an append. Each element must be an
        // ItemImpl, since addItem casts it.
        this.items = null;
        for (Iterator ii = items.iterator(); ii.hasNext();) {
            addItem((Item) ii.next());
        }
    }

    public void addItem(Item item) {
        if (items == null) {
            items = new ArrayList();
        }
        ((ItemImpl) item).setParentGroup(this);
        items.add(item);
    }

    public void setItemGroups(List itemGroups) {
        this.itemGroups = null;
        for (Iterator ii = itemGroups.iterator(); ii.hasNext();) {
            addItemGroup((ItemGroup) ii.next());
        }
    }

    public void addItemGroup(ItemGroup itemGroup) {
        if (itemGroups == null) {
            itemGroups = new ArrayList();
        }
        ((ItemGroupImpl) itemGroup).setParentGroup(this);
        itemGroups.add(itemGroup);
    }

    @EasyXML.ParentProperty
    public ItemGroup getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(ItemGroup parentGroup) {
        this.parentGroup = (ItemGroupImpl) parentGroup;
    }

    /**
     * Nested groups copy themselves recursively, so the new subtree shares no children with obj.
     * Parents are set to this before setChildren, which keeps those links and discards any earlier
     * children.
     */
    public void copyFrom(SemanticObject obj) {
        super.copyFrom(obj);
        if (obj instanceof ItemGroup) {
            ItemGroup iGroupObj = (ItemGroup) obj;
            List newChildren = new ArrayList();

            // clone the nested item groups
            if (iGroupObj.getItemGroups() != null) {
                for (Iterator it = iGroupObj.getItemGroups().iterator(); it.hasNext();) {
                    ItemGroup oldGroup = (ItemGroup) it.next();
                    ItemGroupImpl newGroup = new ItemGroupImpl();
                    newGroup.copyFrom(oldGroup);
                    newGroup.setParentGroup(this);
                    newChildren.add(newGroup);
                }
            }

            // clone the items
            if (iGroupObj.getItems() != null) {
                for (Iterator it = iGroupObj.getItems().iterator(); it.hasNext();) {
                    Item oldItem = (Item) it.next();
                    ItemImpl newItem = new ItemImpl();
                    newItem.copyFrom(oldItem);
                    newItem.setParentGroup(this);
                    newChildren.add(newItem);
                }
            }

            setChildren(newChildren);
        }
    }

}
