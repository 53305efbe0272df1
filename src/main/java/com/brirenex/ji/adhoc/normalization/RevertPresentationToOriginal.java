/*
 * Undoes the presentation changes RefreshAdhocMetadataFromDS makes under data source presentation.
 * For each non-calculated field, it restores the display saved under "previous.display",
 * retranslating "$R{...}" references through the bundle, and restores the tree URI saved under
 * "adhoc.chosen.tree.uri". It then restores the tree labels, sort order and flattening flag stored
 * on the first field. The saved values stay in place after restoring, and the return value is true
 * only when no dependent reference remains unresolved.
 */
package com.brirenex.ji.adhoc.normalization;

import com.google.common.base.Strings;
import com.brirenex.commons.adhoc.AdhocField;
import com.brirenex.commons.adhoc.AdhocMetadata;
import com.brirenex.jasperserver.api.metadata.common.domain.NormalizationStrategy;
import com.brirenex.jasperserver.api.metadata.common.domain.util.RefSets;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class RevertPresentationToOriginal implements NormalizationStrategy<AdhocMetadata>{

    @Override
    public boolean normalizeReferences(AdhocMetadata holder) {
        List<AdhocField> originalList = holder.getFieldList();
        List<AdhocField> processedFields = new ArrayList<AdhocField>(originalList.size());
        for(AdhocField field : originalList){
            if(field.isCalculated()){
                processedFields.add(field);
                continue;
            }
            String previousDisplay = field.getProperty("previous.display");
            // A field never refreshed has no saved display and keeps its current one.
            if(!Strings.isNullOrEmpty(previousDisplay)) {
                field.getDisplay();
                field.setDisplay(previousDisplay);
                // A stored reference such as "$R{price.label}" gives the key "price.label"
                // (characters 3 up to the last one). If the bundle is null or lacks the key, the
                // current translated display is kept. A plain display leaves the translated
                // display untouched.
                if (previousDisplay.startsWith("$R{") && previousDisplay.endsWith("}")) {
                    String displayId = previousDisplay.substring(3, previousDisplay.length() - 1);
                    ResourceBundle bundle = holder.getBundle();
                    if(bundle != null) {
                        try{
                            String translatedDisplay = (String)bundle.getObject(displayId);
                            field.setTranslatedDisplay(translatedDisplay);
                        }catch (NullPointerException nullPointerException){
                            //bundle object cannot be found. keep current translated display
                        }catch (MissingResourceException missingResourcesException) {
                            //bundle identifier cannot be found. keep current translated display
                        }
                    }
                }
            }
            String previousTreeUri = field.getProperty("adhoc.chosen.tree.uri");
            if (!Strings.isNullOrEmpty(previousTreeUri)) {
                field.setProperty("adhoc.tree.uri", previousTreeUri);
            }
            processedFields.add(field);
        }
        if (!processedFields.isEmpty()) {
            // The fields are added in order and unchanged in identity, so this is also the first
            // processed field, where the tree-wide properties live.
            AdhocField firstField = originalList.get(0);
            String previousTreeLabelsDisplay = firstField.getProperty("adhoc.chosen.tree.labels");
            if (!Strings.isNullOrEmpty(previousTreeLabelsDisplay)) {
                firstField.setProperty("adhoc.tree.labels", previousTreeLabelsDisplay);
            }

            String previousTreeOrder = firstField.getProperty("adhoc.chosen.tree.order");
            if (!Strings.isNullOrEmpty(previousTreeOrder)) {
                firstField.setProperty("semantic.tree.sort.order", previousTreeOrder);
            }

            String previousTreeIsFlat = firstField.getProperty("adhoc.chosen.tree.is.flattened");
            if (!Strings.isNullOrEmpty(previousTreeIsFlat)) {
                firstField.setProperty("slIsTableAsList", previousTreeIsFlat);
            }
        }

        holder.setFieldList(processedFields);
        return !RefSets.hasUnresolved(holder.getDependentReferences());
    }


}
