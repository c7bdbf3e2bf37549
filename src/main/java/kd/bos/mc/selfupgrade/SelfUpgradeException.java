/*
 * Upgrade failure raised by the self-upgrade code. Both constructors attach
 * ErrorCodeConstant.error_update as the code with the given message, and the cause is optional.
 */
package kd.bos.mc.selfupgrade;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.selfupgrade.constant.ErrorCodeConstant;

/**
 * 自升级存在异常
 */
public class SelfUpgradeException extends KDException {

    private static final long serialVersionUID = 1102838778838576381L;

    public SelfUpgradeException(String msg) {
        this(msg, null);
    }

    public SelfUpgradeException(String msg, Throwable e) {
        super(e, new ErrorCode(String.valueOf(ErrorCodeConstant.error_update), msg));
    }
}
