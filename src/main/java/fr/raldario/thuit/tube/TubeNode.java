/*
 * Links tube nodes into a chain toward a root through parent references, and scores each node by
 * the number of distinct tube and group pairs on the path from it up to the root. The score is
 * computed once, when setParent is called, so later changes higher in the chain do not update it.
 * Nodes with a null tube or group, such as the no-argument root, are not counted.
 */
package fr.raldario.thuit.tube;

import java.util.HashSet;
import java.util.Set;

public class TubeNode {
	private final String mTube;
	private final Long mGroupId;

	private TubeNode mParent;
	private int mValue;
	
	public TubeNode() {
		this(null, null);
	}

	public TubeNode(String pTube, Long pGroupId) {
		mTube = pTube;
		mGroupId = pGroupId;
	}

	public TubeNode getParent() {
		return mParent;
	}

	public void setParent(TubeNode pParent) {
		mParent = pParent;
		calcValue();
	}

	/**
	 * Walks from this node to the root and collects nodes in a set; because equality uses only
	 * tube and group, repeated pairs count once. For example, the chain (t1,g1) -> (t1,g1) ->
	 * (t2,g1) -> empty root scores 2.
	 */
	private void calcValue() {
		final Set<TubeNode> tubes = new HashSet<>();

		TubeNode root = this;
		do {
			if(root.mTube != null && root.mGroupId != null) {
				tubes.add(root);
			}
			root = root.mParent;
		} while(root != null);
		
		mValue = tubes.size();
	}

	public int getValue() {
		return mValue;
	}

	public String getTube() {
		return mTube;
	}

	public Long getGroupId() {
		return mGroupId;
	}

	/**
	 * Equality ignores parent and value, so nodes at different depths with the same tube and group
	 * are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof TubeNode)) {
			return false;
		}

		TubeNode tubeNode = (TubeNode) o;

		if (mTube != null ? !mTube.equals(tubeNode.mTube) : tubeNode.mTube != null) {
			return false;
		}
		return mGroupId != null ? mGroupId.equals(tubeNode.mGroupId) : tubeNode.mGroupId == null;
	}

	@Override
	public int hashCode() {
		int result = mTube != null ? mTube.hashCode() : 0;
		result = 31 * result + (mGroupId != null ? mGroupId.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "TubeNode{" +
				"tube='" + mTube + '\'' +
				", groupId=" + mGroupId +
				", value=" + mValue +
				'}';
	}
}
