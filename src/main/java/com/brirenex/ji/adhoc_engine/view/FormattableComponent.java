package com.brirenex.ji.adhoc_engine.view;

/**
 * Mixin adding a format and a format id, with setters returning C; the constants hold matching key
 * names.
 */
public interface FormattableComponent<C extends Component> {

	String COMPONENT_FORMAT = "format";
	String COMPONENT_FORMAT_ID = "formatId";

	String getFormat();


	@SuppressWarnings("unchecked")
	C setFormat(String format);

    String getFormatId();

    @SuppressWarnings("unchecked")
    C setFormatId(String formatId);

}
