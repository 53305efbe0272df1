/*
 * Converts sub-filter sources to filter hints and back, pairing the two data-chooser sources with
 * the shared editable and shared locked hints.
 */
package com.brirenex.ji.adhoc_engine.migration;

import com.brirenex.ji.adhoc.strategy.SubFilter;
import com.brirenex.ji.adhoc_engine.query.filter.Hint;

public class SubFilterSourceToFilterHintMapper {

  /**
   * COMPLEX and any source not listed map to COMPLEX. A null argument throws NullPointerException
   * at the switch.
   */
  public static Hint toHint(SubFilter.Source filterSource) {
    Hint hint;
    switch (filterSource) {
      case DATA_CHOOSER_PROMPT:
        hint = Hint.SHARED_EDITABLE;
        break;
      case DATA_CHOOSER_NO_PROMPT:
        hint = Hint.SHARED_LOCKED;
        break;
      case DYNAMIC:
        hint = Hint.DYNAMIC;
        break;
      case COMPLEX:
      default:
        hint = Hint.COMPLEX;
        break;
    }
    return hint;
  }

  /**
   * Inverse of toHint for the four listed hints; any other hint falls back to the COMPLEX source.
   */
  public static SubFilter.Source toSource(Hint hint) {
    SubFilter.Source source;
    switch (hint) {
      case DYNAMIC:
        source = SubFilter.Source.DYNAMIC;
        break;
      case SHARED_EDITABLE:
        source = SubFilter.Source.DATA_CHOOSER_PROMPT;
        break;
      case SHARED_LOCKED:
        source = SubFilter.Source.DATA_CHOOSER_NO_PROMPT;
        break;
      case COMPLEX:
      default:
        source = SubFilter.Source.COMPLEX;
        break;
    }
    return source;
  }

}
