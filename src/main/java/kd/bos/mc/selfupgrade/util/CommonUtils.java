/*
 * Static helpers for the self-upgrade module: 19-digit random ids, path and URL normalisation,
 * downloading and copying files, KB size formatting, dotted version comparison and screening
 * directory paths for shell characters. The path helpers build on each other. getTruePath starts
 * from getPathString, while getUrlPath and getPath both finish in getCorrectPath, which collapses
 * runs of slashes. download picks a transport from each URL's scheme and hands local files to
 * copy. The only shared state is the SecureRandom and the logger.
 */
package kd.bos.mc.selfupgrade.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.selfupgrade.LoggerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * @Description: 通用方法封装
 */
@SuppressWarnings({"AlibabaAvoidManuallyCreateThread", "AlibabaLowerCamelCaseVariableNaming", "AlibabaMethodTooLong", "AlibabaUndefineMagicConstant"})
public class CommonUtils {

    private static final Logger logger = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * id长度
     */
    private static final int ID_LENGTH = 19;
    /**
     * 随机数生成器
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    // Name of a JVM system property, passed as -D on the command line, that skipWebapp reads.
    private static final String KEY_SKIP_WEBAPP = "mc.selfupgrade.skipwebapp";

    // Boolean.getBoolean gives true only when the property is set to "true" in any letter case; an
    // unset property or any other value gives false.
    public static boolean skipWebapp() {
        return Boolean.getBoolean(KEY_SKIP_WEBAPP);
    }

    /**
     * 生成随机19位ID
     *
     * @return long
     */
    public static Long createRandomID() {
        // The id is the millisecond clock followed by random decimal digits up to ID_LENGTH. With
        // a 13-digit clock, 6 random digits are added, so two ids made in the same millisecond
        // differ only in those digits.
        StringBuilder idFlag = new StringBuilder();
        String time = String.valueOf(System.currentTimeMillis());
        idFlag.append(time);
        int size = ID_LENGTH - time.length();
        String sources = "0123456789";
        for (int i = 0; i < size; i++) {
            idFlag.append(sources.charAt(RANDOM.nextInt(10)));
        }
        return Long.valueOf(idFlag.toString());
    }

    // A single argument comes back unchanged, even when empty or ending in the separator. With two
    // or more, null and empty entries are dropped and one trailing separator is trimmed from each,
    // so ("/", "a/", "", "b") gives "a/b".
    public static String joinWithSeparator(String separator, String... strings) {
        if (strings.length < 1) {
            return "";
        }

        if (strings.length == 1) {
            return strings[0];
        }

        StringJoiner joiner = new StringJoiner(separator);
        for (String string : strings) {
            if (!StringUtils.isEmpty(string)) {
                string = StringUtils.removeEnd(string, separator);
                joiner.add(string);
            }
        }

        return joiner.toString();
    }

    /**
     * 判断是否是本地路径
     *
     * @param patchWarehousePath
     * @return
     */
    public static boolean isWindowsLoaclPath(String patchWarehousePath) {
        boolean isWindowsLoaclPath = false;

        if (StringUtils.isNotEmpty(patchWarehousePath)) {
            if (patchWarehousePath.toLowerCase().contains(WINDOWS_START_FILE_FLAG)) {

                isWindowsLoaclPath = true;
            }
        }

        if (!isWindowsLoaclPath) {
            if (patchWarehousePath.contains("\\\\")) {
                isWindowsLoaclPath = true;
            }
        }
        return isWindowsLoaclPath;
    }

    /**
     * 获取正确的路径信息
     *
     * @param path
     * @return
     */
    public static String getTruePath(String path) {
        String s = getPathString(path);
        if (StringUtils.isNotEmpty(path)) {
            // 去掉路径前的：file
            s = s.replaceFirst(WINDOWS_START_FILE_FLAG, "");
        }

        return s;
    }

    /**
     * 对路径信息末尾是否加 "/"进行补偿
     *
     * @param path
     * @return
     */
    public static String getPathString(String path) {

        // Null and empty input is returned as given.
        if (StringUtils.isEmpty(path)) {
            return path;
        }
        if (path.endsWith("/") || path.endsWith("\\")) {
            return path;
        }

        // A path already ending in a separator is returned unchanged. Otherwise the separator
        // style already in the path is reused, with backslash winning when both appear, and
        // File.separator is used only when the path has neither: "C:\data" becomes "C:\data\".
        String flag = File.separator;

        if (path.contains("\\")) {
            flag = "\\";
        } else if (path.contains("/")) {
            flag = "/";
        }
        return path + flag;
    }

