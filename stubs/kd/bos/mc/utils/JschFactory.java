package kd.bos.mc.utils;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Stand-in for the MC server's SSH session factory, loaded by reflection: connects to a machine of
 * the MC's machine table (T_MC_MACHINE) by its id.
 */
public class JschFactory {

    public static JschUtils getJschUtils(long machineId) {
        String sql = "SELECT FIP, FPORT, FUSERNAME, FPASSWORD, FPRIVATEKEY FROM T_MC_MACHINE WHERE FID = ?";
        JschUtils utils = DB.query(DBRoute.base, sql, new Object[]{machineId}, rs -> rs.next()
                ? new JschUtils(rs.getString("FIP"), rs.getInt("FPORT"), rs.getString("FUSERNAME"),
                rs.getString("FPASSWORD"), rs.getString("FPRIVATEKEY"))
                : null);
        if (utils == null) {
            throw new KDException(new ErrorCode("701", "machine " + machineId + " not found"));
        }
        return utils;
    }
}
