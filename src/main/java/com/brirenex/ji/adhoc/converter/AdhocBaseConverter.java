/*
 * Turns the fields shared by every ad hoc layout view model into one flat JSONObject, read
 * straight from the model's getters and its property map. Subclasses call this through
 * super.toJson and then add or overwrite keys for their own view type. The action argument is
 * accepted here but not read.
 */
package com.brirenex.ji.adhoc.converter;

import com.brirenex.ji.adhoc.view.DataLayoutViewModel;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdhocBaseConverter<T extends DataLayoutViewModel> implements JsonConverter<T> {
    @Override
    public JSONObject toJson(T model, String action) throws JSONException {
        JSONObject json = new JSONObject();

        // The design-view flag is written twice, under both "mode" and "inDesignView", so both
        // keys always hold the same value.
        json.put("mode", model.getIsDesignView());
        json.put("inDesignView", model.getIsDesignView());
        json.put("viewType", model.getViewType());
        json.put("titleHeight", model.getTitleHeight());
        json.put("hasNoData", model.getHasNoData());
        json.put("hitMaxRows", model.isHitMaxRows());
        json.put("fullRowsCount", model.getFullRowsCount());

        json.put("allColumns", model.getAvailableFieldsJSON());
        json.put("enableFullDataToggle", model.getCanShowSampleData());
        json.put("isShowingFullData", model.isShowingFullData());

        json.put("launchType", model.getLaunchType());
        json.put("canUndo", model.isCanUndo());
        json.put("canRedo", model.isCanRedo());
        json.put("modeOnUndo", model.getModeOnUndo());
        json.put("modeOnRedo", model.getModeOnRedo());
        json.put("nextUndoId", model.getNextUndoId());
        json.put("nextRedoId", model.getNextRedoId());
        json.put("refreshFilterPanel", model.isFilterResetRequired());
        // Only the number of existing filters is sent here, not the filter list itself.
        json.put("numberOfExistingFilters", model.getExistingFilters().size());
        json.put("undoModeNames", model.getUndoModeNames());
        json.put("redoModeNames", model.getRedoModeNames());
        // Read from the untyped property map; when the entry is absent, JSONObject.put with a null
        // value drops the key instead of writing null.
        json.put("tempAruName", model.getPropertyMap().get("tempAruName"));

        json.put("pageOrientation", model.getPageOrientation());
        json.put("paperSize", model.getPaperSize());
        json.put("titleBarShowing", model.getTitleBarShowing());
        json.put("title", model.getTitle());

        // The flag is stored as a String in the property map, so this cast needs a String value
        // there.
        String showDisplayManager = (String) model.getPropertyMap().get("showDisplayManager");
        // A missing entry defaults to true; otherwise Boolean.valueOf gives true only for "true"
        // in any letter case, so "yes" or "1" yield false.
        json.put("showDisplayManager", showDisplayManager != null ? Boolean.valueOf(showDisplayManager) : true);
        // The action model and the ad hoc parameters are nested as JSONObjects rather than being
        // copied into this flat object.
        json.put("actionmodel", new JSONObject(model.getClientActionModelDocument()));
        json.put("adhocParameters", new JSONObject(model.getAdhocParameters()));
        json.put("isWritable", model.getIsWritable());

        return json;
    }

}
