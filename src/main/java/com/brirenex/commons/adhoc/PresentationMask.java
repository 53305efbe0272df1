/*
 * Holds one offered format mask as three immutable strings; equality and hashing look only at the
 * id and the mask, so the example text never affects whether two masks match.
 */
package com.brirenex.commons.adhoc;

import java.io.Serializable;
import java.util.Objects;

/**
 * A format mask offered to users: its id, the localized mask and an example value formatted with
 * it.
 */
public class PresentationMask implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String mask;
    private final String example;

    public PresentationMask(String id, String mask, String example) {
        this.id = id;
        this.mask = mask;
        this.example = example;
    }

    public String getId() {
        return id;
    }

    public String getMask() {
        return mask;
    }

    public String getExample() {
        return example;
    }

    /**
     * Two masks with the same id and mask but different example texts are equal, so a hash set
     * keeps whichever of them was added first.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PresentationMask)) return false;
        PresentationMask that = (PresentationMask) o;
        return Objects.equals(id, that.id) && Objects.equals(mask, that.mask);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, mask);
    }
}
