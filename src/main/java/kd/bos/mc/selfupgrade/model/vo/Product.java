/*
 * Mutable name, number and version of one product in a patch; UpgradeStatus holds a list of these,
 * while the patch parser reads its own XML product type instead.
 */
package kd.bos.mc.selfupgrade.model.vo;

/**
 * 补丁中的产品
 */
public class Product {

    private String name;
    private String number;
    private String version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
