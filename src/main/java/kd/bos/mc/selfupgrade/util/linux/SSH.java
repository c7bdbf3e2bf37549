/*
 * Wraps a remote-shell utility object that kd.bos.mc.utils.JschFactory supplies for a machine id,
 * and forwards each call by reflection to the delegate's method of the same name. The factory
 * class and method are resolved once in the static initializer. LinuxHelper calls execCmd and then
 * reads getExitStatus, getOutBuffer and getError to build its result. Being AutoCloseable, an
 * instance can be used in try-with-resources.
 */
package kd.bos.mc.selfupgrade.util.linux;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.SelfUpgradeException;
import kd.bos.mc.selfupgrade.util.ReflectHelper;

import org.slf4j.Logger;

public class SSH implements AutoCloseable {
    private Object delegate;

    private final static Logger logger = LoggerFactory.getLogger(SSH.class);

    /**
     * Both stay null if the factory class or its getJschUtils(long) method cannot be found; the
     * constructor then fails with a SelfUpgradeException.
     */
    private static Class<?> factory;
    private static Method getJschUtils;

    static {
        try {
            factory = Class.forName("kd.bos.mc.utils.JschFactory");
            getJschUtils = factory.getDeclaredMethod("getJschUtils", long.class);
        } catch (Exception e) {
            logger.error("init logger error.", e);
        }
    }

    public SSH(long machineId) {
        try {
            // An InvocationTargetException is unwrapped, so the thrown SelfUpgradeException
            // carries the message of the factory's own exception; any other failure keeps its own
            // message.
            delegate = getJschUtils.invoke(factory, machineId);
        } catch (SelfUpgradeException ex) {
            logger.error("init jsch error", ex);
            throw ex;
        } catch (InvocationTargetException ex) {
            logger.error("init jsch error", ex);
            throw new SelfUpgradeException(ex.getTargetException().getMessage());
        } catch (Exception ex) {
            logger.error("init jsch error", ex);
            throw new SelfUpgradeException(ex.getMessage());
        }

    }

    public void execCmd(String command) {
        // The method is looked up by name and parameter types on every call; nothing is cached.
        Method method = ReflectHelper.getMethod(delegate, "execCmd", String.class);
        ReflectHelper.invoke(delegate, method, command);
    }

    public void scpPutFile(String localFilePath, String remoteFileDir) throws IOException {
        Method method = ReflectHelper.getMethod(delegate, "scpPutFile", String.class, String.class);
        ReflectHelper.invoke(delegate, method, localFilePath, remoteFileDir);
    }

    public void scpGetFile(String localDir, String remoteFile) throws IOException {
        Method method = ReflectHelper.getMethod(delegate, "scpGetFile", String.class, String.class);
        ReflectHelper.invoke(delegate, method, localDir, remoteFile);
    }

    public ChannelSftp getChannelSftp() throws JSchException, IOException {
        Method method = ReflectHelper.getMethod(delegate, "getChannelSftp");
        return (ChannelSftp) ReflectHelper.invoke(delegate, method);
    }

    /**
     * Calls createParentRootList of kd.bos.mc.utils.JschUtils through reflection with a null
     * target; any exception, including SFTP errors, is logged and reported as false instead of
     * thrown.
     */
    public static boolean createParentRootList(ChannelSftp channelSftp, String rootPath) throws SftpException {
        try {
            Class<?> aClass = ReflectHelper.loadClass("kd.bos.mc.utils.JschUtils");
            Method method = ReflectHelper.getDeclaredMethod(aClass, "createParentRootList", ChannelSftp.class, String.class);
            return (boolean) ReflectHelper.invoke(null, method, channelSftp, rootPath);
        } catch (Exception e) {
            logger.error("init jsch utils error.", e);
            return false;
        }
    }

    public ByteArrayOutputStream getError() {
        Method method = ReflectHelper.getMethod(delegate, "getError");
        return (ByteArrayOutputStream) ReflectHelper.invoke(delegate, method);
    }

    public StringBuffer getOutBuffer() {
        Method method = ReflectHelper.getMethod(delegate, "getOutBuffer");
        return (StringBuffer) ReflectHelper.invoke(delegate, method);
    }

    public Session getSession() {
        Method method = ReflectHelper.getMethod(delegate, "getSession");
        return (Session) ReflectHelper.invoke(delegate, method);
    }

    public int getExitStatus() {
        Method method = ReflectHelper.getMethod(delegate, "getExitStatus");
        return (int) ReflectHelper.invoke(delegate, method);
    }

    /**
     * True when the factory returned null for this machine id.
     */
    public boolean isNull() {
        return Objects.isNull(delegate);
    }

    @Override
    public void close() {
        try {
            // closeQuietly is looked up with the delegate's runtime class as its parameter type
            // and is passed the delegate itself; every exception, including one from a null
            // delegate, is swallowed, so close does not propagate exceptions.
            Method method = ReflectHelper.getMethod(delegate, "closeQuietly", delegate.getClass());
            ReflectHelper.invoke(delegate, method, delegate);
        } catch (Exception ignored) {
        }
    }
}
