package kr.co.welrelix.homekit_ad_sdk.Model.formula.Node;

import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.ParserError;

/**
 * 변수에 해당하는 노드
 */
public class VariableNode extends BaseNode {
    /** 변수에 값이 할당되었는지 여부 */
    public Boolean valueSet = Boolean.FALSE;

    /**
     * 변수 노드 생성자
     * @param token 토큰
     */
    public VariableNode(String token) {
        super(token);
    }

    /**
     * 변수에 할당한 값 불러오기
     * @return 변수 값
     */
    @Override
    public Double getValue() {
        try {
            // The valueSet flag, not a null check, decides assignment, so after setValue(null)
            // this returns null instead of throwing.
            if(valueSet) {
                return this.value;
            } else {
                // Reading before any setValue call raises NotSetVariable, reporting the variable's
                // token.
                throw new ParserError(ErrorDataSet.ParserError.NotSetVariable, token);
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * 변수에 값 할당
     * @param value 할당할 값
     */
    @Override
    public void setValue(Double value) {
        // The flag is set before the value and is never cleared here, so a variable stays assigned
        // once set.
        this.valueSet = true;
        this.value = value;
    }

    /**
     * 검사 예외를 선언 없이 그대로 던지기
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
