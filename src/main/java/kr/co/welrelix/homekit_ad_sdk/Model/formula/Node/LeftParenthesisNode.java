/*
 * Marker node with an empty token that shrinkToParenthesis searches for.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formula.Node;

public class LeftParenthesisNode extends BaseNode {
    public LeftParenthesisNode() {
        super("");
    }
}
