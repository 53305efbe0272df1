package com.brirenex.commons.dimengine;

public class TreeNodeImpl implements TreeNode {
}
