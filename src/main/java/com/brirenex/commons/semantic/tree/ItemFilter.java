package com.brirenex.commons.semantic.tree;

import com.brirenex.commons.semantic.Item;
import com.brirenex.commons.semantic.ItemGroup;
import com.brirenex.commons.semantic.PresentationObject;

import java.util.List;

/**
 * Hides presentation objects whose ids are already in the used list.
 */
public class ItemFilter implements NodeFilter<PresentationObject> {

    private List<String> usedPOIdList;

    public ItemFilter(List<String> usedPOIdList) {
        this.usedPOIdList = usedPOIdList;
    }

    @Override
    public boolean isFiltered(PresentationObject po){
        // an Item is filtered if its id is in the used list; a group if all its children are
        if(usedPOIdList == null || po == null){
            // with no used id list the filter does not apply at all
            return false;
        }
        if(po instanceof Item){
            return usedPOIdList.contains(po.getId());
        }else{
            // Anything that is not an Item is treated as an ItemGroup. Any other type throws
            // ClassCastException.
            return isGroupChildrenFiltered((ItemGroup) po);
        }
    }

    /**
     * Recursive check. A group with no children counts as filtered. With items a and b and used
     * list [a], the group stays; with [a, b] it is hidden.
     */
    private boolean isGroupChildrenFiltered(ItemGroup group){
        List children = group.getChildren();
        for (Object o : children) {
            if(o  instanceof Item){
                Item item = (Item) o;
                if(!usedPOIdList.contains(item.getId()))
                    return false;
            }else{
                ItemGroup itemGroup = (ItemGroup) o;
                if(!isGroupChildrenFiltered(itemGroup))
                    return false;
            }
        }
        return true;
    }
}
