/*
 * Updates static web resources for the webapps supplied by the profile parser, on the machine or
 * server chosen by the detected server type. execute picks one of three inner strategies. Windows
 * unzips each archive locally. OpenResty uploads through a server operation and unzips remotely.
 * Linux uploads over SSH, runs unzip through a shell, then removes the uploaded archives. Each
 * strategy runs its body through aroundWithTryCatch, so any throwable ends the loop, is logged,
 * and becomes a false result.
 */
package kd.bos.mc.selfupgrade.segment;

import java.io.File;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.SelfUpgradeException;
import kd.bos.mc.selfupgrade.domain.operations.ServerOperation;
import kd.bos.mc.selfupgrade.domain.operations.ServerOperations;
import kd.bos.mc.selfupgrade.model.vo.Webapp;
import kd.bos.mc.selfupgrade.util.CommonUtils;
import kd.bos.mc.selfupgrade.util.SystemParam;
import kd.bos.mc.selfupgrade.util.ZipUtils;
import kd.bos.mc.selfupgrade.util.linux.LinuxHelper;
import kd.bos.mc.selfupgrade.util.linux.SSH;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 静态资源更新
 *
 */
public class LocalStaticResourceUpdate extends StaticResourceUpdate {

    /**
     * 日志对象
     */
    private static final Logger logger = LoggerFactory.getLogger(LocalStaticResourceUpdate.class);

    /**
     * Field initializers run after the SelfSegment constructor, so parser is already assigned
     * here; the list is read once and shared by all three strategies.
     */
    private final List<Webapp> webapps = parser.getStaticResources();

    /**
     * An unknown server type throws IllegalArgumentException from getImpl before the try/catch
     * wrapper is entered, so that case escapes execute instead of returning false.
     */
    @Override
    public boolean execute() {
        return getImpl().update();
    }

    /**
     * Builds a new strategy on every call; as inner classes they read webapps, selfParams and
     * loggerHelper from this instance.
     */
    private InnerExecution getImpl() {
        ServerOperation.Server type = ServerOperations.serverType();
        InnerExecution result;
        switch (type) {
            case WINDOWS:
                result = new LocalWindowsImpl();
                break;
            case OPENRESTY:
                result = new LocalOpenrestyImpl();
                break;
            case LINUX:
                result = new LocalLinuxImpl();
                break;
            default:
                throw new IllegalArgumentException("unknown server type " + type);
        }
        return result;
    }

    /**
     * Catching Throwable turns Errors as well as exceptions into false; the upgrade log gets only
     * the message, while the class logger gets the stack trace.
     */
    private boolean aroundWithTryCatch(ThrowableConsumer consumer) {
        boolean result = true;
        try {
            consumer.accept();
        } catch (Throwable throwable) {
            logger.error("static resource update failure.", throwable);
            loggerHelper.error(ResManager.loadKDString("静态资源更新失败，%s", "LocalStaticResourceUpdate_0", "bos-mc-selfupgrade", throwable.getMessage()));
            result = false;
        }
        return result;
    }

    /**
     * windows环境的更新
     */
    private class LocalWindowsImpl implements InnerExecution {

        /**
         * Each archive at the webapp URL is unzipped straight into its output path; a failure on
         * one webapp leaves the later ones unprocessed.
         */
        @Override
        public boolean update() {
            return aroundWithTryCatch(() -> {
                for (Webapp webapp : webapps) {
                    String localPath = webapp.getUrl();
                    loggerHelper.info(ResManager.loadKDString("文件本地路径：%s", "LocalStaticResourceUpdate_1", "bos-mc-selfupgrade", localPath));
                    loggerHelper.info(ResManager.loadKDString("文件输出路径：%s", "LocalStaticResourceUpdate_2", "bos-mc-selfupgrade", webapp.getOutputPath()));
                    ZipUtils.unzip(new File(localPath), webapp.getOutputPath(), false);
                    loggerHelper.info(ResManager.loadKDString("文件%s更新成功。", "LocalStaticResourceUpdate_3", "bos-mc-selfupgrade", localPath));
                }
            });
        }
    }

    private class LocalOpenrestyImpl implements InnerExecution {

        /**
         * The server operation is opened once and closed by try-with-resources after the loop,
         * also when upload or unzip throws.
         */
        @Override
        public boolean update() {
            return aroundWithTryCatch(() -> {
                try (ServerOperation serverOperation = ServerOperations.getServerOperation()) {
                    for (Webapp webapp : webapps) {
                        String localPath = webapp.getUrl();
                        loggerHelper.info(ResManager.loadKDString("文件本地路径：%s", "LocalStaticResourceUpdate_1", "bos-mc-selfupgrade", localPath));
                        loggerHelper.info(ResManager.loadKDString("文件输出路径：%s", "LocalStaticResourceUpdate_2", "bos-mc-selfupgrade", webapp.getOutputPath()));
                        loggerHelper.info(ResManager.loadKDString("正在上传文件至：%s", "LocalStaticResourceUpdate_5", "bos-mc-selfupgrade", webapp.getOutputPath()));
                        serverOperation.upload2Server(new File(localPath), webapp.getOutputPath());
                        loggerHelper.info(ResManager.loadKDString("解压静态资源文件中。", "LocalStaticResourceUpdate_6", "bos-mc-selfupgrade"));
                        // The uploaded archive is expected inside the output directory under the
                        // webapp name, so it is unzipped in place; output path /srv/static and
                        // name ui.zip give /srv/static/ui.zip.
                        String remoteWebappPath = webapp.getOutputPath() + "/" + webapp.getName();
                        serverOperation.unzip(StringUtils.getEmpty(), remoteWebappPath, webapp.getOutputPath());
                        loggerHelper.info(ResManager.loadKDString("文件%s更新成功。", "LocalStaticResourceUpdate_3", "bos-mc-selfupgrade", remoteWebappPath));
                    }
                }
            });
        }
    }