    /**
     * url格式化（用于外部快照地址URL等）
     *
     * @param origin
     * @return java.lang.String
     */
    public static String urlFormat(String origin) {
        if (Objects.isNull(origin)) {
            return null;
        }
        String trim = origin.trim();
        return trim.endsWith("/") ? trim : trim + "/";
    }

    public static String getUrlPath(String path) {
        return getUrlPath(path, "");
    }

    /**
     * 获取正确的url路径
     *
     * @param path
     * @param suffix
     * @return java.lang.String
     */
    public static String getUrlPath(String path, String suffix) {
        if (StringUtils.isEmpty(path)) {
            return path;
        }

        final Pattern pattern = Pattern.compile(PROTOCOL_REGEX);
        Matcher matcher = pattern.matcher(path);
        if (!matcher.find()) {
            return path;
        }
        String protocol = matcher.group();
        return protocol + getCorrectPath(matcher.replaceFirst(""), "/") + suffix;
    }

    public static String getDirPath(String path) {
        // Directory form: protocol prefixes are stripped and a trailing separator is ensured.
        return getPath(path, false, false);
    }

    /**
     * 获取正确的路径
     *
     * @param path
     * @param isFile
     * @param withProtocol
     * @return java.lang.String
     */
    public static String getPath(String path, boolean isFile, boolean withProtocol) {
        // Unless withProtocol is set, every protocol prefix is removed, and a directory (isFile
        // false) gets File.separator when no separator ends it. The final getCorrectPath turns
        // every run of slashes into File.separator, including those in a kept protocol.
        if (kd.bos.util.StringUtils.isEmpty(path)) {
            return path;
        }
        if (!withProtocol) {
            path = path.replaceAll(PROTOCOL_REGEX, kd.bos.util.StringUtils.getEmpty());
        }
        if (!isFile && (!path.endsWith("/") && !path.endsWith("\\"))) {
            path = path + File.separator;
        }
        return getCorrectPath(path, null);
    }

    public static String getCorrectPath(String path, String separator) {
        // Null or empty input yields "", unlike the neighbouring helpers, which pass it through;
        // an empty separator means File.separator.
        if (StringUtils.isEmpty(path)) {
            return "";
        }
        if (StringUtils.isEmpty(separator)) {
            separator = File.separator;
        }

        // quoteReplacement is needed because a backslash in a replacement string is an escape
        // character, and a Windows separator must be inserted literally. Example: "a//b\c" with
        // "/" gives "a/b/c".
        return path.replaceAll("[\\\\/]+", Matcher.quoteReplacement(separator));
    }

