/*
 * Turns a formula text into a node tree and evaluates it against measured values. parse resets all
 * state, tokenizes the whole text, and builds each line's statement on one shared NodeStack;
 * shrink after every line and makeSequence at the end fold them into root, and a keyword left on
 * the stack fails the parse. Expressions are built by an operator-precedence pass that keeps a
 * separate operator list. Tokens for the same variable name share one node across all lines, so
 * verify first clears every variable, evaluates root, copies the assigned ones out and returns
 * $result. parse must run before verify, and each parse replaces the earlier tree.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.welrelix.homekit_ad_sdk.Model.DataSet;
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.Node.AssignNode;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.Node.BaseNode;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.Node.ConstNode;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.Node.FunctionNode;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.Node.KeywordNode;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.Node.LeftParenthesisNode;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.Node.MeasuringValueNode;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.Node.NewlineNode;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.Node.OperatorNode;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.Node.RightParenthesisNode;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.Node.VariableNode;
import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.ExtraFunction;

/**
 * Parses the formula language into a node tree and evaluates it.
 * One statement a line: "$name = expression", "if condition", "else" or "endif".
 * "$name" is a variable, "#name" a measuring value read from the values given to verify.
 */
public class FormulaParser {

    /**
     * verify returns this variable's value; a formula that never assigns it fails with
     * NotExistVariable.
     */
    public static final String RESULT_VARIABLE = "$result";

    /**
     * A word that is not in this list and is not and, or, if, else or endif fails as
     * UndefinedToken. Only efuncthree may appear without parentheses.
     */
    private static final String[] FUNCTIONS = {"log", "exp", "round", "efuncthree", "efuncfour", "efuncfive",
            "efuncsix", "efuncseven", "efunceight", "efuncnine", "efuncten", "efunceleven"};

    /**
     * Stays null until a parse completes; verify refuses with Empty while it is null.
     */
    private BaseNode root = null;
    /** One node per variable name, so a later line reads what an earlier line assigned. */
    private final Map<String, VariableNode> variableNodes = new LinkedHashMap<String, VariableNode>();
    /**
     * Filled by tokenize; a name met again is not added twice.
     */
    private final ArrayList<String> measuringValue = new ArrayList<String>();
    /**
     * parse and verify replace this map rather than clear it, so a map a caller took earlier keeps
     * its old content.
     */
    private HashMap<String, Double> measuringVariables = new HashMap<String, Double>();

    /**
     * Measuring-value names (with their '#') in the order first seen.
     */
    public ArrayList<String> getMeasuringValue() {
        // This is the live list; the next parse clears it in place.
        return measuringValue;
    }

    /**
     * Every variable assigned by the last verify, with its value.
     */
    public HashMap<String, Double> getMeasuringVariables() {
        return measuringVariables;
    }

    public void parse(String formula) throws ParserError {
        // State is reset before the null check, so a null or failing formula also drops the
        // previous tree and verify then refuses.
        root = null;
        variableNodes.clear();
        measuringValue.clear();
        measuringVariables = new HashMap<String, Double>();
        if (formula == null) {
            throw new ParserError(ErrorDataSet.ParserError.Empty);
        }

        NodeStack stack = new NodeStack();
        ArrayList<BaseNode> line = new ArrayList<BaseNode>();
        // tokenize appends a newline, so the last line also ends with a NewlineNode and is parsed;
        // blank lines give an empty list and are skipped.
        for (BaseNode token : tokenize(formula)) {
            if (!(token instanceof NewlineNode)) {
                line.add(token);
            } else if (!line.isEmpty()) {
                parseStatement(line, stack);
                stack.shrink();
                line = new ArrayList<BaseNode>();
            }
        }
        // A KeywordNode still on the stack means no later line closed that statement, and the
        // parse fails naming the keyword.
        for (BaseNode node : stack.nodes) {
            if (node instanceof KeywordNode) {
                throw new ParserError(ErrorDataSet.ParserError.NotComplete, node.token);
            }
        }
        root = stack.makeSequence();
    }

    public Double verify(HashMap<String, Double> values, ExtraFunction extraFunction) throws ParserError {
        if (root == null) {
            throw new ParserError(ErrorDataSet.ParserError.Empty);
        }
        // Variable nodes persist across calls, so without this reset a variable set in an earlier
        // verify but skipped this time, such as one assigned in an untaken branch, would still
        // count as set.
        for (VariableNode variable : variableNodes.values()) {
            variable.valueSet = false;
            variable.value = null;
        }
        // A null map of values is treated as empty.
        root.verify(values != null ? values : new HashMap<String, Double>(), extraFunction);

        measuringVariables = new HashMap<String, Double>();
        for (Map.Entry<String, VariableNode> entry : variableNodes.entrySet()) {
            // Only variables assigned during this run are copied, so a variable assigned only in
            // an untaken branch is absent.
            if (entry.getValue().valueSet) {
                measuringVariables.put(entry.getKey(), entry.getValue().value);
            }
        }
        Double result = measuringVariables.get(RESULT_VARIABLE);
        if (result == null) {
            throw new ParserError(ErrorDataSet.ParserError.NotExistVariable, RESULT_VARIABLE);
        }
        return result;
    }

