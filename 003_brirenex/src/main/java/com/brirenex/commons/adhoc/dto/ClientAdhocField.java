package com.brirenex.commons.adhoc.dto;

public class ClientAdhocField {
}
