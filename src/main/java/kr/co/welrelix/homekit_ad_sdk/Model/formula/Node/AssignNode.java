/*
 * Represents an assignment in a formula tree, where the left side must be a VariableNode and the
 * right side any expression node. NodeStack.shrink fills the right side when the assignment
 * statement closes. verify then evaluates both sides and copies the right value into the left
 * node.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formula.Node;

import java.util.Map;

import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.ParserError;
import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.ExtraFunction;

public class AssignNode extends BaseNode{

    public BaseNode left = null;
    public BaseNode right = null;

    public AssignNode(String token) {
        super(token);
    }

    /**
     * Rejects null with AssignToNil, and any node that is not a VariableNode with
     * AssignNotToVariable carrying that node's token.
     */
    public void setLeft(BaseNode node) throws ParserError {
        if(node != null) {
            if(node instanceof VariableNode) {
                this.left = node;
            }
            else {
                throw new ParserError(ErrorDataSet.ParserError.AssignNotToVariable, node.token);
            }
        }
        else {
            throw new ParserError(ErrorDataSet.ParserError.AssignToNil);
        }
    }

    public void setRight(BaseNode node) throws ParserError {
        if(node != null) {
            this.right = node;
        }
        else {
            throw new ParserError(ErrorDataSet.ParserError.AssignToNil);
        }
    }

    /**
     * NodeStack.shrink requires this to be false when a statement begins with this node, since it
     * then sets the right side itself.
     */
    public boolean isComplete() {
        return (left != null) && (right != null);
    }

    @Override
    public void verify(Map<String, Double> measuredValues, ExtraFunction extraFunction) throws ParserError {
        if(this.left != null && this.right != null) {
            this.left.verify(measuredValues, extraFunction);
            this.right.verify(measuredValues, extraFunction);

            // Both sides are verified first, so the right value is computed before it is copied.
            this.left.setValue(this.right.getValue());

        }
        else {
            throw new ParserError(ErrorDataSet.ParserError.AssignToNil);
        }
    }
}
