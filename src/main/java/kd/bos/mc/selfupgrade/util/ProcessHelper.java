/*
 * Runs an external command as a child process and returns success as a boolean, leaving a readable
 * status text in message for the caller to read afterwards. Arguments are checked for ".." first,
 * variables from setEnv are merged into the environment, and standard output is always discarded.
 * A zero timeout waits without limit and reads standard error as GBK text for the log and the
 * failure message. A non-zero timeout discards standard error as well and waits at most that many
 * milliseconds. The child is destroyed in every case once execute finishes.
 */
package kd.bos.mc.selfupgrade.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;

/**
 * 执行外部命令，获取执行结果与错误输出，结束后销毁进程。
 */
public class ProcessHelper {

    private String[] commands;
    /**
     * Milliseconds. 0 selects the unbounded wait, which also captures standard error.
     */
    private int timeout = 0;
    /**
     * Set by each execute call to either a success text or the reason for failure.
     */
    private String message;
    private String commandLog;
    private Map<String,String> env = new HashMap<>();

    private static final int EXIT_CODE_SUCCESS = 0;
    private static final String RESULT_ENCODING = "gbk";
    private static final Logger logger = LoggerFactory.getLogger(ProcessHelper.class);

    private ProcessHelper() {

    }

    public ProcessHelper(String... commands) {
       this(commands, 0);
    }

    /**
     *
     * @param commands 命令+参数
     * @param timeout 毫秒，0 表示不限等待时间
     */
    public ProcessHelper(String[] commands, int timeout) {
        this.commands = commands;
        this.timeout = timeout;
    }

    public String getMessage() {
        return message;
    }

    public void setCommandLog(String commandLog) {
        this.commandLog = commandLog;
    }

    public void setEnv(String key,String val) {
        env.put(key,val);
    }
    /**
     * 执行命令
     *
     * @return boolean 命令是否执行成功
     */
    public boolean execute() {

        // Any argument that contains ".." anywhere, not just as a path segment, rejects the whole
        // command before a process is started.
        for (String command :commands){
            if(command.contains("..")) {
                message = String.format(ResManager.loadKDString("存在非法的执行命令“%s”，请检查路径参数。","ProcessHelper_0","bos-mc-selfupgrade"),command);
                return false;
            }
        }

        boolean res = false;
        ProcessBuilder builder = new ProcessBuilder(commands);
        Process process = null;
        String log = StringUtils.isEmpty(commandLog) ? String.join(" ",commands) : commandLog;

        // Variables from setEnv override any inherited variable of the same name.
        builder.environment().putAll(env);
        // 不读取的输出丢弃，避免子进程写满管道后阻塞
        File discard = new File(SystemUtils.IS_OS_WINDOWS ? "NUL" : "/dev/null");
        builder.redirectOutput(discard);
        if (0 != timeout) {
            // With a timeout, standard error is never read, so it is discarded too. err then stays
            // empty, and a non-zero exit raises an IOException with an empty message.
            builder.redirectError(discard);
        }
        try {
            String err = StringUtils.getEmpty();
            process = builder.start();
            if (0 != timeout) {
                boolean finished = process.waitFor(timeout, TimeUnit.MILLISECONDS);
                if (!finished) {
                    // A timeout goes through the InterruptedException path, so the catch below
                    // builds the message. The finally block then destroys the child, which is
                    // still running.
                    throw new InterruptedException(ResManager.loadKDString("执行命令超时","ProcessHelper_1","bos-mc-selfupgrade"));
                }
            } else {
                // 获取错误输出
                try (InputStream is = process.getErrorStream()){
                    // Reading standard error to its end before waitFor keeps the child from
                    // blocking on a full pipe. The read returns only when the child closes the
                    // stream.
                    err = IOUtils.toString(is,RESULT_ENCODING);
                }
                logger.info("执行命令返回内容：" + err);
                process.waitFor();
            }

            int exitValue = process.exitValue();
            logger.info("执行命令返回结果：" + exitValue);
            if (EXIT_CODE_SUCCESS != exitValue) {
                // The captured error text becomes the failure detail. For example, exit code 1
                // with stderr "denied" makes the catch below put "denied" into the formatted
                // message.
                throw new IOException(err);
            }
            message = ResManager.loadKDString("执行命令完成","ProcessHelper_2","bos-mc-selfupgrade");
            res = true;
        } catch (IOException | InterruptedException e ) {
            // 子进程故障,产生错误消息输出
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            message = String.format(ResManager.loadKDString("执行命令时出错：%s","ProcessHelper_3","bos-mc-selfupgrade"),e.getMessage());
            return res;
        } finally {
            if (null != process) {
                process.destroy();
            }
        }
        return res;
    }
}
