package com.brirenex.commons.dimengine;

import java.util.ArrayList;

public class TreePath extends ArrayList<String> {
}
