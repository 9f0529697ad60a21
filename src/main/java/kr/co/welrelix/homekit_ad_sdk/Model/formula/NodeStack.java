/*
 * Builds a formula tree bottom-up from a stack of parsed nodes. shrink checks and closes the
 * statement that starts at baseIndex, and moves baseIndex past it. shrinkToParenthesis collapses a
 * bracketed expression, and makeSequence combines the whole stack into one root. When an "endif"
 * keyword is on top, shrink folds everything back to the nearest "if" keyword into one
 * FunctionNode "if". Failures are ParserError, thrown unchecked from the shrink methods.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formula;

import android.util.Log;

import java.util.ArrayList;

import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.Node.AssignNode;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.Node.BaseNode;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.Node.FunctionNode;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.Node.KeywordNode;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.Node.LeftParenthesisNode;

public class NodeStack {

    public ArrayList<BaseNode> nodes;
    /**
     * Index of the first node of the statement still open; the nodes below it belong to closed
     * statements.
     */
    public int baseIndex = 0;

    public NodeStack() {
        this.nodes = new ArrayList<BaseNode>();
    }



    /**
     * Zero nodes raise Empty and one node is returned as-is. Two or more are wrapped in a
     * "sequence" FunctionNode holding its own copy of the references, e.g. [A, B] becomes
     * sequence(A, B).
     */
    public static BaseNode combineNodes(ArrayList<BaseNode> nodes) throws ParserError {
        if(nodes.size() > 0 ) {
            if (nodes.size() == 1) {
                return nodes.get(0);
            } else {
                FunctionNode sequenceNode = new FunctionNode("sequence");
                sequenceNode.addList(nodes);
                return sequenceNode;
            }
        }
        else {
            throw new ParserError(ErrorDataSet.ParserError.Empty);
        }
    }

    public int count() {
        return this.nodes.size();
    }

    public void push(BaseNode node) {
        Log.v("BH","Test token push check "+node.token);
        nodes.add(node);
    }

    public BaseNode pop() {
        // Returns null on an empty stack, whereas peek on an empty stack throws
        // IndexOutOfBoundsException from get(-1).
        if (this.nodes.size() == 0)
            return null;
        Log.v("BH", "Test token pop check "+nodes.get(nodes.size()-1).token);
        return nodes.remove(nodes.size() - 1);
    }

    public BaseNode peek() {
        int size = nodes.size();
        return nodes.get(size - 1);
    }

    public void shrink() {
        try {
            // Nothing was pushed since the last closed statement, so there is nothing to check.
            if (baseIndex >= this.nodes.size())
                return;

            // An "endif" on top ends a whole if-block. shrinkToIf collapses that block and also
            // resets baseIndex.
            if(nodes.get(nodes.size()-1) instanceof KeywordNode && ((KeywordNode) nodes.get(nodes.size()-1)).getKeyword().equals("endif") )
            {
                Log.v("BH","last Node "+nodes.get(nodes.size()-1));
                shrinkToIf();
                return;
            }
            else if (nodes.get(baseIndex) instanceof KeywordNode && ((KeywordNode)nodes.get(baseIndex)).getKeyword().equals("if")) {
                int differenceSize = this.nodes.size()-baseIndex;
                Log.v("BH", "check the error stack size " + differenceSize);
                // An "if" statement must be the keyword plus exactly one condition node, e.g. [if,
                // cond]; both stay on the stack for shrinkToIf.
                if (this.nodes.size()-baseIndex != 2) {
                    throw new ParserError(ErrorDataSet.ParserError.TooManyExpression, ((KeywordNode)nodes.get(baseIndex)).getKeyword());
                }


            } else if (nodes.get(baseIndex) instanceof KeywordNode && (((KeywordNode)nodes.get(baseIndex)).getKeyword().equals("else") || ((KeywordNode)nodes.get(baseIndex)).getKeyword().equals("endif")) )
            {
                // "else" and "endif" must stand alone in their statement.
                if(this.nodes.size()-baseIndex != 1) {
                    throw new ParserError(ErrorDataSet.ParserError.TooManyExpression, ((KeywordNode)nodes.get(baseIndex)).getKeyword());
                }
            } else if(nodes.get(baseIndex) instanceof AssignNode) {
                AssignNode assignNode = (AssignNode) nodes.get(baseIndex);
                // The assignment's right side must still be empty, and the statement must be the
                // AssignNode plus exactly one expression.
                if (assignNode.isComplete()) {
                    throw new ParserError(ErrorDataSet.ParserError.MustBeNotComplete, assignNode.token);
                }

                if (this.nodes.size() - baseIndex != 2) {
                    throw new ParserError(ErrorDataSet.ParserError.TooManyExpression, assignNode.token);
                }

                // Moves the expression into the AssignNode, e.g. [x=, 5] with baseIndex 0 becomes
                // [x=] with right side 5, and baseIndex then becomes 1.
                assignNode.setRight(nodes.remove(nodes.size()-1));


            }
            else{
                // Any other node type at the start of a statement is rejected.
                throw new ParserError(ErrorDataSet.ParserError.UndefinedToken, nodes.get(baseIndex).token);
            }

            // Marks everything now on the stack as closed, so the next statement starts at the
            // current top.
            baseIndex = this.nodes.size();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public BaseNode shrinkToParenthesis()
    {
        try {
            // Scans down from the top, so the innermost open parenthesis is matched first.
            for(int i=nodes.size()-1; i>=0; --i)
            {
                if (nodes.get(i) instanceof LeftParenthesisNode)
                {

                    // exactly one expression must follow the left parenthesis
                    if(i+1 == nodes.size()-1 )
                    {
                        BaseNode curNode = nodes.get(i + 1);

                        Log.v("BH","node token in shrinkToparenthesis " +curNode.getClass().toString()+ " token "+curNode.token);
                        Log.v("BH","count the stack in shrinkToParenthesis "+nodes.size());
                        Log.v("BH","check the stack "+nodes.size()+" subscript before "+nodes.get(i).token );
                        for(int k=0;k<nodes.size();k++)
                        {
                            Log.v("BH","check the stack value before subList "+ nodes.get(k).token);
                        }
                        // Removes the parenthesis and its expression and hands the expression
                        // back, e.g. [A, (, B] leaves [A] and returns B.
                        nodes.subList(i, nodes.size()).clear();



                        for(int k=0;k<nodes.size();k++)
                        {
                            Log.v("BH","check the stack value "+ nodes.get(k).token);
                        }

                        return curNode;
                    }
                    else
                    {
                        // Zero nodes after the parenthesis also land here, since i+1 then equals
                        // the stack size.
                        throw new ParserError(ErrorDataSet.ParserError.TooManyExpression, nodes.get(i).token);
                    }
                }
            }

            throw new ParserError(ErrorDataSet.ParserError.WithoutLeftParenthesisNode);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void shrinkToIf()
    {
        try {
            // Searching from the top finds the nearest "if" keyword, so an inner block closes
            // before the block that encloses it.
            for(int i=nodes.size()-1; i>=0; --i) {
                Log.v("BH", "stack index " + nodes.get(i));
                if(nodes.get(i) instanceof  KeywordNode && ((KeywordNode)nodes.get(i)).getKeyword().equals("if"))
                {
                    KeywordNode ifNode = (KeywordNode)nodes.get(i);
                    Log.v("BH","getKeyword check "+ ifNode.getKeyword());
                    FunctionNode chNode = new FunctionNode("if");
                    // The node right after "if" is its condition. The nodes after the condition
                    // are split into branches at each "else" and "endif".
                    chNode.add(nodes.get(i+1));

                    ArrayList<BaseNode> subNodes = new ArrayList<BaseNode>();
                    for(int p=i+2; p<nodes.size(); ++p)
                    {
                        Log.v("BH","check the stack ifIndex "+nodes.get(p).token);
                    }
                    for(int j=i+2; j<nodes.size(); ++j)
                    {
                        if(nodes.get(j) instanceof KeywordNode && ((KeywordNode)nodes.get(j)).getKeyword().equals("else"))
                        {
                            // Each branch collapses through combineNodes, so an empty branch
                            // raises Empty and several nodes become a sequence. For example, [if,
                            // c, A, B, else, C, endif] gives if(c, sequence(A, B), C).
                            chNode.add(NodeStack.combineNodes(subNodes));
                            subNodes = new ArrayList<BaseNode>();
                        }
                        else if(nodes.get(j) instanceof KeywordNode && ((KeywordNode)nodes.get(j)).getKeyword().equals("endif"))
                        {
                            chNode.add(NodeStack.combineNodes(subNodes));
                            subNodes = new ArrayList<BaseNode>();
                        }
                        else
                        {
                            subNodes.add(nodes.get(j));
                        }
                    }

                    // Nodes left over after the last "else" or "endif" make the block invalid.
                    if(subNodes.size() > 0)
                    {
                        throw new ParserError(ErrorDataSet.ParserError.TooManyExpression, subNodes.get(0).token);
                    }
                    // Replaces the whole block, from the "if" keyword to the top, with the single
                    // FunctionNode.
                    nodes.subList(i, nodes.size()).clear();
                    nodes.add(chNode);

                    // Closes the collapsed block as a finished statement.
                    baseIndex = nodes.size();
                    return ;
                }
            }
            throw new ParserError(ErrorDataSet.ParserError.WithOutIfNode);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    public BaseNode makeSequence() throws ParserError
    {
        // Combines every node on the stack; an empty stack raises Empty.
        return this.combineNodes(nodes);
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
