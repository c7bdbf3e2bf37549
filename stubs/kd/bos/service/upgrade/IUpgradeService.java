package kd.bos.service.upgrade;

/**
 * Stand-in for the kd.bos upgrade framework's plugin interface, called after a package's SQL has run.
 */
public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
