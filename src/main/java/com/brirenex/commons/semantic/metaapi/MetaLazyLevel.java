/*
 * A level whose contents can be loaded on demand, with a flag telling whether loading has
 * happened.
 */
package com.brirenex.commons.semantic.metaapi;

public interface MetaLazyLevel extends MetaLevel {

    public boolean isLoaded();

    public void load();
}
