/*
 * Contract for file operations on the host that stores patch packages. Every operation except type
 * and close defaults to throwing UnsupportedOperationException, so each implementation overrides
 * only what it supports. Instances are AutoCloseable for use in try-with-resources.
 */
package kd.bos.mc.selfupgrade.domain.operations;

import java.io.File;
import java.io.IOException;

public interface ServerOperation extends AutoCloseable {

    default String unzip(String fileName, String filePath, String dstPath) throws ServerOperationException {
        throw new UnsupportedOperationException();
    }

    default String copy(String fileName, String srcPath, String dstPath) throws ServerOperationException {
        throw new UnsupportedOperationException();
    }

    default String mv(String fileName, String srcPath, String dstPath) throws ServerOperationException {
        throw new UnsupportedOperationException();
    }

    default String upload2Server(File file, String dstPath) throws ServerOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * The only default that declares IOException; WindowsOperation lets its I/O errors out through
     * it.
     */
    default void mkdir(String dstPath) throws IOException {
        throw new UnsupportedOperationException();
    }

    default boolean existsDirectory(String dstPath) {
        throw new UnsupportedOperationException();
    }

    default void clearTempDir(String dstPath) {
        throw new UnsupportedOperationException();
    }

    default void download(String srcPath, String dstPath) {
        throw new UnsupportedOperationException();
    }

    Server type();

    /**
     * Redeclared without a throws clause so try-with-resources needs no handler for checked
     * exceptions from close.
     */
    @Override
    void close();

    /**
     * Each constant is returned by one implementation's type(): OpenrestyOperation, LinuxOperation
     * and WindowsOperation.
     */
    enum Server {
        OPENRESTY, LINUX, WINDOWS
    }
}
