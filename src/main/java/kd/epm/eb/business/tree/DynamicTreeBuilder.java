/*
 * Base for member selector trees built from a MemberF7Parameter. getTree returns the tree stored
 * as JSON in the page cache under getCacheTreeKey, building it through getRoot only on the first
 * call. Subclasses supply the cache key and the permission source, and use the node helpers to
 * turn data maps into nodes.
 */
package kd.epm.eb.business.tree;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * 成员选择器的动态树：按参数构建树，存入页面缓存，再次取树时从缓存读出
 */
public abstract class DynamicTreeBuilder {

    private final MemberF7Parameter f7Parameter;

    /** 是否显示根节点 */
    private boolean showRoot = true;

    protected DynamicTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
        this.f7Parameter = f7Parameter;
    }

    public MemberF7Parameter getF7Parameter() {
        return f7Parameter;
    }

    public String getTreeKey() {
        return f7Parameter.getTreeKey();
    }

    public void setShowRoot(boolean showRoot) {
        this.showRoot = showRoot;
    }

    public boolean isShowRoot() {
        return showRoot;
    }

    public abstract String getCacheTreeKey();

    /**
     * 页面缓存中的树，没有时构建并存入
     */
    public TreeNode getTree(@NotNull IPageCache pageCache) {
        // A non-empty cached value is used as is, so later changes to the parameter do not show
        // until the cache key changes or the entry is cleared. Each call deserializes a fresh
        // TreeNode.
        String cached = pageCache.get(getCacheTreeKey());
        if (StringUtils.isNotEmpty(cached)) {
            return SerializationUtils.fromJsonString(cached, TreeNode.class);
        }
        // The tree is stored only after getRoot completes, so a failure leaves nothing cached.
        TreeNode root = getRoot(pageCache);
        pageCache.put(getCacheTreeKey(), SerializationUtils.toJsonString(root));
        return root;
    }

    /**
     * The default tree is a single variable node with an empty parent id, which isRootNode treats
     * as a root.
     */
    protected TreeNode getRoot(@NotNull IPageCache pageCache) {
        return new EbTreeNode("", IDUtils.toString(F7Constant.VAR_TYPE_ID),
                ResManager.loadKDString("变量", "DynamicTreeBuilder_0", "epm-eb-business"));
    }

    protected TreeNode transNode(Map<String, Object> data) {
        // parentid, id and name must be strings or absent. The whole map is kept as the node's
        // data.
        TreeNode node = new EbTreeNode((String) data.get("parentid"), (String) data.get("id"), (String) data.get("name"));
        node.setData(data);
        return node;
    }

    protected Long getNodeId(Map<String, Object> data) {
        return IDUtils.toLong(data.get("id"));
    }

    protected Long getNodeMemberId(Map<String, Object> data) {
        return IDUtils.toLong(data.get("memberid"));
    }

    /**
     * The data is ignored; isVerifyPermission applies the same answer to every node.
     */
    protected boolean hasVerifyPermission(Map<String, Object> data) {
        return isVerifyPermission();
    }

    /** 没有权限范围时不限 */
    protected boolean verifyPermission(Long nodeId) {
        // A null set means no limit, while an empty set allows no node. loadPermission is called
        // again on every check.
        Set<Long> permission = loadPermission();
        return permission == null || permission.contains(nodeId);
    }

    protected boolean isRootNode(TreeNode node) {
        return StringUtils.isEmpty(node.getParentid());
    }

    protected abstract boolean isVerifyPermission();

    protected abstract Set<Long> loadPermission();
}
