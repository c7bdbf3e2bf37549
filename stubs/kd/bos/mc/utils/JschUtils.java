package kd.bos.mc.utils;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

import org.apache.commons.io.IOUtils;

/**
 * Stand-in for the MC server's SSH helper (JSch), loaded by reflection: one connected session to a
 * machine, commands over exec channels (output and error of the last one kept), files over SFTP.
 */
public class JschUtils {

    private final Session session;
    private StringBuffer outBuffer = new StringBuffer();
    private ByteArrayOutputStream error = new ByteArrayOutputStream();
    private int exitStatus;

    public JschUtils(String host, int port, String user, String password, String privateKey) {
        try {
            JSch jsch = new JSch();
            if (privateKey != null && !privateKey.trim().isEmpty()) {
                jsch.addIdentity(user, privateKey.getBytes(StandardCharsets.UTF_8), null, null);
            }
            session = jsch.getSession(user, host, port);
            if (password != null && !password.isEmpty()) {
                session.setPassword(password);
            }
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(10000);
        } catch (JSchException e) {
            throw new KDException(e, new ErrorCode("701", e.getMessage()));
        }
    }

    public void execCmd(String command) {
        ChannelExec channel = null;
        try {
            channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            error = new ByteArrayOutputStream();
            channel.setErrStream(error);
            InputStream out = channel.getInputStream();
            channel.connect();
            outBuffer = new StringBuffer(IOUtils.toString(out, StandardCharsets.UTF_8));
            while (!channel.isClosed()) {
                Thread.sleep(10);
            }
            exitStatus = channel.getExitStatus();
        } catch (JSchException | IOException | InterruptedException e) {
            throw new KDException(e, new ErrorCode("701", e.getMessage()));
        } finally {
            if (channel != null) {
                channel.disconnect();
            }
        }
    }

    public void scpPutFile(String localFilePath, String remoteFileDir) throws JSchException, SftpException {
        ChannelSftp sftp = getChannelSftp();
        try {
            createParentRootList(sftp, remoteFileDir);
            File file = new File(localFilePath);
            sftp.put(file.getPath(), remoteFileDir + "/" + file.getName());
        } finally {
            sftp.disconnect();
        }
    }

    public void scpGetFile(String localDir, String remoteFile) throws JSchException, SftpException {
        ChannelSftp sftp = getChannelSftp();
        try {
            sftp.get(remoteFile, localDir);
        } finally {
            sftp.disconnect();
        }
    }

    public ChannelSftp getChannelSftp() throws JSchException {
        ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
        sftp.connect();
        return sftp;
    }

    /**
     * Makes the remote folder and its parents.
     */
    public static boolean createParentRootList(ChannelSftp sftp, String rootPath) throws SftpException {
        String path = rootPath.startsWith("/") ? "" : sftp.pwd();
        for (String part : rootPath.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            path = path + "/" + part;
            try {
                sftp.stat(path);
            } catch (SftpException e) {
                sftp.mkdir(path);
            }
        }
        return true;
    }

    public ByteArrayOutputStream getError() {
        return error;
    }

    public StringBuffer getOutBuffer() {
        return outBuffer;
    }

    public Session getSession() {
        return session;
    }

    public int getExitStatus() {
        return exitStatus;
    }

    public static void closeQuietly(JschUtils utils) {
        if (utils != null) {
            utils.session.disconnect();
        }
    }
}
