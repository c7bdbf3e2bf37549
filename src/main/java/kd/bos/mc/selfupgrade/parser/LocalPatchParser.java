/*
 * Reads the patch profile from the local warehouse and turns it into the list of packages and the
 * list of static-resource archives to install. initialize parses the profile once into the kdpkgs
 * field. getDMs and getStaticResources then walk every non-skipped app of every product through
 * forEachApp, resolving each package id to a local file path. initialize must have run first,
 * because the two list methods read kdpkgs without a null check.
 */
package kd.bos.mc.selfupgrade.parser;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.constant.Constants;
import kd.bos.mc.selfupgrade.model.vo.DM;
import kd.bos.mc.selfupgrade.model.vo.Webapp;
import kd.bos.mc.selfupgrade.util.JaxbUtils;
import kd.bos.mc.selfupgrade.util.PatchXmlUtil;
import kd.bos.mc.selfupgrade.xml.pkg.App;
import kd.bos.mc.selfupgrade.xml.pkg.Kdpkg;
import kd.bos.mc.selfupgrade.xml.pkg.Kdpkgs;
import kd.bos.mc.selfupgrade.xml.pkg.Product;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * @Description: 本地模式描述文件解析，读取补丁仓库路径下的 kdpkgs.xml
 */
public class LocalPatchParser extends ProfileParser {

    private static final Logger logger = LoggerFactory.getLogger(LocalPatchParser.class);

    private Kdpkgs kdpkgs;

    @Override
    protected void initialize() {
        // Any failure, from a missing file to malformed XML, falls back to an empty Kdpkgs, so
        // later calls work on an empty descriptor instead of failing here.
        try (InputStream inputStream = openProfile()) {
            this.kdpkgs = JaxbUtils.xmlToBean(inputStream, Kdpkgs.class);
        } catch (Exception e) {
            // 描述文件无法读取时视为空补丁
            logger.error("read profile {} error.", getLocation(PROFILE_NAME), e);
            this.kdpkgs = new Kdpkgs();
        }
    }

    /**
     * Subclasses can override this to read the profile from elsewhere while keeping the fallback
     * in initialize.
     */
    protected InputStream openProfile() throws Exception {
        return new FileInputStream(getLocation(PROFILE_NAME));
    }

    /**
     * 补丁目录下文件的位置
     *
     * @param sourcePath 相对补丁目录的路径
     * @return 本地路径
     */
    protected String getLocation(String sourcePath) {
        // The warehouse path and the relative path are joined by plain concatenation, with no
        // separator added between them.
        return patchWarehousePath + getFilePath(sourcePath);
    }

    /**
     * 文件相对补丁仓库的路径
     */
    protected String getFilePath(String sourcePath) {
        // The result is PATCH_DIRECTORY, then separator, then the source path after formatPath;
        // getLocation prefixes this same value with the warehouse path.
        return PATCH_DIRECTORY + separator + formatPath(sourcePath);
    }

    @Override
    protected Kdpkgs getKdpkgs() {
        return kdpkgs;
    }

    @Override
    public List<DM> getDMs() {
        List<DM> dms = new ArrayList<>();
        Set<Kdpkg> added = new HashSet<>();
        // An empty or missing isv in the profile falls back to the default, and that one value is
        // used for every package.
        String isv = StringUtils.defaultIfEmpty(kdpkgs.getIsv(), Constants.ISV_DEFAULT);
        forEachApp((product, app) -> {
            // appIds is split on commas without trimming, so it must be non-null for every
            // non-skipped app, and the ids must have no spaces around them.
            List<String> ids = Arrays.asList(app.getAppIds().split(","));
            for (Kdpkg kdpkg : PatchXmlUtil.getKdpkgByIds(kdpkgs, ids, TYPE_DM)) {
                // Kdpkg does not override equals, so this set dedups by identity: a package object
                // listed under two apps is added once, with the product of the first app that
                // reached it.
                if (!added.add(kdpkg)) {
                    continue;
                }
                DM dm = new DM();
                dm.setName(kdpkg.getName());
                dm.setDmUrl(getLocation(PatchXmlUtil.getSourcePath(kdpkg)));
                dm.setProductNumber(product.getName());
                dm.setProductName(product.getNameCN());
                dm.setProductVersion(product.getVersion());
                dm.setIsv(isv);
                dm.setSecret(PatchXmlUtil.getSecret(kdpkg));
                dms.add(dm);
            }
        });
        return dms;
    }

    @Override
    public List<Webapp> getStaticResources() {
        List<Webapp> webapps = new ArrayList<>();
        Set<Kdpkg> added = new HashSet<>();
        forEachApp((product, app) -> {
            Kdpkg kdpkg = PatchXmlUtil.getKdpkgById(kdpkgs, app.getResource());
            // The set is updated last, so a missing or skipped package is never recorded, and any
            // number of apps that share one resource object yield a single Webapp.
            if (kdpkg == null || PatchXmlUtil.isSkipKdpkg(kdpkg, null) || !added.add(kdpkg)) {
                return;
            }
            String sourcePath = PatchXmlUtil.getSourcePath(kdpkg);
            Webapp webapp = new Webapp();
            // The file name is the last segment of the source path, e.g. web/res.zip gives
            // res.zip.
            webapp.setName(FilenameUtils.getName(sourcePath));
            webapp.setUrl(getLocation(sourcePath));
            webapp.setFilePath(getFilePath(sourcePath));
            // Every archive gets the same output directory, taken from the self-upgrade
            // parameters.
            webapp.setOutputPath(selfParams.getStaticResourcePath());
            webapps.add(webapp);
        });
        return webapps;
    }

    /**
     * 遍历各产品下未被跳过的应用
     */
    private void forEachApp(BiConsumer<Product, App> consumer) {
        // A profile with no products, or a product with no apps, is tolerated and yields nothing
        // rather than throwing.
        if (kdpkgs.getProducts() == null) {
            return;
        }
        for (Product product : kdpkgs.getProducts()) {
            if (product.getApp() == null) {
                continue;
            }
            for (App app : product.getApp()) {
                if (!PatchXmlUtil.isSkipApp(app)) {
                    consumer.accept(product, app);
                }
            }
        }
    }
}
