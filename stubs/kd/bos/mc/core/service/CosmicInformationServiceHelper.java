package kd.bos.mc.core.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the MC server's data centre information service, loaded by reflection: a data
 * centre's cosmic version is its cosmic_bos version in T_MC_DATACENTERVERSIONS.
 */
public class CosmicInformationServiceHelper {

    public static String getCosmicVersion(Long datacenterId) {
        String sql = "SELECT FVERSION FROM T_MC_DATACENTERVERSIONS WHERE FDATACENTERID = ? AND FPRODUCTNUMBER = 'cosmic_bos'";
        return DB.query(DBRoute.base, sql, new Object[]{datacenterId}, rs -> rs.next() ? rs.getString("FVERSION") : null);
    }
}
