/*
 * Performs file operations on the local file system with commons-io FileUtils. Unzip and download
 * call static helpers loaded by class name through ReflectHelper, so those classes need to be
 * loadable only at call time. Source paths are joined to file names by plain concatenation
 * (srcPath + fileName), so srcPath must end with a separator: "D:\\pkg\\" with "a.zip" gives
 * "D:\\pkg\\a.zip". clearTempDir is unsupported, and close has nothing to release.
 */
package kd.bos.mc.selfupgrade.domain.operations;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Objects;

import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.util.ReflectHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class WindowsOperation implements ServerOperation {

    private static final Logger logger = LoggerFactory.getLogger(WindowsOperation.class);

    @Override
    public String unzip(String fileName, String filePath, String dstPath) throws ServerOperationException {
        try {
            // The unzip(File, String, boolean) helper is looked up reflectively and invoked as a
            // static method with a null target and false as the flag; any failure, including a
            // missing class or method, is logged and wrapped.
            Class<?> clazz = ReflectHelper.loadClass("kd.bos.mc.utils.ZipUtils");
            Method unzip = clazz.getDeclaredMethod("unzip", File.class, String.class, boolean.class);
            ReflectHelper.invoke(null, unzip,
                    new File(filePath + fileName), dstPath, false);
        } catch (Exception e) {
            logger.error("unzip file error, fileName {}, path {}", fileName, filePath, e);
            throw new ServerOperationException("unzip file error", e);
        }
        return "";
    }

    @Override
    public String copy(String fileName, String srcPath, String dstPath) throws ServerOperationException {
        try {
            // A null or empty fileName copies the whole srcPath directory into dstPath; otherwise
            // only srcPath + fileName is copied into the dstPath directory.
            if (StringUtils.isEmpty(fileName)) {
                FileUtils.copyDirectory(new File(srcPath), new File(dstPath));
            } else {
                FileUtils.copyFileToDirectory(new File(srcPath + fileName), new File(dstPath));
            }

        } catch (Exception e) {
            throw new ServerOperationException("copy error", e);
        }
        return "";
    }

    @Override
    public String mv(String fileName, String srcPath, String dstPath) throws ServerOperationException {
        try {
            // No separator is added, so srcPath must end with one.
            srcPath = srcPath + fileName;
            // The true flag makes commons-io create dstPath if it does not exist.
            FileUtils.moveToDirectory(new File(srcPath), new File(dstPath), true);
        } catch (Exception e) {
            throw new ServerOperationException("mv error", e);
        }
        return "";
    }

    @Override
    public String upload2Server(File file, String dstPath) throws ServerOperationException {
        try {
            // For a directory, top-level files are copied into dstPath and subdirectories are
            // copied below it, so the directory's own name is not recreated: "pkg/a.jar" and
            // "pkg/lib/" become "dstPath/a.jar" and "dstPath/lib/".
            if (file.isDirectory()) {
                // A failed listing throws NullPointerException here, which the catch below wraps
                // like any other error.
                for (File subFile : Objects.requireNonNull(file.listFiles())) {
                    if (subFile.isFile()) {
                        FileUtils.copyFileToDirectory(subFile, new File(dstPath));
                    }
                    if (subFile.isDirectory()) {
                        FileUtils.copyDirectoryToDirectory(subFile, new File(dstPath));
                    }
                }
            } else {
                FileUtils.copyFileToDirectory(file, new File(dstPath));
            }
        } catch (Exception e) {
            throw new ServerOperationException("upload to server error.", e);
        }
        return "";
    }

    @Override
    public void mkdir(String dstPath) throws IOException {
        // Creates missing parent directories as well; IOException propagates unwrapped.
        FileUtils.forceMkdir(new File(dstPath));
    }

    @Override
    public boolean existsDirectory(String dstPath) {
        // True for any existing path, including a plain file.
        return new File(dstPath).exists();
    }

    @Override
    public void clearTempDir(String dstPath) {
        // Delegates to the interface default, which throws UnsupportedOperationException.
        ServerOperation.super.clearTempDir(dstPath);
    }

    @Override
    public void download(String srcPath, String dstPath) {
        File releaseFile = new File(srcPath);
        // srcPath must be an existing local file; otherwise an exception with no cause is thrown
        // before any copying.
        if (releaseFile.exists()) {
            try {
                // The copyFile(String, String) helper is loaded by name at call time and invoked
                // statically with source and destination.
                Class<?> clazz = ReflectHelper.loadClass("kd.bos.mc.selfupgrade.util.Windows");
                Method copyFile = clazz.getDeclaredMethod("copyFile", String.class, String.class);
                ReflectHelper.invoke(null, copyFile, srcPath, dstPath);
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                throw new ServerOperationException("download error", e);
            }
        } else {
            throw new ServerOperationException("download error, file not found: " + srcPath);
        }
    }

    @Override
    public Server type() {
        return Server.WINDOWS;
    }

    @Override
    public void close() {
    }

}
