/*
 * Carries out file operations on a Linux host over one SSH session that it owns. Copy and move are
 * built as shell commands and run through LinuxHelper.execShell, and checkResult turns a failed
 * result into a ServerOperationException. Upload, directory creation and download use LinuxHelper,
 * an SFTP channel and scp respectively. Unzip is unsupported, and close releases the SSH client.
 */
package kd.bos.mc.selfupgrade.domain.operations;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.IOException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.constant.ErrorCodeConstant;
import kd.bos.mc.selfupgrade.util.linux.LinuxHelper;
import kd.bos.mc.selfupgrade.util.linux.SSH;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

public class LinuxOperation implements ServerOperation {

    private static final Logger logger = LoggerFactory.getLogger(LinuxOperation.class);

    /**
     * Used by every operation and closed in close(), so the instance must not be used after close.
     */
    private final SSH client;

    public LinuxOperation(SSH ssh) {
        this.client = ssh;
    }

    @Override
    public String unzip(String fileName, String filePath, String dstPath) {
        throw new UnsupportedOperationException("empty impl");
    }

    @Override
    public String copy(String fileName, String srcPath, String dstPath) {
        // The source is srcPath + "/" + fileName, so "/data" with "a.zip" gives "/data/a.zip";
        // both paths pass through LinuxHelper.shellQuote, and -a keeps file attributes in the
        // copy.
        String shell = String.format("cp -a %s %s", LinuxHelper.shellQuote(srcPath + "/" + fileName), LinuxHelper.shellQuote(dstPath));
        checkResult(shell, LinuxHelper.execShell(this.client, shell));

        return "";
    }

    @Override
    public String mv(String fileName, String srcPath, String dstPath) {
        String shell = String.format("mv %s %s", LinuxHelper.shellQuote(srcPath + "/" + fileName), LinuxHelper.shellQuote(dstPath));
        // Same path rule as copy; dstPath may be a directory or a new name, following mv
        // semantics.
        checkResult(shell, LinuxHelper.execShell(this.client, shell));

        return "";
    }

    /**
     * Shared by copy and mv: a result LinuxHelper does not consider OK becomes an exception whose
     * message includes the full command and the error text.
     */
    private static void checkResult(String shell, LinuxHelper.ShellResult result) {
        if (!LinuxHelper.isResultOk(result)) {
            throw new ServerOperationException(String.format("shell %s failure: %s", shell, LinuxHelper.getErrorMessage(null, result)));
        }
    }

    @Override
    public String upload2Server(File file, String dstPath) throws ServerOperationException {
        try {
            // Any exception from the upload is logged and rethrown wrapped, so callers see only
            // ServerOperationException.
            LinuxHelper.uploadLocalPath2RemoteDirectory(this.client, file.getAbsolutePath(), dstPath);
        } catch (Exception e) {
            logger.error("upload file to server error.", e);
            throw new ServerOperationException("upload file to server error.", e);
        }
        return "";
    }

    @Override
    public void mkdir(String dstPath) throws ServerOperationException {
        ChannelSftp channelSftp = null;
        try {
            // A fresh SFTP channel is opened for each call and disconnected in finally, including
            // when directory creation fails.
            channelSftp = this.client.getChannelSftp();
            SSH.createParentRootList(channelSftp, dstPath);
        } catch (JSchException | SftpException | IOException e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            // Unlike the other methods, this wraps the failure as a KDException with code 701, not
            // 700.
            throw new KDException(e, new ErrorCode(String.valueOf(ErrorCodeConstant.ERROR_JSCH_EX), e.getMessage()));
        } finally {
            if (channelSftp != null) {
                channelSftp.disconnect();
            }
        }
    }

    @Override
    public boolean existsDirectory(String dstPath) throws ServerOperationException {
        // Tests existence by whether `cd` into the path succeeds, so a path that is a plain file
        // yields false.
        String cmd = String.format("cd %s", LinuxHelper.shellQuote(dstPath));
        LinuxHelper.ShellResult shellResult = LinuxHelper.execShell(client, cmd);
        return LinuxHelper.isResultOk(shellResult);
    }

    @Override
    public void download(String srcPath, String dstPath) throws ServerOperationException {
        try {
            // Only IOException is caught and wrapped; anything else from scp propagates unchanged.
            this.client.scpGetFile(dstPath, srcPath);
        } catch (IOException e) {
            logger.error("download file error.", e);
            throw new ServerOperationException("download file error.", e);
        }
    }

    @Override
    public Server type() {
        return Server.LINUX;
    }

    @Override
    public void close() {
        // Closes the SSH session passed to the constructor.
        if (this.client != null) {
            this.client.close();
        }
    }
}