    /**
     * 下载文件，返回下载的文件字节数
     *
     * @param urlStrs  文件地址
     * @param savePath 保存路径
     * @param fileName 文件名
     * @throws Exception
     */
    public static long download(String urlStrs, String savePath, String fileName, boolean override) throws Exception {

        // The target directory is created when missing, and only the final name component of
        // fileName is used under savePath. If the file exists and override is false, the method
        // returns 0 without touching any source.
        File saveDir = new File(savePath);
        if (!saveDir.exists()) {
            logger.info("path not exist,create it");
            if (!saveDir.mkdirs()) {
                throw new Exception(String.format("mkdirs error：%s", savePath));
            }
        }

        File file = new File(saveDir, FilenameUtils.getName(fileName));
        logger.info(file.getAbsolutePath());
        if (file.exists() && !override) {
            logger.info(String.format("%s 存在,不覆盖!", file.getAbsolutePath()));
            return 0L;
        }
        // urlStrs is a comma-separated list tried in order, and the first source that succeeds
        // returns its byte count. split drops trailing empty strings, so a value made only of
        // commas yields no entries and throws here.
        String[] urlStrArray = urlStrs.split(",");
        if (urlStrArray.length <= 0) {
            throw new Exception("The Appstore Zip url can not be empty.");
        }
        long downloadSize = 0L;
        for (String urlStr : urlStrArray) {
            logger.info(urlStr);
            // Plain HTTP: any status other than 404 is copied into the file, while a 404 moves on
            // to the next URL. Only a 5-second connect timeout is set.
            if (StringUtils.isNotEmpty(urlStr) && urlStr.startsWith("http://")) {
                // 下载网络文件
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5 * 1000);
                conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
                if (conn.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND) {

                    try (InputStream inputStream = conn.getInputStream();
                         FileOutputStream fos = new FileOutputStream(file)) {
                        logger.info("write inputstream to filestream");
                        downloadSize = IOUtils.copy(inputStream, fos);
                        logger.info("filestream flush ");
                        fos.flush();
                        logger.info(String.format("info:%s download success", url));
                        return downloadSize;
                    }
                }
            } else if (StringUtils.isNotEmpty(urlStr) && urlStr.startsWith("https://")) {
                // HTTPS goes through HttpsHelper, and the size reported is the length of the
                // written file.
                logger.info("download resource file with https protocol. url is:{}", urlStr);
                HttpsHelper httpsHelper = new HttpsHelper(urlStr);
                httpsHelper.download(file.getAbsolutePath());
                downloadSize = file.length();
                logger.info("download resource file success. path:{}", file.getAbsolutePath());
                return downloadSize;
            } else if (StringUtils.isNotEmpty(urlStr) && (urlStr.startsWith("file://") || urlStr.startsWith("file:\\\\"))) {
                // 下载本地文件
                urlStr = urlStr.replaceFirst("file:[/\\\\]+", "");
                File sourceFile = new File(urlStr);
                if (sourceFile.exists()) {
                    copy(urlStr, file.getAbsolutePath());
                    downloadSize = file.length();
                    logger.info(String.format("info:%s download success", sourceFile));
                    return downloadSize;
                }
            } else {
                // Any other entry, including an empty one between commas, aborts the whole
                // download, even when later URLs could succeed.
                throw new Exception("Unknown download protocol.");
            }
        }
        // Reached only when every entry was a 404 or a missing local file, so the value is still
        // 0.
        return downloadSize;
    }

    /**
     * 复制文件
     *
     * @param src：源路径
     * @param des：目标路径
     * @throws IOException
     */
    public static void copy(String src, String des) throws IOException {
        // Both paths must be non-empty; otherwise a FileNotFoundException with a localised message
        // is thrown.
        if (StringUtils.isEmpty(src)) {
            throw new FileNotFoundException(ResManager.loadKDString("源文件路径为空", "CommonUtils_0", "bos-mc-selfupgrade"));
        }

        if (StringUtils.isEmpty(des)) {
            throw new FileNotFoundException(ResManager.loadKDString("目标文件路径为空", "CommonUtils_1", "bos-mc-selfupgrade"));
        }
        logger.info(String.format("源路径：%s，目标路径：%s，正在复制......", src, des));

        // A source beginning with "http", which includes https, is streamed from its URL into des;
        // anything else is copied as a file by FileUtils.copyFile.
        if (!src.startsWith("http")) {
            FileUtils.copyFile(new File(src), new File(des));
        } else {
            try (InputStream inputStream = new URL(src).openStream();
                 FileOutputStream fos = new FileOutputStream(des);) {
                IOUtils.copy(inputStream, fos);
            }
        }
    }

    /**
     * @Description:  将文件大小转为kb单位并用逗号间隔
     * @Param: fileSize
     * @return: String
     */
    public static String getFileSizeKB(long fileSize) {
        // Sizes under 1024 bytes print "<1". Larger sizes are rounded down to KB and grouped in
        // threes from the right: reverse the digits, cut after every third, join with commas,
        // reverse back. For example, 5,000,000 bytes is 4882 KB, reversed "2884", groups "288" and
        // "4", joined "288,4", reversed "4,882".
        if (fileSize < 1024) {
            return "<1";
        }

        BigDecimal bigSize = new BigDecimal(fileSize);
        int kbSize = bigSize.divide(new BigDecimal(1024), RoundingMode.DOWN).intValue();
        String kb = String.valueOf(kbSize);
        //由后向前三位分割
        String kbReverse = StringUtils.reverse(kb);
        char[] chars = kbReverse.toCharArray();
        int len = chars.length;
        List<String> nums = new ArrayList<>();
        StringBuilder num = new StringBuilder();
        for (int i = 0; i < len; i++) {
            num.append(chars[i]);
            if ((i + 1) % 3 == 0) {
                nums.add(num.toString());
                num = new StringBuilder();
            }
        }
        if (num.length() > 0) {
            nums.add(num.toString());
        }

        return StringUtils.reverse(String.join(",", nums));
    }

    /**
     * 当前系统是否使用ZK部署
     *
     * @return true：使用， false：不使用
     */
    public static boolean isZkDeploy() {
        // True only when the configured URL type is exactly "zookeeper"; calling equals on the
        // literal also gives false for null.
        return "zookeeper".equals(SystemParam.getConfigUrlType());
    }

    /**
     * 比较两个版本号(支持主版本号、数字开头的极星版本号（如：6.1.0）)，支持各个位数不一样(如：6.1.0、6.1)
     *
     * @param version1 源版本号
     * @param version2 目标版本号
     * @return int 版本号比较结果(-2：比较异常，0：版本号相等，1：源版本大，-1：源版本小)
     */
    public static int compareVersion(Object version1, Object version2) {
        // 对参数进行校验
        if (version1 == null || version2 == null) {
            // Results are 1, 0 or -1 as documented. -2 means a null argument, mismatched or
            // unsupported types, or a part that is not a long integer, such as "6.x" or "6..1".
            return -2;
        }
        BigInteger[] nums1;
        BigInteger[] nums2;
        // BigInteger arrays are accepted only when their lengths match; the recursive calls below
        // always take this branch.
        if (version1 instanceof BigInteger[] && version2 instanceof BigInteger[]
                && ((BigInteger[]) version1).length == ((BigInteger[]) version2).length) {
            nums1 = (BigInteger[]) version1;
            nums2 = (BigInteger[]) version2;
        } else if (version1 instanceof String && version2 instanceof String) {
            String[] parts1 = ((String) version1).split("\\.");
            String[] parts2 = ((String) version2).split("\\.");
            // The shorter list is padded with "0", so "6.1" and "6.1.0" compare as equal.
            if (parts1.length < parts2.length) {
                String[] temp = Arrays.copyOf(parts1, parts2.length);
                for (int i = parts1.length; i < parts2.length; i++) {
                    temp[i] = "0";
                }

                parts1 = temp;
            } else if (parts1.length > parts2.length) {
                String[] temp = Arrays.copyOf(parts2, parts1.length);
                for (int i = parts2.length; i < parts1.length; i++) {
                    temp[i] = "0";
                }

                parts2 = temp;
            }

            int length = parts1.length;
            nums1 = new BigInteger[length];
            nums2 = new BigInteger[length];

            for (int i = 0; i < length; i++) {
                try {
                    nums1[i] = BigInteger.valueOf(Long.parseLong(parts1[i]));
                    nums2[i] = BigInteger.valueOf(Long.parseLong(parts2[i]));
                } catch (Exception e) {
                    return -2;
                }
            }
        } else {
            return -2;
        }

        // 比较最大版本号
        if (nums1[0].compareTo(nums2[0]) > 0) {
            return 1;
        } else if (nums1[0].compareTo(nums2[0]) < 0) {
            return -1;
        }

        // 如果最大版本号相同，则继续递归比较次大版本号，直到有结果
        if (nums1.length == 1) {
            return 0;
        }

        // 递归比较次大版本号
        int length = nums1.length;
        BigInteger[] subNums1 = new BigInteger[length - 1];
        BigInteger[] subNums2 = new BigInteger[length - 1];
        for (int i = 1; i < length; i++) {
            subNums1[i - 1] = nums1[i];
            subNums2[i - 1] = nums2[i];
        }

        return compareVersion(subNums1, subNums2);
    }


    /**
     * 判断是否是合法的服务器目录路径
     *
     * @param path
     * @return boolean true:非法，false：合法
     */
    public static boolean isLegalDirPath(String path) {
        // Returns true when the path contains a pipe, semicolon, ampersand, dollar sign, angle
        // bracket or "..". Per the javadoc, true means the path is illegal, so callers reject it
        // on true.
        String regex = "\\||;|&|\\$|&&|\\|\\||>|>>|<|\\.\\.";
        Pattern regexPattern = Pattern.compile(regex);
        Matcher matcher = regexPattern.matcher(path);
        return matcher.find();
    }

    // Lowercase scheme prefix matched by isWindowsLoaclPath and removed by getTruePath.
    public static final String WINDOWS_START_FILE_FLAG = "file://";
    public static final String PROTOCOL_REGEX = "(file|http|https):[\\\\/]+";

}
