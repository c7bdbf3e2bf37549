/*
 * Runs shell commands and transfers files on a remote Linux machine through the SSH wrapper,
 * turning each command's exit status and output into a ShellResult. The execShell variants catch
 * every exception and return null, execute builds the result from the wrapper's state after
 * execCmd, and isResultOk and getErrorMessage interpret it, both accepting null. Uploads validate
 * their arguments, then recurse over a local tree, creating remote directories over an SFTP
 * channel that is disconnected after each use and sending files with scp.
 */
package kd.bos.mc.selfupgrade.util.linux;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.constant.ErrorCodeConstant;
import kd.bos.mc.selfupgrade.log.UpgradeLoggerHelper;
import kd.bos.mc.selfupgrade.util.CommonUtils;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class LinuxHelper {
	private static final Logger logger = LoggerFactory.getLogger(LinuxHelper.class);

	public static void scpPutFile(SSH client, String localDir, String remoteFile) throws IOException {		
		try {
			client.scpPutFile(localDir, remoteFile);
		} catch (IOException e) {
			logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			throw e;
		}

	}

	/**
	 * IOExceptions pass through unchanged; any other exception, including unchecked ones from the
	 * reflective call, is logged and wrapped in an IOException so callers handle a single type.
	 */
	public static void scpGetFile(SSH client, String localDir, String remoteFile) throws IOException {
		try {
			client.scpGetFile(localDir, remoteFile);
		} catch (IOException ie) {
			throw ie;
		} catch (Exception e) {
			logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			throw new IOException(e);
		}
	}

	/**
	 * Returns whatever SSH.createParentRootList reports, which is false when that helper fails;
	 * channel errors become a KDException with the JSch error code.
	 */
	public static boolean createRemoteDir(SSH client, String remotePath) {

		ChannelSftp channelSftp = null;
		boolean isCreate;
		try {
			channelSftp = client.getChannelSftp();
			isCreate = SSH.createParentRootList(channelSftp, remotePath);
		} catch (JSchException | SftpException | IOException e) {
			logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			throw new KDException(e, new ErrorCode(String.valueOf(ErrorCodeConstant.ERROR_JSCH_EX), e.getMessage()));
		} finally {
			// The channel is disconnected in every case, so each call opens and releases its own
			// channel.
			if (channelSftp != null) {
				channelSftp.disconnect();
			}
		}
		return isCreate;
	}

	/**
	 * Holds one command's outcome: std_in is the command text, std_out is filled only when
	 * exit_status is 0, and std_err only when it is not.
	 */
	public static class ShellResult {
		private String std_out;
		private String std_err;
		private String std_in;
		private int exit_status;

		public String getStd_out() {
			return std_out;
		}

		public void setStd_out(String std_out) {
			this.std_out = std_out;
		}

		public String getStd_err() {
			return std_err;
		}

		public void setStd_err(String std_err) {
			this.std_err = std_err;
		}

		public String getStd_in() {
			return std_in;
		}

		public void setStd_in(String std_in) {
			this.std_in = std_in;
		}

		public int getExit_status() {
			return exit_status;
		}

		public void setExit_status(int exit_status) {
			this.exit_status = exit_status;
		}

	}

	public static ShellResult execShell(SSH client, String shell) {
		ShellResult shellResult = null;
		Session session = client.getSession();
		try {

			// A disconnected session is only logged; execution is still attempted, and any
			// exception it causes is caught below.
			if (!session.isConnected()) {
				logger.info(String.format("机器访问失败(ip=%s,port=%d,user=%s)", session.getHost(), session.getPort(),
						session.getUserName()));
			}
			logger.info("connected from " + session.getHost() + ".");
			shellResult = execute(client, shell);
		} catch (Exception e) {
			String msg = e.getMessage();
			if (msg != null && msg.contains("Auth fail")) {
				logger.warn(String.format("机器访问失败(ip=%s,port=%d,user=%s)", session.getHost(), session.getPort(),
						session.getUserName()));
			}
			logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		return shellResult;
	}

	/**
	 * Same flow as the two-argument version but reports to the upgrade log helper, writing the
	 * full stack trace there before the auth check.
	 */
	public static ShellResult execShell(SSH client, String shell, UpgradeLoggerHelper loggerHelper) {
		ShellResult shellResult = null;
		Session session = client.getSession();
		try {
			if (!session.isConnected()) {
				loggerHelper.info(String.format(
						ResManager.loadKDString("机器访问失败(ip=%1$s,port=%2$d,user=%3$s)", "LinuxHelper_0",
								"bos-mc-selfupgrade"),
						session.getHost(), session.getPort(), session.getUserName()));
			}
			logger.info("connected from " + session.getHost() + ".");
			shellResult = execute(client, shell, loggerHelper);
		} catch (Exception e) {
			loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			String msg = e.getMessage();
			if (msg != null && msg.contains("Auth fail")) {
				loggerHelper.info(String.format(
						ResManager.loadKDString("机器访问失败(ip=%1$s,port=%2$d,user=%3$s)", "LinuxHelper_0",
								"bos-mc-selfupgrade"),
						session.getHost(), session.getPort(), session.getUserName()));
			}

		}

		return shellResult;
	}

	public static ShellResult execute(SSH client, String shell, UpgradeLoggerHelper loggerHelper) {
		client.execCmd(shell);
		final int exitStatus = client.getExitStatus();
		ShellResult shellResult = new ShellResult();
		shellResult.setStd_in(shell);
		shellResult.setExit_status(exitStatus);
		// Output and error are exclusive: on exit 0 only the out buffer is copied, otherwise only
		// the error stream when it exists, so a failing command's stdout is not kept.
		if (exitStatus == 0) {
			shellResult.setStd_out(client.getOutBuffer().toString());
		} else {
			if (Objects.nonNull(client.getError())) {
				shellResult.setStd_err(client.getError().toString());
			}
		}
		loggerHelper.info(String.format("in:%n%s", shellResult.getStd_in()));
		// A null std_err prints as an empty string, while a null std_out is formatted as the text
		// null.
		loggerHelper.info(String.format("resp:%n%s%n%s", shellResult.getStd_out(),
				shellResult.getStd_err() == null ? "" : shellResult.getStd_err()));
		loggerHelper.info(String.format("Shell Exist Status: %s", shellResult.getExit_status()));
		return shellResult;
	}

	public static ShellResult execute(SSH client, String shell) throws IOException { 
		return execute(client, shell, true);
	}

	/**
	 * Same steps as the logging variant above, but it writes to this class's logger, and passing
	 * false for log turns logging off.
	 */
	public static ShellResult execute(SSH client, String shell, boolean log) throws IOException {
		client.execCmd(shell);
		final int exitStatus = client.getExitStatus();
		ShellResult shellResult = new ShellResult();
		shellResult.setStd_in(shell);
		shellResult.setExit_status(exitStatus);
		if (exitStatus == 0) {
			shellResult.setStd_out(client.getOutBuffer().toString());
		} else {
			if (Objects.nonNull(client.getError())) {
				shellResult.setStd_err(client.getError().toString());
			}
		}
		if (log) {
			logger.info(String.format("in:%n%s", shellResult.getStd_in()));
			logger.info(String.format("resp:%n%s%n%s", shellResult.getStd_out(),
					shellResult.getStd_err() == null ? "" : shellResult.getStd_err()));
			logger.info(String.format("Shell Exist Status: %s", shellResult.getExit_status()));
		}

		return shellResult;
	}

	/**
	 * The message, or a default text when it is empty, is returned only for a null result;
	 * otherwise the result's std_err is returned, which is null after a successful command.
	 */
	public static String getErrorMessage(String message, ShellResult shellResult) {
		String localMessage = message;
		if (StringUtils.isEmpty(message)) {
			localMessage = ResManager.loadKDString("执行命令失败", "LinuxHelper_1", "bos-mc-selfupgrade");
		}
		return shellResult == null ? localMessage : shellResult.getStd_err();

	}

	/**
	 * 作为单个shell参数引用
	 */
	public static String shellQuote(String value) {
		// Wraps the value in single quotes and rewrites each embedded quote as close, escaped
		// quote, reopen; for example it's becomes 'it'\''s', which the shell reads as one word.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public static boolean isResultOk(ShellResult shellResult) {
		return shellResult != null && shellResult.getExit_status() == 0;
	}

	public static void uploadLocalPath2RemoteDirectory(SSH client, String localPath, String remotePath)
			throws IOException {
		// Arguments are checked before any remote work: a null client throws NullPointerException,
		// and empty paths throw IllegalArgumentException.
		Objects.requireNonNull(client, ResManager.loadKDString("JschUtils不能为空。", "LinuxHelper_2", "bos-mc-selfupgrade"));
		if (kd.bos.util.StringUtils.isEmpty(localPath)) {
			throw new IllegalArgumentException(ResManager.loadKDString("本地文件路径为空，或格式非法。", "LinuxHelper_3", "bos-mc-selfupgrade"));
		}
		if (kd.bos.util.StringUtils.isEmpty(remotePath)) {
			throw new IllegalArgumentException(ResManager.loadKDString("远程路径为空，或格式非法。", "LinuxHelper_4", "bos-mc-selfupgrade"));
		}

		_uploadLocalPath2RemoteDirectory(client, localPath, remotePath);
	}

	private static void _uploadLocalPath2RemoteDirectory(SSH client, String localPath, String remotePath)
			throws IOException {
		File localDir = new File(localPath);
		if (!localDir.exists()) {
			throw new FileNotFoundException(
					String.format(ResManager.loadKDString("本地路径%s不存在", "LinuxHelper_5", "bos-mc-selfupgrade"), localPath));
		}
		if (kd.bos.util.StringUtils.isEmpty(remotePath)) {
			throw new FileNotFoundException(ResManager.loadKDString("远程路径不能为空", "LinuxHelper_6", "bos-mc-selfupgrade"));
		}
		String remoteRealPath = CommonUtils.getPathString(remotePath);
		String localRealPath = CommonUtils.getPathString(localPath);


		// A plain file goes to scpPutFile with remoteRealPath as its remote directory argument.
		if (!localDir.isDirectory()) {

			try {
				client.scpPutFile(localRealPath, remoteRealPath);
			} catch (IOException e) {
				logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				throw e;
			}
		} else {
			ChannelSftp channelSftp = null;
			try {
				channelSftp = client.getChannelSftp();
				// The remote directory and any missing parents are created before its children are
				// sent.
				SSH.createParentRootList(channelSftp, remoteRealPath);

			} catch (JSchException | SftpException e) {
				logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				throw new KDException(e, new ErrorCode(String.valueOf(ErrorCodeConstant.ERROR_JSCH_EX), e.getMessage()));
			} finally {
				if (channelSftp != null) {
					channelSftp.disconnect();
				}
			}

			// Child paths are built by appending each name directly to the strings from
			// CommonUtils.getPathString. Subdirectories get a matching remote subpath, while files
			// go into remoteRealPath itself. A null listing, as when the directory cannot be read,
			// uploads nothing.
			File[] files = localDir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						_uploadLocalPath2RemoteDirectory(client, localRealPath + file.getName(),
								remoteRealPath + file.getName());
					} else {
						_uploadLocalPath2RemoteDirectory(client, localRealPath + file.getName(), remoteRealPath);
					}
				}
			}
		}

	}

}
