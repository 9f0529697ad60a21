package kr.co.welrelix.homekit_ad_sdk.Model.formula.Node;

/**
 * ')'에 해당하는 노드
 */
public class RightParenthesisNode extends BaseNode {
    /**
     * ')'에 해당하는 노드 생성자
     */
    public RightParenthesisNode() {
        // The node is recognised by its class rather than by its token.
        super("");
    }
}
