package com.brirenex.commons.commonQuery;

public class DomELQueryField implements CommonQueryField<String> {
}
