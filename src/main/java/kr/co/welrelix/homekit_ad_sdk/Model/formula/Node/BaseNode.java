package kr.co.welrelix.homekit_ad_sdk.Model.formula.Node;

import java.util.Map;

import kr.co.welrelix.homekit_ad_sdk.Model.formula.ParserError;
import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.ExtraFunction;

/**
 * Base of every formula node: the token it was read from and the value it holds after verify.
 */
public class BaseNode {

    public String token;
    public Double value = null;

    public BaseNode(String token) {
        this.token = token;
    }

    public Double getValue() {
        return this.value;
    }

    public void setValue(Double value) {
        this.value = value;
    }

    /**
     * A plain node has nothing to evaluate; the nodes that compute override this.
     */
    public void verify(Map<String, Double> measuredValues, ExtraFunction extraFunction) throws ParserError {
    }
}
