package com.brirenex.commons.datarator;

public abstract class BaseColumnAdapter implements DataColumn {
}
