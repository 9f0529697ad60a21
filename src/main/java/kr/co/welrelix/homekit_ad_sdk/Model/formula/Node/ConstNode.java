/*
 * Numeric literal node whose value is parsed from its token text at construction, e.g. token "2.5"
 * gives 2.5.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formula.Node;

import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.ParserError;

public class ConstNode extends BaseNode {

    public ConstNode(String token) throws ParserError
    {
        super(token);

        // Double.valueOf throws NumberFormatException for text it cannot parse.
        Double value = Double.valueOf(token);

        if(value != null) {
            this.value = value;
        }
        else {
            throw new ParserError(ErrorDataSet.ParserError.ConstantIsNotConverted, token);
        }
    }
}
