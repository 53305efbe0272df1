package com.brirenex.commons.dimengine;

public interface DataDiscriminator {
}
