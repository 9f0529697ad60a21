package kr.co.welrelix.homekit_ad_sdk.Model.formula.Node;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.ParserError;
import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.ExtraFunction;

/**
 * 연산자에 해당하는 노드
 */
public class OperatorNode extends BaseNode {
    /** 좌측 노드 */
    public BaseNode left = null;
    /** 우측 노드 */
    public BaseNode right = null;

    /**
     * 연산자 노드 생성자
     * @param token 토큰
     */
    public OperatorNode(String token) {
        // Children are attached afterwards through setLeft and setRight, so a new node starts
        // incomplete.
        super(token);
    }

    /**
     * 좌측 노드 설정
     * @param left 좌측 노드
     * @throws ParserError 좌측 노드가 널일 경우, 좌측 노드가 완성되지 않은 경우, 좌측 노드가 연산자, 함수, 변수, 상수, 측정값 타입이 아닐 경우
     */
    public void setLeft(BaseNode left) throws ParserError {
        if(left != null) {
            // 좌측 노드 타입 검사
            if (left instanceof OperatorNode) {
                // An operator or function still missing operands cannot become a left operand, so
                // getValue and getBoolean never meet a half-built left subtree.
                if (!((OperatorNode) left).isComplete()) {
                    throw new ParserError(ErrorDataSet.ParserError.NotComplete, left.token);
                }
            } else if (left instanceof FunctionNode) {
                if (!((FunctionNode) left).isComplete()) {
                    throw new ParserError(ErrorDataSet.ParserError.NotComplete, left.token);
                }
            } else if(!(left instanceof VariableNode) && !(left instanceof ConstNode) && !(left instanceof MeasuringValueNode)) {
                throw new ParserError(ErrorDataSet.ParserError.AssignNotToVariable, left.token);
            }
            // Assigned only after every check passes, so a rejected call leaves the previous left
            // node in place.
            this.left = left;
        } else {
            // 좌측 노드가 널일 경우
            throw new ParserError(ErrorDataSet.ParserError.AssignToNil);
        }
    }

    /**
     * 우측 노드 설정
     * @param right 우측 노드
     * @throws ParserError 우측 노드가 널인 경우
     */
    public void setRight(BaseNode right) throws ParserError {
        // Unlike setLeft, any non-null node type is accepted on the right.
        if(right != null) {
            this.right = right;
        } else {
            // 우측 노드가 널일 경우
            throw new ParserError(ErrorDataSet.ParserError.AssignToNil);
        }
    }

    /**
     * 좌, 우측 노드가 둘다 값이 있는 경우 true, 하나라도 널일 경우 false 반환
     * @return 좌, 우측 노드 유무
     */
    public Boolean isComplete() {
        return (left != null && right != null);
    }

