/*
 * Copies and moves files on Windows, either by running cmd with xcopy or move through
 * ProcessHelper, or in-process with commons-io; every destination is first passed through
 * CommonUtils.getTruePath, and a failed command becomes an Exception carrying the helper's
 * message.
 */
package kd.bos.mc.selfupgrade.util;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * windows 系统操作类
 */
public class Windows {

	public static void copyFile(String src, String des) throws Exception {
		copy4IO(src, des, true);
	}

	/**
	 * Piping f or d into xcopy answers its prompt about whether the destination is a file or a
	 * directory, so no input is needed; /Y suppresses overwrite prompts, and for directories /E
	 * with src\* copies the contents, including empty subdirectories.
	 */
	public static void copy(String src, String des, boolean isFile) throws Exception {
		String truePath = getTruePath(des);
		String[] cmd;
		if (isFile) {
			cmd = new String[] { "cmd", "/c", "echo", "f", "|", "xcopy", "/Y", src, truePath };
		} else {
			cmd = new String[] { "cmd", "/c", "echo", "d", "|", "xcopy", "/Y", "/E", src + "\\*", truePath };
		}

		ProcessHelper processHelper = new ProcessHelper(cmd);
		if (!processHelper.execute()) {
			throw new Exception(processHelper.getMessage());
		}
	}

	public static void moveFile(String src, String des) throws Exception {
		String truePath = getTruePath(des);
		String[] cmd = { "cmd", "/c", "echo", "d", "|", "move", "/Y", src, truePath };

		ProcessHelper processHelper = new ProcessHelper(cmd);
		if (!processHelper.execute()) {
			throw new Exception(processHelper.getMessage());
		}
	}

	/**
	 * IO方式复制
	 */
	public static void copy4IO(String src, String des, boolean isFile) throws Exception {
		String truePath = getTruePath(des);
		File srcFile = new File(src);
		File destFile = new File(truePath);
		if (isFile) {
			FileUtils.copyFileToDirectory(srcFile, destFile);
		} else {
			FileUtils.copyDirectoryToDirectory(srcFile, destFile);
		}
	}

	public static String getTruePath(String path) {
		return CommonUtils.getTruePath(path);
	}
}
