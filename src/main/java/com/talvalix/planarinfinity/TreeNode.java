/*
 * Holds one node of a tree of labelled entries, each tied to a RunIndex, with expand and select
 * flags for display.
 */
package com.talvalix.planarinfinity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class TreeNode {

	boolean mExpanded;

	TreeNode mParent;

	final List<TreeNode> children = new ArrayList<>(0);

	final String mValue;
	final RunIndex runIndex;

	boolean mSelected;

	static TreeNode root() {
		// A root has a null label and a null RunIndex.
		return new TreeNode(null, null);
	}

	TreeNode(final String pText, final RunIndex id) {
		mValue = pText;
		runIndex = id;
	}

	void addChild(final TreeNode child) {
		// Setting the parent here keeps getParent consistent with the child list.
		child.mParent = this;
		children.add(child);
	}

	List<TreeNode> getChildren() {
		// Read-only view, so children can be added only through addChild, which also sets the
		// parent.
		return Collections.unmodifiableList(children);
	}

	TreeNode getChild(final int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
		return getChildren().get(index);
	}

	int size() {
		return children.size();
	}

	TreeNode getParent() {
		return mParent;
	}

	String getValue() {
		return mValue;
	}

	boolean isExpanded() {
		return mExpanded;
	}

	void setExpanded(final boolean expanded) {
		mExpanded = expanded;
	}

	void setSelected(final boolean pSelected) {
		mSelected = pSelected;
	}

	boolean isSelected() {
		return mSelected;
	}
}
