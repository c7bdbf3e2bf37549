/*
 * Read-only, serializable outcome of one self-upgrade, passed to a listener's end: the update id,
 * the MC and BOS versions and a success flag. Instances come only from the nested builder, since
 * the constructor is private.
 */
package kd.bos.mc.selfupgrade.listener;

import java.io.Serializable;

public class ResultData implements Serializable {

    private static final long serialVersionUID = -5970135588181890075L;
    private long updateId;
    private String mcVer;
    private String bosVer;
    private boolean success;

    private ResultData() {}

    public long getUpdateId() {
        return updateId;
    }

    public String getMcVer() {
        return mcVer;
    }

    public String getBosVer() {
        return bosVer;
    }

    public boolean isSuccess() {
        return success;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fields left unset produce these defaults: update id 0, null versions and success false.
     */
    public static class Builder {

        private long updateId;
        private String mcVer;
        private String bosVer;
        private boolean result;

        public Builder updateId(long updateId) {
            this.updateId = updateId;
            return this;
        }

        public Builder mcVer(String mcVer) {
            this.mcVer = mcVer;
            return this;
        }

        public Builder bosVer(String bosVer) {
            this.bosVer = bosVer;
            return this;
        }

        /**
         * Sets the value that build copies into success.
         */
        public Builder result(boolean result) {
            this.result = result;
            return this;
        }

        public ResultData build() {
            // Each build copies the builder's current values into a new object, so one builder can
            // yield several results.
            ResultData resultData = new ResultData();
            resultData.updateId = updateId;
            resultData.mcVer = mcVer;
            resultData.bosVer = bosVer;
            resultData.success = result;
            return resultData;
        }
    }
}