    /**
     * Classifies a character by the token it starts or continues.
     */
    private static DataSet.TokenType typeOf(char ch) {
        if (ch == '$') return DataSet.TokenType.Variable;
        if (ch == '#') return DataSet.TokenType.MeasuringValue;
        // Digits and '.' form one run, so 1.5 or 1.2.3 each become a single token; ConstNode
        // decides if it is a number, and its NumberFormatException becomes ConstantIsNotConverted.
        if (Character.isDigit(ch) || ch == '.') return DataSet.TokenType.Const;
        if (Character.isLetter(ch)) return DataSet.TokenType.Keyword;
        if ("+-*/<>=".indexOf(ch) >= 0) return DataSet.TokenType.Operator;
        if (ch == '(' || ch == ')' || ch == '\n') return DataSet.TokenType.SeparatorType;
        return DataSet.TokenType.NoneType;
    }

    private static boolean isNameChar(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_';
    }

    private ArrayList<BaseNode> tokenize(String formula) throws ParserError {
        ArrayList<BaseNode> tokens = new ArrayList<BaseNode>();
        // The trailing newline closes the final line.
        String text = formula + "\n";
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            int start = i++;
            switch (typeOf(ch)) {
                case Variable:
                case MeasuringValue: {
                    while (i < text.length() && isNameChar(text.charAt(i))) i++;
                    String name = text.substring(start, i);
                    // A bare '$' or '#' with no name after it fails.
                    if (name.length() == 1) {
                        throw new ParserError(ErrorDataSet.ParserError.UndefinedToken, name);
                    }
                    if (ch == '$') {
                        if (!variableNodes.containsKey(name)) {
                            variableNodes.put(name, new VariableNode(name));
                        }
                        tokens.add(variableNodes.get(name));
                    } else {
                        if (!measuringValue.contains(name)) {
                            measuringValue.add(name);
                        }
                        // A measuring value gets a new node at each use; only its name is kept
                        // once.
                        tokens.add(new MeasuringValueNode(name));
                    }
                    break;
                }
                case Const: {
                    while (i < text.length() && typeOf(text.charAt(i)) == DataSet.TokenType.Const) i++;
                    String number = text.substring(start, i);
                    try {
                        tokens.add(new ConstNode(number));
                    } catch (NumberFormatException e) {
                        throw new ParserError(ErrorDataSet.ParserError.ConstantIsNotConverted, number);
                    }
                    break;
                }
                case Keyword: {
                    while (i < text.length() && isNameChar(text.charAt(i))) i++;
                    String word = text.substring(start, i);
                    if (word.equals("and") || word.equals("or")) {
                        tokens.add(new OperatorNode(word));
                    } else if (word.equals("if") || word.equals("else") || word.equals("endif")) {
                        tokens.add(new KeywordNode(word));
                    } else if (java.util.Arrays.asList(FUNCTIONS).contains(word)) {
                        tokens.add(new FunctionNode(word));
                    } else {
                        throw new ParserError(ErrorDataSet.ParserError.UndefinedToken, word);
                    }
                    break;
                }
                case Operator: {
                    // "<=", ">=" and "==" are read as one operator; a lone '=' becomes an
                    // AssignNode. '!' is not an operator character, so "!=" fails as
                    // UndefinedToken.
                    if ((ch == '<' || ch == '>' || ch == '=') && i < text.length() && text.charAt(i) == '=') i++;
                    String operator = text.substring(start, i);
                    tokens.add(operator.equals("=") ? new AssignNode(operator) : new OperatorNode(operator));
                    break;
                }
                case SeparatorType: {
                    tokens.add(ch == '(' ? new LeftParenthesisNode() : ch == ')' ? new RightParenthesisNode() : new NewlineNode());
                    break;
                }
                default: {
                    // Whitespace is skipped; any other character, such as ',', fails, so a
                    // function takes one argument expression.
                    if (!Character.isWhitespace(ch)) {
                        throw new ParserError(ErrorDataSet.ParserError.UndefinedToken, String.valueOf(ch));
                    }
                }
            }
        }
        return tokens;
    }

    /**
     * Pushes one line onto the stack: the keyword or the assignment, then its expression. The
     * caller's shrink checks the statement's form.
     */
    private void parseStatement(ArrayList<BaseNode> line, NodeStack stack) throws ParserError {
        // The caller passes only non-empty lines.
        BaseNode first = line.get(0);
        int expressionStart = 0;
        if (first instanceof KeywordNode) {
            stack.push(first);
            expressionStart = 1;
        } else if (first instanceof VariableNode && line.size() > 1 && line.get(1) instanceof AssignNode) {
            AssignNode assignNode = (AssignNode) line.get(1);
            assignNode.setLeft(first);
            stack.push(assignNode);
            expressionStart = 2;
        }
        // "else" or "endif" alone leaves no expression to parse.
        if (expressionStart < line.size()) {
            parseExpression(new ArrayList<BaseNode>(line.subList(expressionStart, line.size())), stack);
        }
    }

    /**
     * A higher number binds tighter; comparisons and any other token get 3, so "$a + 1 < 2 and $b"
     * becomes ((($a + 1) < 2) and $b).
     */
    private static int precedence(BaseNode node) {
        switch (node.token) {
            case "*":
            case "/":
                return 5;
            case "+":
            case "-":
                return 4;
            case "or":
                return 1;
            case "and":
                return 2;
            default:
                return 3;
        }
    }

    /**
     * Operator precedence: operands go on the node stack, operators wait on their own stack until
     * an operator of lower or equal precedence, a right parenthesis or the end of the line.
     */
    private void parseExpression(ArrayList<BaseNode> tokens, NodeStack stack) throws ParserError {
        ArrayList<BaseNode> operators = new ArrayList<BaseNode>();
        // base is the stack depth before this expression, so apply never takes a keyword or
        // assignment that the statement pushed below it as an operand.
        int base = stack.count();
        for (int i = 0; i < tokens.size(); i++) {
            BaseNode token = tokens.get(i);
            if (token instanceof OperatorNode) {
                // Using >= makes equal operators group left: "8 - 2 - 1" becomes ((8 - 2) - 1),
                // which is 5. The loop also stops at a '(' or a function, since they are not
                // OperatorNodes.
                while (!operators.isEmpty() && operators.get(operators.size() - 1) instanceof OperatorNode
                        && precedence(operators.get(operators.size() - 1)) >= precedence(token)) {
                    apply((OperatorNode) operators.remove(operators.size() - 1), stack, base);
                }
                operators.add(token);
            } else if (token instanceof FunctionNode) {
                // A function must be followed directly by '('; only efuncthree may stand alone,
                // and it is pushed complete with no argument.
                boolean hasArgument = i + 1 < tokens.size() && tokens.get(i + 1) instanceof LeftParenthesisNode;
                if (!hasArgument && !token.token.equals("efuncthree")) {
                    throw new ParserError(ErrorDataSet.ParserError.ParameterNotMatched, token.token, 0);
                }
                if (hasArgument) {
                    // The function waits on the operator list under its '(', which the next token
                    // pushes.
                    operators.add(token);
                } else {
                    ((FunctionNode) token).complete = true;
                    stack.push(token);
                }
            } else if (token instanceof LeftParenthesisNode) {
                // '(' goes on both stacks: on the operator list to find its match, and on the node
                // stack as the marker that shrinkToParenthesis folds down to.
                stack.push(token);
                operators.add(token);
            } else if (token instanceof RightParenthesisNode) {
                // Applies pending operators down to the matching '('; if none is left, the ')' has
                // no partner.
                while (!operators.isEmpty() && operators.get(operators.size() - 1) instanceof OperatorNode) {
                    apply((OperatorNode) operators.remove(operators.size() - 1), stack, base);
                }
                if (operators.isEmpty()) {
                    throw new ParserError(ErrorDataSet.ParserError.WithoutLeftParenthesisNode);
                }
                operators.remove(operators.size() - 1);
                FunctionNode function = !operators.isEmpty() && operators.get(operators.size() - 1) instanceof FunctionNode
                        ? (FunctionNode) operators.remove(operators.size() - 1) : null;
                // For "efuncthree()" the marker is still on top, so it is dropped and the function
                // is pushed complete with no argument.
                if (function != null && stack.peek() instanceof LeftParenthesisNode && function.token.equals("efuncthree")) {
                    stack.pop();
                    function.complete = true;
                    stack.push(function);
                } else if (function != null) {
                    // What shrinkToParenthesis returns for the nodes above the marker becomes the
                    // function's argument.
                    function.add(stack.shrinkToParenthesis());
                    stack.push(function);
                } else {
                    stack.push(stack.shrinkToParenthesis());
                }
            } else if (token instanceof KeywordNode || token instanceof AssignNode) {
                // Keywords and '=' are valid only at the start of a line.
                throw new ParserError(ErrorDataSet.ParserError.NotAllowed, token.token);
            } else {
                stack.push(token);
            }
        }
        while (!operators.isEmpty()) {
            BaseNode operator = operators.remove(operators.size() - 1);
            // A '(' or function still waiting here means a parenthesis was never closed; the parse
            // fails with that node's token.
            if (!(operator instanceof OperatorNode)) {
                throw new ParserError(ErrorDataSet.ParserError.NotComplete, operator.token);
            }
            apply((OperatorNode) operator, stack, base);
        }
    }

    private void apply(OperatorNode operator, NodeStack stack, int base) throws ParserError {
        // An operator needs two operands above base and neither may be a '(' marker; for "(+1)"
        // the node under 1 is the '(', so the parse fails with NotComplete.
        if (stack.count() - 2 < base || stack.peek() instanceof LeftParenthesisNode
                || stack.nodes.get(stack.count() - 2) instanceof LeftParenthesisNode) {
            throw new ParserError(ErrorDataSet.ParserError.NotComplete, operator.token);
        }
        // The right operand was pushed last, so it is popped first.
        BaseNode right = stack.pop();
        operator.setLeft(stack.pop());
        operator.setRight(right);
        stack.push(operator);
    }
}
