package kd.bos.mc.example;

import com.alibaba.fastjson.JSON;

import java.io.File;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.selfupgrade.SelfParamsHelper;
import kd.bos.mc.selfupgrade.SelfUpgradeController;

/**
 * 示例：代替宿主（MC服务）完成它的部分 —— 配置自升级参数，再依次调用自升级API并打印结果。
 * <p>
 * 用法：SelfUpgradeExample [补丁仓库目录]，默认 example/warehouse
 */
public class SelfUpgradeExample {

    public static void main(String[] args) throws Exception {
        String warehouse = new File(args.length > 0 ? args[0] : "example/warehouse").getAbsolutePath();
        configure(SelfParamsHelper.PATCH_WAREHOUSE_PATH, warehouse);
        configure(SelfParamsHelper.PATCH_WAREHOUSE_URL, warehouse);

        print("getPatchDescription", SelfUpgradeController.getPatchDescription());
        print("getPatchVersion", SelfUpgradeController.getPatchVersion());
        print("checkVersions", SelfUpgradeController.checkVersions());
    }

    /**
     * 保存MC自维护配置项（T_MC_SELFCONF / T_MC_SELFCONF_L），值为null时删除
     */
    public static void configure(String key, String value) {
        DB.execute(DBRoute.base, "DELETE FROM T_MC_SELFCONF WHERE FKEY = ?", new Object[]{key});
        DB.execute(DBRoute.base, "DELETE FROM T_MC_SELFCONF_L WHERE FKEY = ?", new Object[]{key});
        if (value == null) {
            return;
        }
        long id = DB.genLongId("T_MC_SELFCONF");
        DB.execute(DBRoute.base, "INSERT INTO T_MC_SELFCONF (FID, FKEY, FVALUE) VALUES (?, ?, ?)",
                new Object[]{id, key, value});
        DB.execute(DBRoute.base, "INSERT INTO T_MC_SELFCONF_L (FPKID, FID, FLOCALEID, FKEY) VALUES (?, ?, 'zh_CN', ?)",
                new Object[]{DB.genStringId("T_MC_SELFCONF_L"), id, key});
    }

    private static void print(String call, Object result) {
        System.out.println("== " + call);
        System.out.println(result instanceof String ? result : JSON.toJSONString(result, true));
    }
}
