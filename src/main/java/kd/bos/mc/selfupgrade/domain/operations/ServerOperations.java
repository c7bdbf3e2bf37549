/*
 * Chooses the file-operation backend. A configured nginx server address selects OpenResty;
 * otherwise a Windows-style local path selects Windows; anything else selects Linux over SSH.
 * serverType reports which kind applies and getServerOperation builds it.
 */
package kd.bos.mc.selfupgrade.domain.operations;

import kd.bos.mc.selfupgrade.SelfParamsHelper;
import kd.bos.mc.selfupgrade.util.CommonUtils;
import kd.bos.mc.selfupgrade.util.SystemParam;
import kd.bos.mc.selfupgrade.util.linux.SSH;
import kd.bos.util.StringUtils;

public class ServerOperations {

    public static ServerOperation.Server serverType() {
        ServerOperation.Server result = ServerOperation.Server.LINUX;
        String nginx = SystemParam.getMcNginxServer();
        if(StringUtils.isNotEmpty(nginx)) {
            result = ServerOperation.Server.OPENRESTY;
        } else {
            // This check reads the appstore path, while getServerOperation reads the patch
            // warehouse path, so the two methods can disagree when those paths differ in style.
            String patchWarehousePath = SelfParamsHelper.getInstance().getAppstorePath();
            if(CommonUtils.isWindowsLoaclPath(patchWarehousePath)) {
                result = ServerOperation.Server.WINDOWS;
            }
        }
        return result;
    }

    public static ServerOperation getServerOperation() {
        String nginx = SystemParam.getMcNginxServer();
        SelfParamsHelper paramsHelper = SelfParamsHelper.getInstance();

        // The nginx check comes first, so it wins even when the warehouse path looks like a
        // Windows path.
        if(StringUtils.isNotEmpty(nginx)) {
            return new OpenrestyOperation();
        }

        String patchWarehousePath = paramsHelper.getPatchWarehousePath();
        if(CommonUtils.isWindowsLoaclPath(patchWarehousePath)) {
            return new WindowsOperation();
        }

        // The SSH session targets the patch warehouse machine and is owned by the returned
        // operation, which closes it in close().
        return new LinuxOperation(new SSH(paramsHelper.getPatchWarehouseMachineId()));
    }



}
