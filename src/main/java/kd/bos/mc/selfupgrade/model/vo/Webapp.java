/*
 * Mutable description of one static-resource archive: its file name, where to read it, its path
 * relative to the warehouse, and the directory it is written to. LocalPatchParser fills all four
 * from the patch profile and the configured static resource path.
 */
package kd.bos.mc.selfupgrade.model.vo;

/**
 * 静态资源文件
 */
public class Webapp {

    /**
     * 文件名
     */
    private String name;
    /**
     * 本地路径，兼容模式下为文件URL
     */
    private String url;
    /**
     * 相对补丁仓库的路径
     */
    private String filePath;
    /**
     * 静态资源输出目录
     */
    private String outputPath;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }
}