    private class LocalLinuxImpl implements InnerExecution {

        /**
         * Opens a fresh SSH client per webapp to the configured static resource machine; the
         * finally block runs cleanup whether all webapps succeeded or one threw.
         */
        @Override
        public boolean update() {
            return aroundWithTryCatch(() -> {
                try {
                    for (Webapp webapp : webapps) {
                        loggerHelper.info(String.format(ResManager.loadKDString("本地文件路径：%s", "LocalStaticResourceUpdate_7", "bos-mc-selfupgrade"), webapp.getUrl()));

                        SSH client = new SSH(selfParams.getStaticResourceMachineId());
                        //上传zip文件至目标Linux服务器
                        loggerHelper.info(String.format(ResManager.loadKDString("准备上传静态资源文件，目录路径为：%s", "LocalStaticResourceUpdate_8", "bos-mc-selfupgrade"), webapp.getOutputPath()));
                        LinuxHelper.uploadLocalPath2RemoteDirectory(client, webapp.getUrl(), webapp.getOutputPath());
                        loggerHelper.info(String.format(ResManager.loadKDString("压缩文件已上传至目标路径：%s。", "LocalStaticResourceUpdate_9", "bos-mc-selfupgrade"), webapp.getOutputPath()));

                        //解压webapp文件
                        String targetDir = CommonUtils.getTruePath(webapp.getOutputPath());
                        // Same archive location as the upload: output path plus webapp name,
                        // unzipped into the resolved output path.
                        String sourceDir = String.format("%s/%s", webapp.getOutputPath(), webapp.getName());
                        loggerHelper.info(String.format(ResManager.loadKDString("正在解压文件：%s", "LocalStaticResourceUpdate_10", "bos-mc-selfupgrade"), sourceDir));
                        // Both paths are shell-quoted before joining; -o overwrites existing files
                        // without prompting.
                        String cmd = String.format("unzip -o %s -d %s", LinuxHelper.shellQuote(sourceDir), LinuxHelper.shellQuote(targetDir));
                        LinuxHelper.ShellResult shellResp = LinuxHelper.execShell(client, cmd);
                        // On failure the client is closed here because the close below is never
                        // reached; the exception carries stderr then stdout and is caught by
                        // aroundWithTryCatch.
                        if (!LinuxHelper.isResultOk(shellResp)) {
                            loggerHelper.error(String.format(ResManager.loadKDString("执行shell失败：%s。", "LocalStaticResourceUpdate_11", "bos-mc-selfupgrade"), shellResp.getStd_err()));
                            client.close();
                            throw new SelfUpgradeException(ResManager.loadKDString("shell %1$s 执行失败，%2$s", "LocalStaticResourceUpdate_12", "bos-mc-selfupgrade",
                                    cmd, shellResp.getStd_err() + SystemParam.getLineSeparator() + shellResp.getStd_out()));
                        }
                        loggerHelper.info(String.format(ResManager.loadKDString("文件%s已成功更新。", "LocalStaticResourceUpdate_13", "bos-mc-selfupgrade"), sourceDir));
                        client.close();
                    }
                } finally {
                    cleanRemoteTempFile();
                }
            });
        }

        /**
         * Removes outputPath/name remotely for each webapp through one SSH client. Paths that are
         * empty, exactly /, or contain * are skipped so the rm cannot hit the root or a wildcard.
         * The first failing rm throws, which is caught here: later webapps stay uncleaned, a
         * warning is logged, and nothing reaches the caller. result stays true unless an rm
         * reported failure, even when connecting throws.
         */
        public void cleanRemoteTempFile() {
            boolean result = true;
            try (SSH client = new SSH(selfParams.getStaticResourceMachineId())) {
                for (Webapp webapp : webapps) {
                    String outputPath = webapp.getOutputPath();
                    if (StringUtils.isEmpty(outputPath) || "/".equals(outputPath) || outputPath.contains("*")) {
                        continue;
                    }
                    String cmd = String.format("rm -fr  %s", LinuxHelper.shellQuote(String.format("%s/%s", outputPath, webapp.getName())));
                    LinuxHelper.ShellResult shellResp = LinuxHelper.execShell(client, cmd);
                    if (!LinuxHelper.isResultOk(shellResp)) {
                        result = false;
                        throw new SelfUpgradeException(ResManager.loadKDString("shell %1$s 执行失败，%2$s", "LocalStaticResourceUpdate_12", "bos-mc-selfupgrade",
                                cmd, shellResp.getStd_err() + SystemParam.getLineSeparator() + shellResp.getStd_out()));
                    }
                }
            } catch (Throwable throwable) {
                logger.warn("try clean remote temp file failure. {}", throwable.getMessage());
            } finally {
                logger.info("clean remote temp file result: {}", result);
            }
        }
    }

    /**
     * Lets the strategy lambdas throw checked exceptions, leaving all catching to
     * aroundWithTryCatch.
     */
    interface ThrowableConsumer {
        void accept() throws Throwable;
    }
}
