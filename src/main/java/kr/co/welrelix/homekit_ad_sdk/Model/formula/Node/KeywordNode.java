/*
 * Holds a keyword token such as "if", "else" or "endif" for NodeStack.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formula.Node;

public class KeywordNode extends BaseNode{
    public KeywordNode(String token) {
        super(token);
    }

    public String getKeyword()
    {
        return this.token;
    }
}
