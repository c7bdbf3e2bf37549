/*
 * After a successful upgrade on an Oracle base database, hands a fixed list of MC tables to
 * ScriptRepairer.repairLangField, each paired with its multi-language table and a column name.
 * Non-Oracle databases and failed upgrades return without doing anything, and any error is logged
 * rather than thrown.
 */
package kd.bos.mc.selfupgrade.listener;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.ScriptRepairer;
import kd.bos.mc.selfupgrade.model.LangField;

import org.slf4j.Logger;

/**
 * 修复MC相关表的多语言字段，仅支持oracle
 */
public class LangFieldCompatibleListener implements UpgradeLifeCycleListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(LangFieldCompatibleListener.class);
    /**
     * Column name shared by every entry except the self-config table, which uses FKEY.
     */
    private static final String F_NAME = "FNAME";

    @Override
    public void end(ResultData resultData) {
        if (!resultData.isSuccess()) {
            return;
        }
        try {
            // The database type is read inside the try, so a failure to read it is also only
            // logged.
            DBType dbType = DB.getDBType(DBRoute.base);
            if (dbType != DBType.Oracle) {
                return;
            }
            ScriptRepairer scriptRepairer = new ScriptRepairer();
            scriptRepairer.repairLangField(getFields());
        } catch (Throwable ex) {
            LOGGER.error("LangFieldCompatible Failed", ex);
        }
    }


    /**
     * Builds a fresh list of 14 entries in a fixed order on each call; each entry pairs a main
     * table with its _L table and the column passed to the repairer.
     */
    private List<LangField> getFields() {
        List<LangField> fields = new ArrayList<>();
        fields.add(new LangField("T_MC_ENVIRONMENT", "T_MC_ENVIRONMENT_L", F_NAME));
        fields.add(new LangField("T_MC_MACHINE", "T_MC_MACHINE_L", F_NAME));
        fields.add(new LangField("T_MC_DBCONNECTION", "T_MC_DBCONNECTION_L", F_NAME));
        fields.add(new LangField("T_MC_ARCHIVEKEY", "T_MC_ARCHIVEKEY_L", F_NAME));
        fields.add(new LangField("T_MC_DBKEY", "T_MC_DBKEY_L", F_NAME));
        fields.add(new LangField("T_MC_DBCENTERTEMPLATE", "T_MC_DBCENTERTEMPLATE_L", F_NAME));
        fields.add(new LangField("T_MC_DATACENTER", "T_MC_DATACENTER_L", F_NAME));
        fields.add(new LangField("T_MC_COMMONCONF", "T_MC_COMMONCONF_L", F_NAME));
        fields.add(new LangField("T_MC_LICENSE_FILE", "T_MC_LICENSE_FILE_L", F_NAME));
        fields.add(new LangField("T_MC_LICENSE_PROPERTY", "T_MC_LICENSE_PROPERTY_L", F_NAME));
        fields.add(new LangField("T_MC_LICENSEGROUP", "T_MC_LICENSEGROUP_L", F_NAME));
        fields.add(new LangField("T_MC_KMS_MODE", "T_MC_KMS_MODE_L", F_NAME));
        fields.add(new LangField("T_MC_SELFCONF", "T_MC_SELFCONF_L", "FKEY"));
        fields.add(new LangField("T_MC_KMS", "T_MC_KMS_L", F_NAME));

        return fields;
    }
}
