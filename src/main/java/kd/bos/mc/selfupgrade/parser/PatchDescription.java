package kd.bos.mc.selfupgrade.parser;

import java.util.List;

import kd.bos.mc.selfupgrade.model.vo.DM;
import kd.bos.mc.selfupgrade.model.vo.Description;
import kd.bos.mc.selfupgrade.model.vo.Product;
import kd.bos.mc.selfupgrade.model.vo.Webapp;

/**
 * @Description: 普通包描述 -- 插件获取补丁操作类, 内部集合不做空判断
 */

public interface PatchDescription {

    /**
     * 获取元数据模型列表
     */
    List<DM> getDMs();

    /**
     * 获取静态资源列表
     */
    List<Webapp> getStaticResources();

    /**
     * 获取product包列表
     */
    List<Product> getProducts();

    /**
     * 获取普通补丁包描述
     */
    Description getDescription();


}
