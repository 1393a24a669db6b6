/*
 * Builds the variable tree for a member F7 picker. getRoot queries variable rows through
 * VarTreeUtils, optionally leaving out system variables, and passes them to transVarTreeNodes.
 * That method turns the rows into nodes, drops the ones that fail the data-permission check, links
 * each child to its parent and returns the nodes carrying the variable-type id. getRoot then
 * decides what the tree root is from how many such nodes came back. hasVar answers whether any
 * variable exists without building a tree.
 */
package kd.epm.eb.business.tree;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.member.f7.VarTreeUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class VarTreeBuilder extends DynamicTreeBuilder {

    protected VarTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
        super(f7Parameter);
    }

    public static VarTreeBuilder get(@NotNull MemberF7Parameter f7Parameter) {
        return new VarTreeBuilder(f7Parameter);
    }

    @Override
    public String getCacheTreeKey() {
        // A non-empty tree key is appended so that trees with different keys get separate cache
        // entries. For example, tree key "A" gives "CACHE_F7_TREE_VAR_NODE_DATA_A".
        if (StringUtils.isNotEmpty(this.getTreeKey())) {
            return "CACHE_F7_TREE_VAR_NODE_DATA_" + this.getTreeKey();
        }
        return "CACHE_F7_TREE_VAR_NODE_DATA";
    }

    @Override
    protected TreeNode getRoot(@NotNull IPageCache pageCache) {
        MemberF7Parameter f7Param = getF7Parameter();
        //变量节点集
        List<TreeNode> nodes = new ArrayList<>(16);
        // When variables are not shown, nodes stays empty and the placeholder root below is
        // returned.
        if (f7Param.isShowVariable()) {
            boolean needSysvar = true;
            // Only the exact cached string "false" turns system variables off; a missing entry or
            // any other value keeps them.
            if ("false".equals(pageCache.get("treeNeedSysVar"))) {
                needSysvar = false;
            }
            //查询业务点上的变量数据
            List<Map<String, Object>> varTreeData = VarTreeUtils.queryVariableData(f7Param, needSysvar);
            if (CollectionUtils.isNotEmpty(varTreeData)) {
                //转换变量节点
                nodes.addAll(transVarTreeNodes(varTreeData));
            }
        }

        TreeNode root;
        // One variable root is used directly as the tree root. No nodes gives an empty placeholder
        // root under the variable-type id. Several are hung under the root built by the parent
        // class.
        if (nodes.size() == 1) {
            //关闭了系统变量，单根变量，变量根当做根节点
            root = nodes.get(0);
            // Clearing the parent id makes the single node top-level.
            root.setParentid("");
        } else if (nodes.isEmpty()) {
            //默认的变量根节点，空树呈现
            root = new EbTreeNode("", IDUtils.toString(F7Constant.VAR_TYPE_ID), ResManager.loadKDString("变量", "DynamicTreeBuilder_0", "epm-eb-business", new Object[0]));

        } else {

            // The parent-class root only serves as a container here, so it is hidden.
            setShowRoot(false);
            //系统变量
            root = super.getRoot(pageCache);

            //系统变量下的变量（多根变量，系统变量当做根）
            for (TreeNode child : nodes) {
                child.setParentid(root.getId());
                root.addChild(child);
            }
        }
        return root;
    }

    /**
     * 转换tree节点
     *
     * @param varTreeData
     * @return
     */
    private List<TreeNode> transVarTreeNodes(List<Map<String, Object>> varTreeData) {
        TreeNode root = null;
        //是否是视图
        boolean hasView = getF7Parameter().isView();

        // Every node is put into this map before any linking, so a child can find its parent even
        // when the parent's row comes later. The linked map keeps the query order for child
        // insertion.
        Map<String, TreeNode> tmpNodeMap = Maps.newLinkedHashMapWithExpectedSize(varTreeData.size());

        // 权限校验结果
        Set<String> noPermission = Sets.newLinkedHashSet();
        for (Map<String, Object> data : varTreeData) {

            TreeNode node = transNode(data);

            //检查数据权限
            Long nodeId = hasView ? getNodeMemberId(data) : getNodeId(data);

            // A node is kept when its row needs no verification, when it passes verifyPermission,
            // or when it is a root node.
            if (hasVerifyPermission(data) && !verifyPermission(nodeId) && !isRootNode(node)) {
                noPermission.add(nodeId.toString());
            }
            tmpNodeMap.put(node.getId(), node);
        }
        // Denied nodes are removed before linking. A child of a removed node therefore finds no
        // parent and falls into the reattachment rule below.
        if (!noPermission.isEmpty()) {
            for (String nodeId : noPermission) {
                tmpNodeMap.remove(nodeId);
            }
        }

        List<TreeNode> nodes = Lists.newLinkedList();

        //节点按层级缓存
        for (TreeNode node : tmpNodeMap.values()) {

            // Only nodes whose id equals the variable-type id are returned; every other node is
            // reachable only as a child.
            if (F7Constant.VAR_TYPE_ID.toString().equals(node.getId())) {
                //如果是根节点
                if (root == null) {
                    root = node;
                }
                nodes.add(node);
                continue;
            }
            TreeNode parent = tmpNodeMap.get(node.getParentid());
            // When the parent is not in the map, a non-group node (grouptype other than "2") is
            // moved under the SINGLE_VAR_ID node. If that node is absent too, or the node is a
            // group, it is attached nowhere and drops out of the tree.
            if (parent != null) {
                //如果找到了父节点
                parent.addChild(node);
            } else if (!"2".equals(((Map) node.getData()).get("grouptype"))) {
                //找不到父节点。并且不是组，其父节点视为固定根节点
                node.setParentid(F7Constant.SINGLE_VAR_ID.toString());
                parent = tmpNodeMap.get(node.getParentid());
                if (parent != null) {
                    parent.addChild(node);
                }
            }
        }
        return nodes;
    }


    /**
     * Reports false to the inherited permission hook, and loadPermission below supplies no id set.
     */
    @Override
    protected boolean isVerifyPermission() {
        return false;
    }

    @Override
    protected Set<Long> loadPermission() {
        return null;
    }

    /**
     * 是否有变量
     *
     * @return
     */
    public boolean hasVar() {
        MemberF7Parameter f7Parameter = getF7Parameter();
        if (!f7Parameter.isShowVariable()) {
            return false;
        }

        // For the entity dimension with system variables shown, this returns true without
        // querying.
        if (f7Parameter.isShowSysVar() && f7Parameter.getDimensionNumber().equals(SysDimensionEnum.Entity.getNumber())) {
            // 维度为实体维 且开启系统变量，不查询其他变量
            return true;
        }

        // System variables are excluded here, so only the other variables decide the result.
        List<Map<String, Object>> maps = VarTreeUtils.queryVariableData(f7Parameter, false);
        if (!maps.isEmpty()) {
            return true;
        }
        return false;
    }
}
