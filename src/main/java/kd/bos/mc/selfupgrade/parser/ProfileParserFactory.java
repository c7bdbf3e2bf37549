/*
 * Builds the profile parser for a running mode. COMPATIBLE gives a CompatibleProfileParser, and
 * any other mode gives a LocalPatchParser, including the no-argument form, which passes LOCAL.
 */
package kd.bos.mc.selfupgrade.parser;

import kd.bos.mc.selfupgrade.RunningMode;

/**
 * @Description: 描述文件解析实例创建工具
 */

public class ProfileParserFactory {

    public static ProfileParser create(){
        return create(RunningMode.LOCAL);
    }


    /**
     * 获取普通补丁包实例
     */
    public static ProfileParser create(RunningMode runningMode){
        ProfileParser result;
        if(RunningMode.COMPATIBLE == runningMode){
            result = new CompatibleProfileParser();
        }else{
            result = new LocalPatchParser();
        }
        // initialize runs here, so every parser returned is already prepared.
        result.initialize();
        return result;
    }
}
