/*
 * Loads a UTF-8 SQL script from the classpath and splits it into statements. Lines are filtered
 * for comments and joined until a trimmed line ends with a semicolon. That line closes the current
 * statement and keeps the semicolon in its text.
 */
package kd.bos.mc.selfupgrade;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 读取classpath下的SQL脚本
 */
public class ResourceReader {
    private static final String SEPARATOR = ";";

    /**
     * 读取sql文件，返回其中的语句列表
     *
     * @param filePath classpath下的文件路径
     * @return 语句列表，文件不存在时为空列表
     * @throws IOException 读取失败
     */
    public static List<String> readSqlFile(String filePath) throws IOException {
        // A missing resource gives an empty list instead of an error. try-with-resources closes
        // the stream, which also ends the reader built on it.
        try (InputStream inputStream = ResourceReader.class.getClassLoader().getResourceAsStream(filePath)) {
            if (inputStream != null) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                return readSqlStatement(bufferedReader);
            }
            return new ArrayList<>(0);
        }

    }

    private static List<String> readSqlStatement(BufferedReader br) throws IOException {
        List<String> sqlList = new ArrayList<>();
        String line = null;
        boolean isFirstLine = true;
        StringBuilder sb = new StringBuilder();
        boolean commentLine = false;
        while ((line = br.readLine()) != null) {
            // Truly empty lines are skipped. Lines of only spaces pass on but add no text.
            if (!line.isEmpty()) {
                //如果文件第一行有bom头需要去掉
                if (isFirstLine && line.charAt(0) == 0xFEFF) {
                    line = line.substring(1);
                    isFirstLine = false;
                }
                String temp = line.trim();
                if (commentLine) {
                    if (temp.endsWith("*/")) {
                        commentLine = false;
                    }
                    continue;
                } else {
                    //如果遇到/*dialect*/标签,不能作为注释过滤
                    if (temp.startsWith("/*") && !temp.startsWith("/*dialect*/")) {
                        if (!temp.endsWith("*/")) {
                            commentLine = true;
                        }
                        continue;
                    }
                }

                if (temp.startsWith("--")) {
                    continue;
                }

                if (!StringUtils.isEmpty(temp)) {
                    // The untrimmed line is appended with a space on both sides so joined lines
                    // never run together. For example, "SELECT 1" and "FROM t;" give " SELECT 1
                    // FROM t; ".
                    sb.append(" ").append(line).append(" ");
                }

                if (temp.endsWith(SEPARATOR)) {
                    sqlList.add(sb.toString());
                    sb = new StringBuilder();
                }
                // This check runs after the line was already added. Any line beginning with use
                // aborts the whole read with SelfUpgradeException.
                if (temp.toLowerCase(Locale.ENGLISH).startsWith("use ")) {
                    throw new SelfUpgradeException(ResManager.loadKDString("\u4e0d\u652f\u6301use database\u8bed\u53e5\uff0c\u8bf7\u68c0\u67e5\u811a\u672c", "DeplayDataModelBase_22", "bos-mservice-form"));
                }
            }
        }
        // 最后一条语句可不以分号结尾
        if (sb.length() > 0) {
            sqlList.add(sb.toString());
        }
        return sqlList;
    }
}
