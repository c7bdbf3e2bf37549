package kd.bos.metadata.dao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain stand-in for the kd.bos platform's metadata designer store. Deploying a form design and
 * rebuilding runtime metadata are the platform's own work: here they are only logged.
 */
public class MetadataDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetadataDao.class);

    public static void deployMetadata(String dym, String isv, String version) {
        if (dym == null) {
            throw new IllegalArgumentException("metadata is null");
        }
        LOGGER.info("deploy metadata of {} characters", dym.length());
    }

    public static void rebuildMetaOfDiffVerById(String metaId) {
        LOGGER.info("rebuild runtime metadata {}", metaId);
    }

    public static void rebuildRuntimeMetaByNumber(String number) {
        LOGGER.info("rebuild runtime metadata of {}", number);
    }
}
