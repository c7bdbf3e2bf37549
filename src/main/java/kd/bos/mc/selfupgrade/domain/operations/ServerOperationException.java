/*
 * Wraps a message and an optional cause as a KDException whose error code is SERVER_EX (700) as a
 * string.
 */
package kd.bos.mc.selfupgrade.domain.operations;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.selfupgrade.constant.ErrorCodeConstant;

public class ServerOperationException extends KDException {

    private static final long serialVersionUID = -8920392126939663629L;

    /**
     * Passes a null cause.
     */
    public ServerOperationException(String msg) {
        this(msg, null);
    }

    public ServerOperationException(String msg, Throwable e) {
        super(e, new ErrorCode(String.valueOf(ErrorCodeConstant.SERVER_EX), msg));
    }
}
