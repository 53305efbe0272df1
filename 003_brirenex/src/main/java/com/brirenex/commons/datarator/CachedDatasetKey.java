package com.brirenex.commons.datarator;

import java.io.Serializable;

public class CachedDatasetKey implements Serializable {
}
