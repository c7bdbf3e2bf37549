/*
 * Reads kdpkgs.xml from the patch warehouse URL instead of a local folder. On Windows the location
 * is opened as a local file. Elsewhere it is fetched over HTTP(S) and handed back as UTF-8 bytes.
 * Every source path is resolved against the same URL.
 */
package kd.bos.mc.selfupgrade.parser;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.mc.selfupgrade.util.CommonUtils;
import kd.bos.mc.selfupgrade.util.HttpsHelper;

/**
 * @Description: 兼容模式描述文件解析，经补丁仓库URL（http/https，或Windows下的file://）读取 kdpkgs.xml，
 * .dm与静态资源均指向补丁仓库URL
 */
public class CompatibleProfileParser extends LocalPatchParser {

    @Override
    protected InputStream openProfile() throws Exception {
        if (isWindows) {
            // file:// 等协议前缀去掉后按本地路径读取
            return new FileInputStream(CommonUtils.getPath(getLocation(PROFILE_NAME), true, false));
        }
        // The whole response is read into a string first, then re-encoded as UTF-8 for the stream
        // the caller parses.
        String xml = HttpsHelper.get(getLocation(PROFILE_NAME));
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected String getLocation(String sourcePath) {
        // Plain concatenation with no separator added, so any slash between the two must come from
        // patchWarehouseUrl or getFilePath.
        return patchWarehouseUrl + getFilePath(sourcePath);
    }
}
