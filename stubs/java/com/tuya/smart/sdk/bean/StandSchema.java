// Stand-in for the Tuya SDK's StandSchema (a product's standard-instruction schema as the cloud
// describes it: whether the product is compatible, and how each standard code maps to the device's
// data points; not served by any registry): plain beans with the fields the in-repo com.tuya files read.
package com.tuya.smart.sdk.bean;

import java.util.List;

public class StandSchema {
    private boolean productCompatibled;
    private List<StatusSchemaListBean> statusSchemaList;
    private List<FunctionSchemaListBean> functionSchemaList;

    public boolean isProductCompatibled() {
        return productCompatibled;
    }

    public void setProductCompatibled(boolean productCompatibled) {
        this.productCompatibled = productCompatibled;
    }

    public List<StatusSchemaListBean> getStatusSchemaList() {
        return statusSchemaList;
    }

    public void setStatusSchemaList(List<StatusSchemaListBean> statusSchemaList) {
        this.statusSchemaList = statusSchemaList;
    }

    public List<FunctionSchemaListBean> getFunctionSchemaList() {
        return functionSchemaList;
    }

    public void setFunctionSchemaList(List<FunctionSchemaListBean> functionSchemaList) {
        this.functionSchemaList = functionSchemaList;
    }

    /** How a data point's value becomes standard codes (the strategy of the given code). */
    public static class StatusSchemaListBean {
        private String dpCode;
        private String strategyCode;
        private String strategyValue;

        public String getDpCode() {
            return dpCode;
        }

        public void setDpCode(String dpCode) {
            this.dpCode = dpCode;
        }

        public String getStrategyCode() {
            return strategyCode;
        }

        public void setStrategyCode(String strategyCode) {
            this.strategyCode = strategyCode;
        }

        public String getStrategyValue() {
            return strategyValue;
        }

        public void setStrategyValue(String strategyValue) {
            this.strategyValue = strategyValue;
        }
    }

    /** How a standard code becomes data-point values (the strategy of the given code). */
    public static class FunctionSchemaListBean {
        private String standardCode;
        private String strategyCode;
        private String strategyValue;

        public String getStandardCode() {
            return standardCode;
        }

        public void setStandardCode(String standardCode) {
            this.standardCode = standardCode;
        }

        public String getStrategyCode() {
            return strategyCode;
        }

        public void setStrategyCode(String strategyCode) {
            this.strategyCode = strategyCode;
        }

        public String getStrategyValue() {
            return strategyValue;
        }

        public void setStrategyValue(String strategyValue) {
            this.strategyValue = strategyValue;
        }
    }
}
