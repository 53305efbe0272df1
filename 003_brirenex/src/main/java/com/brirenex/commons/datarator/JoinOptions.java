package com.brirenex.commons.datarator;

import java.io.Serializable;

public class JoinOptions implements Serializable {
}
