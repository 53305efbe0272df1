/*
 * Field view model that adds a function name and a measure flag, which starts false; Jackson's
 * @JsonAutoDetect with default settings governs how its properties are serialized.
 */
package com.brirenex.ji.adhoc;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect()
public class ViewModelMeasure extends ViewModelField {

    private String function;
    private boolean isMeasure = false;

    public ViewModelMeasure(){
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public boolean isMeasure() {
        return isMeasure;
    }

    public void setMeasure(boolean measure) {
        isMeasure = measure;
    }
}
