/*
 * Reads a patch profile, a Kdpkgs model that each subclass supplies, and turns it into a product
 * list, a description and a JSON summary. The constructor takes the warehouse URL and path from
 * the shared SelfParamsHelper instance and picks the path separator. The factory calls initialize
 * right after construction, before any getter is used. getWrappedDescription builds on
 * getDescription and getProducts, so its output follows whatever Kdpkgs the subclass returns.
 */
package kd.bos.mc.selfupgrade.parser;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.mc.selfupgrade.SelfParamsHelper;
import kd.bos.mc.selfupgrade.model.vo.Description;
import kd.bos.mc.selfupgrade.model.vo.Product;
import kd.bos.mc.selfupgrade.util.CommonUtils;
import kd.bos.mc.selfupgrade.xml.pkg.Kdpkgs;

/**
 * @Description: 描述文件解析
 */

public abstract class ProfileParser implements PatchDescription, DescriptionWrapper<JSONObject> {

    public static final String PROFILE_NAME = "kdpkgs.xml";
    public static final String PATCH_DIRECTORY = "mc-self-upgrade";

    public static final String TYPE_DM = "dm";
    public static final String TYPE_JAR = "jar";

    protected SelfParamsHelper selfParams;

    protected String patchWarehouseUrl;
    protected String patchWarehousePath;

    /**
     * Defaults to a forward slash. The constructor switches it to a backslash for Windows local
     * paths, and formatPath follows whichever value is set.
     */
    protected String separator = "/";

    protected boolean isWindows;


    public ProfileParser() {
        this.selfParams = SelfParamsHelper.getInstance();
        this.patchWarehouseUrl = selfParams.getPatchWarehouseUrl();
        this.patchWarehousePath = selfParams.getPatchWarehousePath();

        // If either the URL or the path is a Windows local path, the whole parser works in Windows
        // mode. Only the URL is rewritten through getTruePath; the path field keeps the value that
        // was read.
        if (CommonUtils.isWindowsLoaclPath(patchWarehouseUrl) || CommonUtils.isWindowsLoaclPath(patchWarehousePath)) {
            this.patchWarehouseUrl = CommonUtils.getTruePath(this.patchWarehouseUrl);
            this.separator = "\\";
            this.isWindows = true;
        }
    }

    protected abstract Kdpkgs getKdpkgs();

    /**
     * 预处理
     */
    protected abstract void initialize();

    /**
     * Rewrites every separator to the chosen one. For example, with "/" the path "a\b/c" becomes
     * "a/b/c", and with "\" it becomes "a\b\c".
     */
    protected String formatPath(String path) {
        return "/".equals(separator) ? path.replace("\\", "/") : path.replace("/", "\\");
    }

    @Override
    public List<Product> getProducts() {
        // The Chinese name becomes the display name and the profile's name becomes the number. A
        // null or empty set yields an empty immutable list.
        Set<kd.bos.mc.selfupgrade.xml.pkg.Product> products = getKdpkgs().getProducts();
        if (products == null || products.isEmpty()) {
            return Collections.emptyList();
        }
        return products.stream().map(p -> {
            Product product = new Product();
            product.setName(p.getNameCN());
            product.setNumber(p.getName());
            product.setVersion(p.getVersion());
            return product;
        }).collect(Collectors.toList());
    }

    @Override
    public Description getDescription() {
        kd.bos.mc.selfupgrade.xml.pkg.Description d = getKdpkgs().getDescription();
        // A missing description becomes one with empty time and content, so this method never
        // returns null.
        if (d == null) {
            return new Description("", "");
        }
        return new Description(d.getTime(), d.getContent());
    }

    @Override
    public JSONObject getWrappedDescription() {
        // Keys are added only when there is data. "products" is left out entirely when the list is
        // empty, so consumers must treat it as optional.
        JSONObject result = new JSONObject();
        Description d = this.getDescription();
        if (d != null) {
            result.put("timeInfo", d.getTimeInfo());
            result.put("content", d.getContent());
        }

        List<Product> products = this.getProducts();
        if (products != null && !products.isEmpty()) {
            List<Map<String, String>> items = new ArrayList<>(products.size());
            for (Product product : products) {
                Map<String, String> item = new HashMap<>();
                item.put("productName", product.getName());
                item.put("productNumber", product.getNumber());
                item.put("productVersion", product.getVersion());
                items.add(item);
            }
            result.put("products", items);
        }
        return result;
    }
}
