/*
 * Marker node with an empty token and no behavior of its own.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formula.Node;

public class NewlineNode extends BaseNode {

    public NewlineNode() {
        super("");
    }
}
