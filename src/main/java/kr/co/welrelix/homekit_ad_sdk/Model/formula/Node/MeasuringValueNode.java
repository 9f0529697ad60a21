/*
 * Leaf node that takes its value from the measured-value map, keyed by its own token, at verify
 * time; e.g. token "weight" with map {weight=70.0} gives 70.0.
 */
package kr.co.welrelix.homekit_ad_sdk.Model.formula.Node;

import android.util.Log;

import java.util.Map;

import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet;
import kr.co.welrelix.homekit_ad_sdk.Model.formula.ParserError;
import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.ExtraFunction;

public class MeasuringValueNode extends BaseNode{
    public MeasuringValueNode(String token) {
        super(token);
    }



    @Override
    public void verify(Map<String, Double> measuredValues, ExtraFunction extraFunction) {
        try {
            Log.v("BH","MeasuringValueNode value "+ measuredValues.get(this.token));
            // A missing key and a key mapped to null both raise NotExistInMeasuringValues. A null
            // map fails earlier, in the log call, with NullPointerException.
            if(measuredValues.get(this.token) != null) {
                setValue(measuredValues.get(this.token));
            } else {
                throw new ParserError(ErrorDataSet.ParserError.NotExistInMeasuringValues, this.token);
            }
        } catch (Throwable thrown) {
            // Rethrows the ParserError unchanged, because this override declares no checked
            // exceptions.
            throw sneakyThrow(thrown);
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
