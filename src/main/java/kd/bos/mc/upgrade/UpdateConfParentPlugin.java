/*
 * Upgrade step that rebuilds the full path of every common configuration row in T_MC_COMMONCONF.
 * It loads all rows and splits them into inner nodes and leaves, then records each node's parent
 * id and number in instance maps. Node paths are built by walking parent links recursively, and
 * each leaf takes the stored path of its parent node. All new paths are written back in one batch
 * update. The three steps must run in that order, because each one reads maps filled by the one
 * before.
 */
package kd.bos.mc.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

/**
 * 更新公共配置的全路径插件
 */
public class UpdateConfParentPlugin implements IUpgradeService {

    /**
     * Maps a node id to its numeric parent id. Nodes whose parent is not numeric, such as root_id,
     * get no entry, and that ends the upward walk in getPath.
     */
    private Map<Long, Long> idMap = new HashMap<>();
    private Map<Long, String> idNumberMap = new HashMap<>();
    /**
     * Maps a node id to that node's own path, including its own number; setNodePath fills it and
     * setLeafPath reads it.
     */
    private Map<Long, String> idPathMap = new HashMap<>();
    /**
     * Counts the rows queued for update; the result log reports it.
     */
    private int count = 0;
    private static final String ROOT_PATH = "/root";

    /**
     * Runs the step on a fresh instance so the maps start empty; the instance method does not read
     * its four arguments, so empty strings are passed.
     */
    public static boolean afterExecuteSqlWithResult() {
        UpgradeResult rs = new UpdateConfParentPlugin()
                .afterExecuteSqlWithResult(StringUtils.getEmpty(), StringUtils.getEmpty(), StringUtils.getEmpty(), StringUtils.getEmpty());
        return rs.isSuccess();
    }

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        String sql = "SELECT FID, FNUMBER, FPARENT, FISLEAF, FPATH FROM T_MC_COMMONCONF;";
        List<DynamicObject> cfs = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.base, sql)) {
            while (ds.hasNext()) {
                Row next = ds.next();
                final DynamicObjectType type = EntityMetadataCache.getDataEntityType("common_conf_entity");
                final DynamicObject cf = (DynamicObject) type.createInstance();
                cf.set("id", next.getLong("FID"));
                cf.set("number", next.getString("FNUMBER"));
                cf.set("parent", next.getString("FPARENT"));
                cf.set("isleaf", next.getBoolean("FISLEAF"));
                cf.set("path", next.getString("FPATH"));
                cfs.add(cf);
            }
        }
        final List<DynamicObject> nodes = new ArrayList<>();
        final List<DynamicObject> leaves = new ArrayList<>();
        for (final DynamicObject cf : cfs) {
            final boolean isLeaf = cf.getBoolean("isleaf");
            if (isLeaf) {
                leaves.add(cf);
                continue;
            }
            nodes.add(cf);
        }
        final List<Object[]> paramsList = new ArrayList<>(cfs.size());
        setNodeDataMap(nodes);
        setNodePath(nodes, paramsList);
        setLeafPath(leaves, paramsList);
        if (!paramsList.isEmpty()) {
            sql = "UPDATE T_MC_COMMONCONF SET FPATH = ? WHERE FID = ?";
            DB.executeBatch(DBRoute.base, sql, paramsList);
        }
        final UpgradeResult ur = new UpgradeResult();
        ur.setLog(ResManager.loadKDString("公共配置项全路径初始化完成。处理数：%s", "UpdateConfParentPlugin_0",
                "bos-mc-selfupgrade", count));
        ur.setSuccess(true);
        return ur;
    }

    private void setLeafPath(List<DynamicObject> leaves, List<Object[]> paramList) {
        for (DynamicObject leaf : leaves) {
            String parent = leaf.getString("parent");
            long leafParentId = ("root_id".equals(parent) ? 0L : Long.parseLong(parent));
            String parentPath = idPathMap.get(leafParentId);
            // A leaf is skipped, and keeps its old FPATH, when its parent has no stored node path;
            // this includes parent root_id, which maps to 0.
            if (StringUtils.isEmpty(parentPath)) {
                continue;
            }
            String path = ROOT_PATH + parentPath;
            paramList.add(new Object[]{path, leaf.get("id")});
            count++;
        }
    }

    private void setNodePath(List<DynamicObject> nodes, List<Object[]> paramList) {
        for (DynamicObject node : nodes) {
            String parent = node.getString("parent");
            // root_id maps to 0, which getPath treats as the top; any other non-numeric parent
            // makes Long.parseLong throw.
            long parentId = ("root_id".equals(parent) ? 0L : Long.parseLong(parent));
            // Example: node id 1 with number a and parent root_id, and node id 2 with number b and
            // parent 1. Node 1 gets /root and stores /a. Node 2 gets /root/a and stores /a/b, so a
            // leaf under node 2 later gets /root/a/b.
            String path = ROOT_PATH + getPath(parentId, StringUtils.getEmpty());
            paramList.add(new Object[]{path, node.get("id")});
            count++;
            long nodeId = node.getLong("id");
            idPathMap.put(nodeId, getPath(nodeId, StringUtils.getEmpty()));
        }
    }

    /**
     * Prepends /number for the id, or /id when no number is known, then recurses to the parent
     * until the id is 0 or has no recorded parent.
     */
    private String getPath(long id, String currentPaths) {
        if (id == 0L) {
            return currentPaths;
        }
        String number = idNumberMap.get(id);
        if (StringUtils.isEmpty(number)) {
            number = String.valueOf(id);
        }
        currentPaths = "/" + number + currentPaths;
        final Long parentId = idMap.get(id);
        if (Objects.isNull(parentId)) {
            return currentPaths;
        }
        return getPath(parentId, currentPaths);
    }

    private void setNodeDataMap(List<DynamicObject> nodes) {
        for (DynamicObject node : nodes) {
            final long id = node.getLong("id");
            final String number = node.getString("number");
            final String parent = node.getString("parent");
            if (StringUtils.isNumeric(parent)) {
                idMap.put(id, Long.valueOf(parent));
            }
            idNumberMap.put(id, number);
        }
    }

    static class CommonConfEntity {
        public static final String ENTITY_NAME = "common_conf_entity";
        public static final String ID = "id";
        public static final String NUMBER = "number";
        public static final String PARENT = "parent";
        public static final String IS_LEAF = "isleaf";
        public static final String PATH = "path";
    }
}
