package com.brirenex.commons.datarator;

import java.io.Serializable;

public class CachedData implements Serializable {
}