    /**
     * 좌, 우측 노드의 수식 계산 값을 토대로 해당 토큰에 맞는 연산 값 반환
     *  지원되는 연산자는 +, -, *, /
     *
     *  @return 해당 노드의 값
     */
    @Override
    public Double getValue() {
        try {
            // 양쪽 노드가 모두 널인경우 에러
            if(left == null && right == null) {
                throw new ParserError(ErrorDataSet.ParserError.NodeIsNilAtVerifying);
            }

            switch (this.token) {
                // BigDecimal.valueOf uses the shortest decimal form of each double, so 0.3 - 0.1
                // yields 0.2 rather than 0.19999999999999998; add and subtract are not rounded.
                case "-" : return BigDecimal.valueOf( left.getValue().doubleValue() ).subtract( BigDecimal.valueOf( right.getValue().doubleValue() ) ).doubleValue();
                case "+" : return BigDecimal.valueOf( left.getValue().doubleValue() ).add( BigDecimal.valueOf( right.getValue().doubleValue() ) ).doubleValue();
                // 곱셈과 나눗셈은 MathContext.DECIMAL32 정밀도로 계산
                case "*" : return BigDecimal.valueOf( left.getValue().doubleValue() ).multiply( BigDecimal.valueOf( right.getValue().doubleValue() ), MathContext.DECIMAL32).doubleValue();
                case "/" :
                    // Checking zero first reports DivideByZero instead of letting
                    // BigDecimal.divide throw ArithmeticException; the right subtree is evaluated
                    // twice on this path.
                    if(right.getValue() != 0) {
                        // DECIMAL32 keeps 7 significant digits (HALF_EVEN), so 1 / 3 gives
                        // 0.3333333 and never fails on a non-terminating quotient.
                        return BigDecimal.valueOf( left.getValue().doubleValue() ).divide( BigDecimal.valueOf( right.getValue().doubleValue() ), MathContext.DECIMAL32).doubleValue();
                    } else {
                        throw new ParserError(ErrorDataSet.ParserError.DivideByZero);
                    }
            }
            // Comparison and logical tokens also end here; they are only evaluated by getBoolean.
            throw new ParserError(ErrorDataSet.ParserError.UndefinedToken, this.token);
        } catch (Throwable throwable) {
            // The original ParserError reaches the caller unwrapped, although the overriding
            // signature declares no checked exception.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * 좌, 우측 노드의 검증을 호출하고 좌, 우측 노드 중 하나라도 널인 경우 에러 던지기
     * @param sensorData 측정 값 목록
     * @param extraFunction 추가 함수
     * @throws ParserError 좌, 우측 노드 중 하나라도 널인 경우
     */
    @Override
    public void verify(Map<String, Double> sensorData, ExtraFunction extraFunction) throws ParserError {
        if(left != null && right != null) {
           // Verification recurses depth-first, left subtree before right.
           left.verify(sensorData, extraFunction);
           right.verify(sensorData, extraFunction);
        } else {
            throw new ParserError(ErrorDataSet.ParserError.NodeIsNilAtVerifying);
        }
    }

    /**
     * 좌, 우측 노드의 값이 Boolean으로 변환가능할때 해당 토큰에 맞는 조건 값 반환
     * (>, >=, <=, <, ==, and, or)
     * @return 조건 비교값
     * @throws ParserError 좌, 우측 노드의 값이 둘 다 널일경우
     *                     좌, 우측 노드의 값이 Boolean으로 해석될 수 없을 경우
     */

    public boolean getBoolean() throws ParserError {
        // 양쪽 노드가 모두 널인경우 에러
        if(left == null && right == null) {
            throw new ParserError(ErrorDataSet.ParserError.NodeIsNilAtVerifying);
        }

        switch (this.token) {
            // Double.compareTo treats NaN as equal to NaN and greater than every number, and -0.0
            // as less than 0.0, so "==" on 0.0 and -0.0 is false.
            case ">" : return left.getValue().compareTo(right.getValue()) > 0;
            case ">=" : return left.getValue().compareTo(right.getValue()) >= 0;
            case "<" : return left.getValue().compareTo(right.getValue()) < 0;
            case "<=" : return left.getValue().compareTo(right.getValue()) <= 0;
            case "==" : return left.getValue().compareTo(right.getValue()) == 0;
            case "and" : {
                // Both operands must themselves be operator nodes; a variable or constant is
                // rejected even when its value is 0 or 1.
                if(left instanceof OperatorNode) {
                    if(right instanceof OperatorNode) {
                        OperatorNode l = (OperatorNode)left;
                        OperatorNode r = (OperatorNode)right;
                        // Short-circuits: when the left side is false, errors in the right subtree
                        // are not raised.
                        return l.getBoolean() && r.getBoolean();
                    } else
                        throw new ParserError(ErrorDataSet.ParserError.NodeIsNotBooleanType, right.token);
                } else
                    throw new ParserError(ErrorDataSet.ParserError.NodeIsNotBooleanType, left.token);
            }
            case "or" :
                if(left instanceof OperatorNode) {
                    if(right instanceof OperatorNode) {
                        OperatorNode l = (OperatorNode)left;
                        OperatorNode r = (OperatorNode)right;
                        // Short-circuits: when the left side is true, the right subtree is not
                        // evaluated.
                        return l.getBoolean() || r.getBoolean();
                    } else
                        throw new ParserError(ErrorDataSet.ParserError.NodeIsNotBooleanType, right.token);
                } else
                    throw new ParserError(ErrorDataSet.ParserError.NodeIsNotBooleanType, left.token);
        }

        throw new ParserError(ErrorDataSet.ParserError.UndefinedToken, this.token);
    }

    /**
     * 검사 예외를 선언 없이 그대로 던지기
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // Erasure lets the caller infer T as RuntimeException, so checked exceptions escape
        // undeclared; the return type lets callers write "throw sneakyThrow(...)".
        throw (T) throwable;
    }
}
