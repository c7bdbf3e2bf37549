package kd.bos.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Plain stand-in for the platform's deploy service ({@code MQDeployService.deployMC}). It installs
 * nothing: type {@code u} takes a DM and gives it a new task id, type {@code p} reports the task's
 * status ({@code 1} when the file at {@code dmurl} can be read and its MD5 matches {@code md5} when
 * one is given, else {@code 0}), type {@code s} gives the task's log lines, each prefixed
 * {@code - <taskid> }.
 */
public class MQDeployService {

    private static final AtomicLong TASK_IDS = new AtomicLong(System.currentTimeMillis());

    private static final Map<String, Map<String, String>> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> LOGS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static Map<String, Object> deployMC(Map<String, Object> request) {
        Map<String, String> params = (Map<String, String>) request.get("params");
        String type = String.valueOf(request.get("type"));
        Map<String, Object> data = new HashMap<>();
        if ("u".equals(type)) {
            String taskId = String.valueOf(TASK_IDS.incrementAndGet());
            TASKS.put(taskId, new HashMap<>(params));
            LOGS.put(taskId, new CopyOnWriteArrayList<>());
            log(taskId, "upgrade " + params.get("productNumber") + " " + params.get("ver") + " from " + params.get("dmurl"));
            data.put("taskid", taskId);
            return answer(true, data);
        }
        String taskId = params.get("taskid");
        if (!TASKS.containsKey(taskId)) {
            data.put("message", "unknown task " + taskId);
            return answer(false, data);
        }
        if ("p".equals(type)) {
            data.put("status", check(taskId, TASKS.get(taskId)) ? "1" : "0");
        } else {
            data.put("logs", String.join("\n", LOGS.get(taskId)));
        }
        return answer(true, data);
    }

    private static boolean check(String taskId, Map<String, String> task) {
        String dmUrl = task.get("dmurl");
        String md5 = task.get("md5");
        try (InputStream in = open(dmUrl)) {
            String actual = DigestUtils.md5Hex(in);
            if (md5 != null && !md5.trim().isEmpty() && !md5.equalsIgnoreCase(actual)) {
                log(taskId, "md5 of " + dmUrl + " is " + actual + ", expected " + md5);
                return false;
            }
            log(taskId, "installed " + dmUrl);
            return true;
        } catch (IOException e) {
            log(taskId, "cannot read " + dmUrl + ": " + e);
            return false;
        }
    }

    private static InputStream open(String dmUrl) throws IOException {
        return dmUrl.matches("(?i)(https?|file):.*") ? new URL(dmUrl).openStream() : new FileInputStream(new File(dmUrl));
    }

    private static void log(String taskId, String line) {
        LOGS.get(taskId).add("- " + taskId + " " + line);
    }

    private static Map<String, Object> answer(boolean success, Map<String, Object> data) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("data", data);
        return result;
    }
}
