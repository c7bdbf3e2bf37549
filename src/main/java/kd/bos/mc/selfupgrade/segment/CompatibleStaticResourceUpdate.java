/*
 * Updates static web resources by choosing an implementation for the current server type at run
 * time and reporting success as a boolean. execute asks ServerOperations for the server type,
 * builds the matching inner implementation and calls its update, so any exception, including an
 * unknown type, becomes false. All three implementations walk the same resources list: the Windows
 * path unzips each archive into a local directory, the Openresty path has the server operation
 * unzip archives from the patch warehouse, and the Linux path downloads, uploads over SSH and
 * unzips on the remote machine. Progress and errors go to both the slf4j logger and the inherited
 * loggerHelper.
 */
package kd.bos.mc.selfupgrade.segment;

import java.io.File;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.domain.operations.OpenrestyOperation;
import kd.bos.mc.selfupgrade.domain.operations.ServerOperation;
import kd.bos.mc.selfupgrade.domain.operations.ServerOperations;
import kd.bos.mc.selfupgrade.model.vo.Webapp;
import kd.bos.mc.selfupgrade.util.CommonUtils;
import kd.bos.mc.selfupgrade.util.ProcessHelper;
import kd.bos.mc.selfupgrade.util.SystemParam;
import kd.bos.mc.selfupgrade.util.Windows;
import kd.bos.mc.selfupgrade.util.ZipUtils;
import kd.bos.mc.selfupgrade.util.linux.LinuxHelper;
import kd.bos.mc.selfupgrade.util.linux.SSH;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class CompatibleStaticResourceUpdate extends StaticResourceUpdate {
    private static final Logger logger = LoggerFactory.getLogger(CompatibleStaticResourceUpdate.class);

    /**
     * Every resource in LinuxImpl is downloaded to the same local path under this name, and the
     * remote unzip source is built from it too.
     */
    private final static String TEMP_FILE_NAME =  "ierp-static.zip";
    /**
     * Captured during field initialisation, which Java runs after the superclass constructor, so
     * the inherited parser must already be set by then.
     */
    private final List<Webapp> resources = parser.getStaticResources();

    @Override
    public boolean execute() {
        boolean res = false;
        try {
            // getImpl can throw IllegalArgumentException for an unrecognised server type; it is
            // caught below and reported as false.
            res = getImpl().update();
        } catch (Exception e) {
            logger.error("static resource update error.", e);
            loggerHelper.error("static resource update error." + e.getMessage());
        }
        return res;
    }

    private InnerExecution getImpl() {
        // A null type would make the enum switch throw NullPointerException, which execute also
        // turns into false.
        ServerOperation.Server type = ServerOperations.serverType();
        InnerExecution result;
        switch (type) {
            case WINDOWS:
                result = new WindowsImpl();
                break;
            case OPENRESTY:
                result = new OpenrestyImpl();
                break;
            case LINUX:
                result = new LinuxImpl();
                break;
            default:
                throw new IllegalArgumentException("unknown server type " + type);
        }
        return result;
    }

    /**
     * Works on the local file system: it ensures each output directory exists and then unzips that
     * resource's archive into it.
     */
    private class WindowsImpl implements InnerExecution{

        @Override
        public boolean update() {
            try {
                for (Webapp webapp : resources) {
                    loggerHelper.info(String.format(ResManager.loadKDString("开始更新静态资源文件，源文件路径：%s。","CompatibleStaticResourceUpdate_0", "bos-mc-selfupgrade"), webapp.getUrl()));
                    // Stops at the first directory that cannot be created; archives already
                    // unzipped for earlier resources stay in place.
                    if (!createResourceDirectory(webapp)) {
                        return false;
                    }
                    unzipStaticResource(webapp);
                }
                return true;
            } catch (Exception e) {
                loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                logger.error("static resource update error.", e);
                return false;
            }
        }

        private void unzipStaticResource(Webapp webapp) throws Exception{
            String outputPath = webapp.getOutputPath();
            String url = webapp.getUrl();
            String targetDir = Windows.getTruePath("file://" + outputPath);
            loggerHelper.info(String.format(ResManager.loadKDString("正在解压文件：%s", "CompatibleStaticResourceUpdate_1", "bos-mc-selfupgrade"), url));
            // The archive is located through CommonUtils.getDirPath on the resource URL rather
            // than on the output path.
            ZipUtils.unzip(new File(CommonUtils.getDirPath(url)), targetDir, false);
            loggerHelper.info(String.format(ResManager.loadKDString("静态资源文件上传成功。当前静态资源目录：%s","CompatibleStaticResourceUpdate_2", "bos-mc-selfupgrade"), targetDir));
        }

        /**
         * A directory that already exists counts as success without any further check; mkdirs also
         * creates missing parents.
         */
        private boolean createResourceDirectory(Webapp webapp) {
            File staticRsDir = new File(webapp.getOutputPath());
            if (!staticRsDir.exists()) {
                if (!staticRsDir.mkdirs()) {
                    loggerHelper.error(String.format(ResManager.loadKDString("创建静态资源目录失败：%s", "CompatibleStaticResourceUpdate_3", "bos-mc-selfupgrade"), staticRsDir));
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * Delegates the unzip to the OpenrestyOperation, so archives are read from the patch warehouse
     * path and written to the server's static directory.
     */
    private class OpenrestyImpl implements InnerExecution{

        @Override
        public boolean update() {
            // Try-with-resources closes the operation on every exit, including the early empty
            // return; if the operation is not an OpenrestyOperation the cast throws and the catch
            // returns false.
            try (OpenrestyOperation openrestyOperation = (OpenrestyOperation) ServerOperations.getServerOperation()) {
                // An empty resource list is treated as success, with a warning logged.
                if(resources.isEmpty()){
                    loggerHelper.warn(ResManager.loadKDString("需更新内容为空", "CompatibleStaticResourceUpdate_4", "bos-mc-selfupgrade"));
                    return true;
                }
                // Only the first resource's output path is used as the target for every archive,
                // so resources listing /a and /b both unzip into /a.
                String outputPath = resources.get(0).getOutputPath();
                String patchWarehousePath = selfParams.getPatchWarehousePath();
                loggerHelper.info(String.format(ResManager.loadKDString("静态资源已更新。Nginx服务器：%1$s，静态资源路径：%2$s。","CompatibleStaticResourceUpdate_5", "bos-mc-selfupgrade"), openrestyOperation.getServer(),outputPath));
                for (Webapp resouce : resources) {
                    String filePath = resouce.getFilePath();
                    loggerHelper.info(String.format(ResManager.loadKDString("开始更新静态资源文件，源文件路径：%s。","CompatibleStaticResourceUpdate_0", "bos-mc-selfupgrade"), patchWarehousePath+filePath));
                    loggerHelper.info(String.format(ResManager.loadKDString("正在解压文件：%s", "CompatibleStaticResourceUpdate_1", "bos-mc-selfupgrade"), patchWarehousePath+filePath));

                    // The source is a plain string concatenation with no separator added, for
                    // example "/repo/" + "static/x.zip"; the returned text is only logged, so
                    // update returns true unless the call throws.
                    String opRes = openrestyOperation.unzip(StringUtils.getEmpty(),patchWarehousePath + filePath, outputPath);
                    loggerHelper.info(String.format(ResManager.loadKDString("解压结果: %s", "CompatibleStaticResourceUpdate_6", "bos-mc-selfupgrade"), opRes));
                }
                loggerHelper.info(String.format(ResManager.loadKDString("静态资源升级成功,静态资源路径: %s", "CompatibleStaticResourceUpdate_7", "bos-mc-selfupgrade"),outputPath));
                return true;
            } catch (Exception e) {
                loggerHelper.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                logger.error("static resource update error.", e);
                return false;
            }
        }

    }

    private class LinuxImpl implements InnerExecution {

        @Override
        public boolean update() {
            // Computed before the try so that the finally block can delete the same timestamped
            // directory.
            String tmpDir = getStaticFileSaveTempDir();
            try {
                for (Webapp resource : resources) {
                    String url = resource.getUrl();
                    String outputPath = resource.getOutputPath();
                    loggerHelper.info(ResManager.loadKDString("正在从补丁仓库下载静态资源文件，URL：%s", "CompatibleStaticResourceUpdate_8", "bos-mc-selfupgrade", url));
                    // The last argument is passed as true; the returned size is converted by
                    // getFileSizeKB only for the log message.
                    long size = CommonUtils.download(url, tmpDir, TEMP_FILE_NAME, true);
                    String kb = CommonUtils.getFileSizeKB(size);
                    loggerHelper.info(String.format(ResManager.loadKDString("静态资源文件下载完成，下载文件大小：%s（KB）", "CompatibleStaticResourceUpdate_9", "bos-mc-selfupgrade"), kb));
                    String tmpFilePath = tmpDir + TEMP_FILE_NAME;
                    //设置 777 权限
                    ProcessHelper processHelper = new ProcessHelper("chmod", "777", "-R", tmpFilePath);
                    processHelper.execute();
                    loggerHelper.info(String.format(ResManager.loadKDString("设置文件%s 权限为 777。", "CompatibleStaticResourceUpdate_10", "bos-mc-selfupgrade"), tmpFilePath));
                    loggerHelper.info(String.format(ResManager.loadKDString("准备上传静态资源文件，本地临时文件路径：%s。", "CompatibleStaticResourceUpdate_11", "bos-mc-selfupgrade"), tmpFilePath));
                    // A new SSH session is opened for each resource against the configured
                    // static-resource machine and closed at the end of that iteration.
                    SSH client = new SSH(selfParams.getStaticResourceMachineId());
                    // 上传压缩包到目标目录
                    LinuxHelper.uploadLocalPath2RemoteDirectory(client, tmpFilePath, outputPath);
                    loggerHelper.info(String.format(ResManager.loadKDString("压缩文件已上传至目标路径：%s。", "CompatibleStaticResourceUpdate_12", "bos-mc-selfupgrade"), outputPath));
                    // The upload uses the raw outputPath, while the unzip target is the path
                    // resolved by CommonUtils.getTruePath.
                    String targetDir = CommonUtils.getTruePath(outputPath);

                    // 解压压缩文件
                    String sourceDir = String.format("%s/%s", outputPath, TEMP_FILE_NAME);
                    loggerHelper.info(String.format(ResManager.loadKDString("正在解压文件：%s", "CompatibleStaticResourceUpdate_1", "bos-mc-selfupgrade"), sourceDir));
                    // Both paths are shell-quoted, and -o makes unzip overwrite existing files
                    // without prompting.
                    String cmd = String.format("unzip -o %s -d %s", LinuxHelper.shellQuote(sourceDir), LinuxHelper.shellQuote(targetDir));
                    LinuxHelper.ShellResult shellResp = LinuxHelper.execShell(client, cmd);
                    // The first failed remote unzip closes the session and ends the loop with
                    // false, leaving any later resources untouched.
                    if (!LinuxHelper.isResultOk(shellResp)) {
                        loggerHelper.error(String.format(ResManager.loadKDString("执行shell失败：%s。", "CompatibleStaticResourceUpdate_13", "bos-mc-selfupgrade"),shellResp.getStd_err()));
                        client.close();
                        return false;
                    }
                    client.close();
                }
                return true;
            } catch (Exception e) {
                // Unlike the other implementations, this catch writes only to the slf4j logger,
                // not to loggerHelper.
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                return false;
            }finally {
                loggerHelper.info(String.format(ResManager.loadKDString("清除本地静态资源临时文件目录：%s。", "CompatibleStaticResourceUpdate_14", "bos-mc-selfupgrade"), tmpDir));
                // Runs whether the update succeeded or not; a failed removal is logged but does
                // not change the returned result.
                ProcessHelper processHelper = new ProcessHelper("rm", "-fr", tmpDir);
                if (!processHelper.execute()) {
                    loggerHelper.error(String.format(ResManager.loadKDString("清理本地静态资源临时文件失败。路径：%1$s。原因：%2$s。","CompatibleStaticResourceUpdate_15", "bos-mc-selfupgrade"),tmpDir,processHelper.getMessage()));
                }
            }
        }

        /**
         * Builds a per-run directory under java.io.tmpdir, for example "/tmp" or "/tmp/" with
         * millis 123456 both give "/tmp/123456/"; the trailing separator matters because update
         * appends TEMP_FILE_NAME directly.
         */
        private String getStaticFileSaveTempDir() {
            String tmpDir = SystemParam.getJavaIoTmpDir();
            String timeStamp = String.valueOf(System.currentTimeMillis());
            if (tmpDir.endsWith(File.separator)) {
                tmpDir += timeStamp + File.separator;
            } else {
                tmpDir += File.separator + timeStamp + File.separator;
            }
            return tmpDir;
        }
    }
}
