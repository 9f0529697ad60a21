/*
 * Evaluates a named function or control construct over a list of child nodes, choosing the
 * behavior by its token. Builders add children through add or addList, which also mark the node
 * complete. verify evaluates children recursively and stores a result with setValue. The control
 * tokens "sequence" and "if" run children for their effects and set no value of their own, while
 * the others compute a number from one argument or from an ExtraFunction. Unknown tokens and wrong
 * argument counts raise ParserError, which is rethrown unchecked.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formula.Node;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Map;

import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.ParserError;
import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.ExtraFunction;

public class FunctionNode extends BaseNode {

    /**
     * Child nodes in call order, which verify reads by index; for "if" they are the condition, the
     * then-branch and an optional else-branch.
     */
    public ArrayList<BaseNode> arguments;

    /**
     * Becomes true on the first add or addList and is never reset to false; addList with an empty
     * list still sets it.
     */
    public Boolean complete;

    public FunctionNode(String token) {
        super(token);

        complete = false;

        arguments = new ArrayList<BaseNode>();
    }

    /**
     * Appends one child at the end, so children must be added in the order verify reads them.
     */
    public void add(BaseNode arg) {
        arguments.add(arg);
        this.complete = true;
    }

    /**
     * Copies the references from the given list into this node's own list, so later changes to the
     * caller's list do not reach this node.
     */
    public void addList(ArrayList<BaseNode> arguments) {
        this.arguments.addAll(arguments);
        this.complete = true;
    }

    public boolean isComplete() {
        return this.complete;
    }

    @Override
    public void verify(Map<String, Double> measuredValues, ExtraFunction extraFunction) {
        try {
            // Any token not matched by a case reaches default and throws UndefinedToken.
            switch(this.token) {
                case "efuncthree" : {
                    // Reads no arguments at all; without an ExtraFunction the value falls back to
                    // -1.0.
                    if(extraFunction != null)
                        setValue(extraFunction.efunc3());
                    else
                        setValue(-1.0);
                    break;
                }
                case "efunceleven" : {
                    // Each efunc case below needs exactly one argument, and a count other than one
                    // raises ParameterNotMatched with the actual count. The argument is verified
                    // and its value passed on only when an ExtraFunction is present. With no
                    // ExtraFunction the value is -1.0 and the argument is never evaluated.
                    if(arguments.size() == 1) {
                        if(extraFunction != null) {
                            arguments.get(0).verify(measuredValues, extraFunction);
                            setValue(extraFunction.efunc11(arguments.get(0).getValue()));
                        }
                        else
                            setValue(-1.0);
                    }
                    else {
                        throw new ParserError(ErrorDataSet.ParserError.ParameterNotMatched, this.token, arguments.size());
                    }
                    break;
                }
                case "efuncten" : {
                    if(arguments.size() == 1) {
                        if(extraFunction != null) {
                            arguments.get(0).verify(measuredValues, extraFunction);
                            setValue(extraFunction.efunc10(arguments.get(0).getValue()));
                        }
                        else
                            setValue(-1.0);
                    }
                    else {
                        throw new ParserError(ErrorDataSet.ParserError.ParameterNotMatched, this.token, arguments.size());
                    }
                    break;
                }
                case "efuncnine" : {
                    if(arguments.size() == 1) {
                        if(extraFunction != null) {
                            arguments.get(0).verify(measuredValues, extraFunction);
                            setValue(extraFunction.efunc9(arguments.get(0).getValue()));
                        }
                        else
                            setValue(-1.0);
                    }
                    else {
                        throw new ParserError(ErrorDataSet.ParserError.ParameterNotMatched, this.token, arguments.size());
                    }
                    break;
                }
                case "efunceight" : {
                    if(arguments.size() == 1) {
                        if(extraFunction != null) {
                            arguments.get(0).verify(measuredValues, extraFunction);
                            setValue(extraFunction.efunc8(arguments.get(0).getValue()));
                        }
                        else
                            setValue(-1.0);
                    }
                    else {
                        throw new ParserError(ErrorDataSet.ParserError.ParameterNotMatched, this.token, arguments.size());
                    }
                    break;
                }
                case "efuncseven" : {
                    if(arguments.size() == 1) {
                        if(extraFunction != null) {
                            arguments.get(0).verify(measuredValues, extraFunction);
                            setValue(extraFunction.efunc7(arguments.get(0).getValue()));
                        }
                        else
                            setValue(-1.0);
                    }
                    else {
                        throw new ParserError(ErrorDataSet.ParserError.ParameterNotMatched, this.token, arguments.size());
                    }
                    break;
                }
                case "efuncsix" : {
                    if(arguments.size() == 1) {
                        if(extraFunction != null) {
                            arguments.get(0).verify(measuredValues, extraFunction);
                            setValue(extraFunction.efunc6(arguments.get(0).getValue()));
                        }
                        else
                            setValue(-1.0);
                    }
                    else {
                        throw new ParserError(ErrorDataSet.ParserError.ParameterNotMatched, this.token, arguments.size());
                    }
                    break;
                }
                case "efuncfive" : {
                    if(arguments.size() == 1) {
                        if(extraFunction != null) {
                            arguments.get(0).verify(measuredValues, extraFunction);
                            setValue(extraFunction.efunc5(arguments.get(0).getValue()));
                        }
                        else
                            setValue(-1.0);
                    }
                    else {
                        throw new ParserError(ErrorDataSet.ParserError.ParameterNotMatched, this.token, arguments.size());
                    }
                    break;
                }
                case "efuncfour" : {
                    if(arguments.size() == 1) {
                        if(extraFunction != null) {
                            arguments.get(0).verify(measuredValues, extraFunction);
                            setValue(extraFunction.efunc4(arguments.get(0).getValue()));
                        }
                        else
                            setValue(-1.0);
                    }
                    else {
                        throw new ParserError(ErrorDataSet.ParserError.ParameterNotMatched, this.token, arguments.size());
                    }
                    break;
                }

                case "sequence" : {
                    // Verifies every child in list order, so an earlier assignment runs before the
                    // children after it; the sequence node's own value is not set here.
                    for(int i = 0 ; i < arguments.size() ; ++i) {
                        arguments.get(i).verify(measuredValues, extraFunction);
                    }
                    break;
                }

                case "if" : {
                    // if Condition Expr [Expr]
                    if((arguments.size() == 2) || (arguments.size() == 3)) {

                        // The condition must be an OperatorNode because its getBoolean result
                        // chooses the branch; any other node raises NodeIsNotBooleanType.
                        if(arguments.get(0) instanceof OperatorNode) {
                            OperatorNode condition = (OperatorNode)arguments.get(0);
                            Log.v("BH","check the ifNode "+measuredValues.getClass().toString() );
                            condition.verify(measuredValues, extraFunction);

                            // Only the chosen branch is verified. When the condition is false and
                            // there are just two arguments, nothing runs.
                            if(condition.getBoolean()) {
                                Log.v("BH","parameter get Boolean "+arguments.get(1).toString());
                                arguments.get(1).verify(measuredValues, extraFunction);
                            }
                            else {
                                if(arguments.size() == 3) {
                                    Log.v("BH","parameter get UN Boolean "+arguments.get(2).toString());
                                    arguments.get(2).verify(measuredValues, extraFunction);
                                }
                            }

                        }
                        else {
                            throw new ParserError(ErrorDataSet.ParserError.NodeIsNotBooleanType, this.token);
                        }

                    }
                    else {
                        throw new ParserError(ErrorDataSet.ParserError.ParameterNotMatched, this.token, arguments.size());
                    }
                    break;

                }

                case "log" : {
                    if(arguments.size() == 1) {
                        arguments.get(0).verify(measuredValues, extraFunction);
                        // Base-10 logarithm, e.g. 100 gives 2.0. Zero gives negative infinity and
                        // a negative input gives NaN, with no error raised.
                        setValue(Math.log10(arguments.get(0).getValue()));
                    }
                    else {
                        throw new ParserError(ErrorDataSet.ParserError.ParameterNotMatched, this.token, arguments.size());
                    }
                    break;
                }

                case "exp" : {
                    if(arguments.size() == 1) {
                        arguments.get(0).verify(measuredValues, extraFunction);
                        // Natural exponential, e.g. 0 gives 1.0.
                        setValue(Math.exp(arguments.get(0).getValue()));
                    }
                    else {
                        throw new ParserError(ErrorDataSet.ParserError.ParameterNotMatched, this.token, arguments.size());
                    }
                    break;
                }

                case "round":{
                    if(arguments.size()==1){
                        arguments.get(0).verify(measuredValues,extraFunction);
                        // Rounds to a whole number with HALF_UP, so ties go away from zero: 2.5
                        // gives 3.0 and -2.5 gives -3.0. new BigDecimal(double) keeps the exact
                        // binary value, so a value stored just below .5 rounds down. NaN or
                        // infinite input makes the BigDecimal constructor throw
                        // NumberFormatException.
                        BigDecimal database = new BigDecimal(arguments.get(0).getValue().doubleValue()).setScale(0, RoundingMode.HALF_UP);
                        Log.v("BH","round the doubleValue check "+database.doubleValue());
                        setValue(database.doubleValue());
                    }
                    else{
                        throw new ParserError(ErrorDataSet.ParserError.ParameterNotMatched, this.token, arguments.size());
                    }
                    break;
                }
                default : {
                    throw new ParserError(ErrorDataSet.ParserError.UndefinedToken, this.token);
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the caught ParserError, or any runtime error, as the same object unchanged,
            // since this override declares no checked exceptions.
            throw sneakyThrow(thrown);
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown as-is and no
        // RuntimeException is ever returned. Callers write throw sneakyThrow(...) so the compiler
        // sees that path end.
        throw (T) thrown;
    }
}
