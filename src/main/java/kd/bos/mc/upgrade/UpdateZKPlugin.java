/*
 * Rebuilds the ZooKeeper connection tables from enabled environments as an upgrade step. It
 * queries each enabled environment together with its zh_CN and zh_TW names, then deletes every
 * existing T_MC_ZOOKEEPER and T_MC_ZOOKEEPER_L row. For each environment it inserts one ZooKeeper
 * row and two localized name rows, then points the environment's FZOOKEEPER at the new id. The
 * step is marked failed if any of these statements returns false or any exception is thrown.
 */
package kd.bos.mc.upgrade;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class UpdateZKPlugin implements IUpgradeService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateZKPlugin.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult ur = new UpgradeResult();
        // Starts true, so with no enabled environments the step reports success without any log
        // message.
        ur.setSuccess(true);
        //查询环境信息
        String sqlEnv =
                "SELECT TMELC.FNAME AS FNAME_CN,TMELT.FNAME AS FNAME_TW,TME.FNUMBER,TME.FZKURL,"
                + "TME.FZKROOTPATH,TME.FZKUSERNAME,TME.FZKPASSWORD "
                + "FROM T_MC_ENVIRONMENT TME,"
                + "(SELECT FID,FNAME FROM T_MC_ENVIRONMENT_L WHERE FLOCALEID = 'ZH_CN') TMELC,"
                + "(SELECT FID,FNAME FROM T_MC_ENVIRONMENT_L WHERE FLOCALEID = 'ZH_TW') TMELT "
                + "WHERE TME.FENABLE = '1' AND TMELC.FID = TME.FID AND TMELT.FID = TME.FID";
        
        // Both tables are emptied before inserting, so rerunning the step replaces the ZooKeeper
        // rows rather than duplicating them.
        String sqlDel = "DELETE FROM T_MC_ZOOKEEPER";
        String sqlDel_l = "DELETE FROM T_MC_ZOOKEEPER_L";
        
        try (DataSet envs = DB.queryDataSet(this.getClass().getName(), DBRoute.base, sqlEnv)) {
        	//先删除所有的zk 信息
            DB.execute(DBRoute.base, sqlDel);
            DB.execute(DBRoute.base, sqlDel_l);
            
            while (envs.hasNext()) {
            	
            	// One numeric id is shared by the ZooKeeper row, the FID of both language rows and
            	// the environment's FZOOKEEPER.
            	long zkId = DB.genLongId("T_MC_ZOOKEEPER");
            	
            	//最后一位要+1，添加繁体的记录。
            	String pkId_CN = DB.genStringId("T_MC_ZOOKEEPER");
            	// The zh_TW key is the zh_CN key with its last character raised by one code point,
            	// so one generated id serves both rows; for example, a key ending in 'a' yields
            	// one ending in 'b'.
            	char end = pkId_CN.charAt(pkId_CN.length() - 1);
            	char nextEnd = (char) (end + 1);
            	String pkId_TW = StringUtils.removeEnd(pkId_CN, String.valueOf(end)) + nextEnd;
            	
            	//把\转义为\\
            	pkId_CN = StringUtils.replace(pkId_CN, "\\", "\\\\");
            	pkId_TW = StringUtils.replace(pkId_TW, "\\", "\\\\");
            	
                Row env = envs.next();

                String envNumber = env.getString("FNUMBER");
                String zkName_CN = env.getString("FNAME_CN") + "的ZK";
                String zkName_TW = env.getString("FNAME_TW") + "的ZK";
                String zkUrl = env.getString("FZKURL");
                String zkRootPath = env.getString("FZKROOTPATH");
                // A root path longer than one character loses a trailing slash, so "/kd/" becomes
                // "/kd", while "/" on its own is kept.
                if(StringUtils.length(zkRootPath) > 1) {
                	zkRootPath = StringUtils.removeEnd(zkRootPath, "/");
                }
                // The version is always stored empty, and a null or empty user name or password is
                // stored as an empty string.
                String zkVersion = "";
                String zkUserName = StringUtils.defaultIfEmpty(env.getString("FZKUSERNAME"), "");
                String zkPassword = StringUtils.defaultIfEmpty(env.getString("FZKPASSWORD"), "");

                //生成zookeeper的语句
                String sqlNewZK = "INSERT INTO T_MC_ZOOKEEPER (FID,FURL,FROOTPATH,FVERSION,FUSERNAME,FPASSWORD) "
                									+ "VALUES (?,?,?,?,?,?)";
                
                String sqlNewZK_L = "INSERT INTO T_MC_ZOOKEEPER_L (FPKID,FID,FLOCALEID,FNAME) "
						+ "VALUES (?,?,?,?)";
                
                
                String sqlUpdateEnv = "UPDATE T_MC_ENVIRONMENT SET FZOOKEEPER = ? WHERE FNUMBER = ?";
                
                boolean newZK = DB.execute(DBRoute.base, sqlNewZK, new Object[]{zkId,zkUrl,zkRootPath,zkVersion,zkUserName,zkPassword });
                
                boolean newZK_L_CN = DB.execute(DBRoute.base, sqlNewZK_L, new Object[]{pkId_CN,zkId,"zh_CN",zkName_CN});
                boolean newZK_L_TW = DB.execute(DBRoute.base, sqlNewZK_L, new Object[]{pkId_TW,zkId,"zh_TW",zkName_TW});
                
                boolean updateEnv = DB.execute(DBRoute.base, sqlUpdateEnv, new Object[]{zkId,envNumber});
                
                // Each environment rewrites the log, so the message reflects the last one.
                // Including ur.isSuccess() in the check keeps an earlier failure from being turned
                // back into success.
                if (newZK && newZK_L_TW && newZK_L_CN && updateEnv && ur.isSuccess()) {
                    ur.setLog(ResManager.loadKDString("同步zk信息成功", "UpdateZKPlugin_1", "bos-mc-selfupgrade"));
                    ur.setSuccess(true);
                } else {
                    ur.setLog(ResManager.loadKDString("同步zk信息失败", "UpdateZKPlugin_2", "bos-mc-selfupgrade"));
                    ur.setSuccess(false);
                }
            }
        } catch (Exception ex) {
            // Any exception, including one from the query or the deletes, fails the whole step
            // regardless of how many environments were already written.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            ur.setLog(ResManager.loadKDString("同步zk信息失败", "UpdateZKPlugin_2", "bos-mc-selfupgrade"));
            ur.setSuccess(false);
        }
        return ur;
    }
}
