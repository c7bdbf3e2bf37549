/*
 * Inserts T_MC_MACHINE rows for the test sshd and returns each new id, which tests store as the
 * static resource machine. Host, user and private key come from environment variables.
 */
package kd.bos.mc.selfupgrade;

import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import org.apache.commons.io.FileUtils;

/**
 * A row of the MC's machine table for the sshd that .ci/sshd.sh starts (settings MC_SSH_HOST,
 * MC_SSH_PORT, MC_SSH_USER, MC_SSH_KEY).
 */
public class TestMachine {

    public static long ssh() throws IOException {
        // assumeTrue skips the calling test, rather than failing it, when MC_SSH_PORT is unset.
        assumeTrue("no sshd: source .ci/sshd.sh", System.getenv("MC_SSH_PORT") != null);
        return add(Integer.parseInt(System.getenv("MC_SSH_PORT")));
    }

    public static long add(int port) throws IOException {
        long id = DB.genLongId("T_MC_MACHINE");
        DB.execute(DBRoute.base, "INSERT INTO T_MC_MACHINE (FID, FIP, FPORT, FUSERNAME, FPRIVATEKEY) VALUES (?, ?, ?, ?, ?)",
                new Object[]{id, System.getenv("MC_SSH_HOST"), port, System.getenv("MC_SSH_USER"),
                        FileUtils.readFileToString(new File(System.getenv("MC_SSH_KEY")), StandardCharsets.UTF_8)});
        return id;
    }
}
