/*
 * Tree node type for the tree builders; it adds only constructors to TreeNode.
 */
package kd.epm.eb.business.tree;

import kd.bos.entity.tree.TreeNode;

/**
 * 预算的树节点
 */
public class EbTreeNode extends TreeNode {

    public EbTreeNode() {
    }

    public EbTreeNode(String parentid, String id, String text) {
        super(parentid, id, text);
    }
}
