/*
 * Checks how pouch QRs are parsed and how the formula engine turns absorbance curves into results.
 * Each pouch is parsed against a device that was first parsed from its own QR and registered with
 * BleDeviceMediator, so device() must run before any pouch parse. FormulaCalculator runs the
 * formula chosen by the pouch's formula code, and a formula.json file written into the app's files
 * directory replaces that formula. FormulaParser is driven directly with parse and then verify,
 * which takes a map of measured tags and an optional ExtraFunction for the efunc calls. Its
 * failures arrive as ParserError carrying an error code.
 */
package kr.co.welrelix.homekit_ad_sdk

import android.app.Application
import java.io.File
import kr.co.welrelix.homekit_ad_sdk.Ble.BleDeviceMediator
import kr.co.welrelix.homekit_ad_sdk.Controller.QRParser
import kr.co.welrelix.homekit_ad_sdk.Controller.TestManager
import kr.co.welrelix.homekit_ad_sdk.Model.Absorbance
import kr.co.welrelix.homekit_ad_sdk.Model.BleDeviceInfo
import kr.co.welrelix.homekit_ad_sdk.Model.CalibrationConstants
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.ErrCode
import kr.co.welrelix.homekit_ad_sdk.Model.PouchInfo
import kr.co.welrelix.homekit_ad_sdk.Model.formula.FormulaParser
import kr.co.welrelix.homekit_ad_sdk.Model.formula.ParserError
import kr.co.welrelix.homekit_ad_sdk.Model.formula.ResultTagGenerator
import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.ExtraFunction
import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.FormulaCalculator
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormulaTest {
    private val uuid = SdkHost.UUID

    /** The device as the program registers it: its TestManager in BleDeviceMediator, firmware known. */
    private fun device(app: Application, deviceQR: String = SdkHost.DEVICE_QR, fwVersion: Int = 20): BleDeviceInfo {
        val info = QRParser(app).parseQR<BleDeviceInfo>(deviceQR, DataSet.QRType.Device)
        // The TestManager is registered under the shared uuid. pouch() sets that same uuid on its
        // parser.
        BleDeviceMediator.addCommunicationListener(uuid, TestManager(app, info))
        // fwVersion is assigned after parsing, so it overrides whatever the QR gave.
        // pouchQrRefusals lowers it to 6 to get HD110.
        info.fwVersion = fwVersion
        return info
    }

    private fun pouch(app: Application, info: BleDeviceInfo, qr: String): PouchInfo =
        QRParser(app).apply { setUuidString(uuid) }.parseQR(qr, DataSet.QRType.Pouch, info)

    @Test
    fun pouchQrReadAgainstLotAndFormulaFiles() {
        val app = SdkHost.app()
        val info = device(app)
        // The asserted temperature, times and bases differ from this QR's slash fields. The
        // "B9999999999" QR below keeps its own slash fields, so for this lot the values do not
        // come from the QR.
        val lot = pouch(app, info, "5A2300000199123151/6400/300/30/9.0/9.0/9.0")
        assertEquals(listOf(6500, 600, 60, 1.0, 2.0, 1.0, 4, "51"), listOf(lot.temperature, lot.reactionTime, lot.cooldownTime, lot.validBase, lot.positiveBase, lot.negativeBase, lot.measurementItem, lot.formulaCode))
        assertEquals(listOf(601, 3600, 601, 3600), listOf(lot.detectTubeMinT, lot.detectTubeMaxT, lot.detectTubeMinC, lot.detectTubeMaxC))
        assertEquals("A23000001", lot.kitLotInfo)
        assertEquals("11", pouch(app, info, "1A23000003991231").formulaCode)
        val qrOnly = pouch(app, info, "6B9999999999123151/6400/610/70/1.5/2.5/0.5")
        assertEquals(listOf(6400, 610, 70, 1.5, 2.5, 0.5, "6"), listOf(qrOnly.temperature, qrOnly.reactionTime, qrOnly.cooldownTime, qrOnly.validBase, qrOnly.positiveBase, qrOnly.negativeBase, qrOnly.version))
        // The target temperature is the stored value divided by 100, so 6400 gives 64.
        assertEquals(6400 / 100, qrOnly.getTargetTemperature(info))
    }

    @Test
    fun pouchQrRefusals() {
        val app = SdkHost.app()
        val info = device(app)
        val cases = mapOf(
            "5A2300000120010151/6500/600/60/1/2/1" to ErrCode.HD105,
            "5B9999999999123199/6500/600/60/1/2/1" to ErrCode.HD106,
            "5A2300000299123151/6500/600/60/1/2/1" to ErrCode.HD103,
            "5A2300000199123151/6500/600/60/1/2" to ErrCode.HD100,
            "7A2300000199123151/6500/600/60/1/2/1" to ErrCode.HD101,
            "5B9999999999123151/6500/300/60/1/2/1" to ErrCode.HD107,
            "4B9999999999123151/6500/600/60/1/2/1" to ErrCode.HD107,
            "5B9999999999123151/6500/x/60/1/2/1" to ErrCode.HD111,
            SdkHost.DEVICE_QR to ErrCode.HD108,
        )
        // SdkHost.refusal returns the ErrCode that the block is refused with. The QR is passed as
        // the assertion message, so a failing case names itself.
        for ((qr, code) in cases) assertEquals(qr, code, SdkHost.refusal { pouch(app, info, qr) })
        // The same pouch QR is refused with HD104 or HD102 when the device QR ends in 02 or 03
        // instead of the default device code.
        assertEquals(ErrCode.HD104, SdkHost.refusal { pouch(app, device(app, "1${uuid}02"), "5A2300000199123151/6500/600/60/1/2/1") })
        assertEquals(ErrCode.HD102, SdkHost.refusal { pouch(app, device(app, "1${uuid}03"), "5A2300000199123151/6500/600/60/1/2/1") })
        // With firmware 6, the device refuses a pouch that the default firmware 20 accepts.
        assertEquals(ErrCode.HD110, SdkHost.refusal { pouch(app, device(app, fwVersion = 6), "5A2300000199123151/6500/600/60/1/2/1") })
    }

    @Test
    fun resultOfTheShippedFormula() {
        val app = SdkHost.app()
        val lot = pouch(app, device(app), "5A2300000199123151/6500/600/60/1/2/1")
        // In rising, both channels climb 30 per point. flatT holds the first value at 1500 while
        // the second climbs, and flat holds both. The shipped formula gives 1, 0 and 3 for them.
        val rising = (0..20).map { Absorbance(1500 + 30 * it, 1500 + 30 * it, it.toLong()) }
        val flatT = (0..20).map { Absorbance(1500, 1500 + 30 * it, it.toLong()) }
        val flat = (0..20).map { Absorbance(1500, 1500, it.toLong()) }
        // The cool-down list is two copies of the last reaction point, which for rising is 1500 +
        // 30 * 20 = 2100 on both channels.
        val coolDown = { list: List<Absorbance> -> arrayListOf(list.last(), list.last()) }
        assertEquals(1, FormulaCalculator(app, uuid, lot, ArrayList(rising), coolDown(rising)).calculateResult())
        assertEquals(0, FormulaCalculator(app, uuid, lot, ArrayList(flatT), coolDown(flatT)).calculateResult())
        assertEquals(3, FormulaCalculator(app, uuid, lot, ArrayList(flat), coolDown(flat)).calculateResult())
        // Writing formula.json replaces formula 51 for every calculator built afterwards. In the
        // expected sum, 1560 is the rising curve at point 2 (1500 + 30 * 2) and 2100 is its last
        // value.
        File(app.filesDir, "formula.json").writeText("""{"version": 2, "formulas": {"51": "${'$'}result = #RT2 + #CC1 + #HT0 + #P2 + #T0"}}""")
        assertEquals(1560 + 2100 + 1 + 600 - 1, FormulaCalculator(app, uuid, lot, ArrayList(rising), coolDown(rising)).calculateResult())
        // A formula that cannot be parsed makes calculateResult return -1 instead of throwing.
        File(app.filesDir, "formula.json").writeText("""{"version": 2, "formulas": {"51": "${'$'}result = (1 +"}}""")
        assertEquals(-1, FormulaCalculator(app, uuid, lot, ArrayList(rising), coolDown(rising)).calculateResult())
    }

    /**
     * verify gets a copy of the values, so a run cannot change the caller's map. Passing null
     * means no ExtraFunction is available.
     */
    private fun eval(text: String, values: Map<String, Double> = emptyMap()): Double =
        FormulaParser().run { parse(text); verify(HashMap(values), null) }

    @Test
    fun precedenceAndParentheses() {
        assertEquals(14.0, eval("\$result = 2 + 3 * 4"), 0.0)
        assertEquals(20.0, eval("\$result = (2 + 3) * 4"), 0.0)
        // Subtraction and division group from the left: (10 - 4) - 3 = 3 and (8 / 4) / 2 = 1.
        assertEquals(3.0, eval("\$result = 10 - 4 - 3"), 0.0)
        assertEquals(1.0, eval("\$result = 8 / 4 / 2"), 0.0)
        // log is base 10 here: log(100) * round(1.4) + exp(0) - 1 = 2 * 1 + 1 - 1 = 2.
        assertEquals(2.0, eval("\$result = log((50 + 50)) * round(1.4) + exp(0) - 1"), 0.0)
        // and binds tighter than or, so (false and true) or true is true. In the parenthesized
        // form below, false and true is false, the assignment is skipped and the result stays 0.
        assertEquals(1.0, eval("\$result = 0\nif 1 + 1 == 3 and 1 < 2 or 2 <= 2\n\$result = 1\nendif"), 0.0)
        assertEquals(0.0, eval("\$result = 0\nif 1 + 1 == 3 and (1 < 2 or 2 <= 2)\n\$result = 1\nendif"), 0.0)
    }

    @Test
    fun efuncthreeSumsTheControlMinusTestAfterItsStart() {
        // The second value runs 10 * i above the first at each of points 0 to 7.
        val reaction = (0..7).map { Absorbance(1000, 1000 + 10 * it, it.toLong()) }
        val extra = ExtraFunction(ArrayList(reaction), arrayListOf(), CalibrationConstants())
        val run = { text: String -> FormulaParser().run { parse(text); verify(HashMap(), extra) } }
        assertEquals(10.0, run("\$result = efuncthree()"), 0.0)
        assertEquals(10.0, run("\$result = 0\nif 1 > 0\n\$result = efuncthree()\nendif"), 0.0)
        // With efuncthree() equal to 10, this is log(10) * exp(0) * round(1) = 1. So efunc calls
        // work nested inside other functions and arithmetic.
        assertEquals(1.0, run("\$result = log(efuncthree()) * exp(efuncthree() - 10) * round(efuncthree() / 10)"), 0.0)
    }

    @Test
    fun efuncsevenSumsThreeAveragesFromTheCrossing() {
        // T climbs by 10 a point from point 7, so the averaged slopes run 2, 4, 6, 8, 10 from point 5.
        val reaction = (0..15).map { Absorbance(1000 + 10 * maxOf(0, it - 7), 1000, it.toLong()) }
        val extra = ExtraFunction(ArrayList(reaction), arrayListOf(), CalibrationConstants())
        // 24 equals 6 + 8 + 10, the last three of the averaged slopes listed above.
        assertEquals(24.0, FormulaParser().run { parse("\$result = efuncseven(6)"); verify(HashMap(), extra) }, 0.0)
        val withoutThresholds = hashMapOf("\$timeT" to 1.0, "\$timeC" to 1.0, "\$timeTCnt" to 1.0)
        // Given only the time variables and no thresholds, generate returns an empty tag.
        assertEquals("", ResultTagGenerator(withoutThresholds, extra).generate(1, IntArray(4), IntArray(4)))
    }

    @Test
    fun ifElseEndif() {
        // The inner if runs only when #T0 > 10. $other is assigned in the outer else, but only
        // $result is returned.
        val text = "if #T0 > 10\nif #T0 > 20\n\$result = 3\nelse\n\$result = 2\nendif\nelse\n\$result = 1\n\$other = 5\nendif"
        assertEquals(3.0, eval(text, mapOf("#T0" to 25.0)), 0.0)
        assertEquals(2.0, eval(text, mapOf("#T0" to 15.0)), 0.0)
        assertEquals(1.0, eval(text, mapOf("#T0" to 5.0)), 0.0)
    }

    @Test
    fun assignmentAndVariables() {
        val parser = FormulaParser()
        parser.parse("\$a = #C1 * 2\n\$b = \$a + #T0\n\$a = \$b - 1\n\$result = \$a")
        // measuringValue lists each # tag once, in order of first use. It leaves out the $
        // variables.
        assertEquals(listOf("#C1", "#T0"), parser.measuringValue)
        // a = 2 * 2 = 4, then b = 4 + 3 = 7, then a = 7 - 1 = 6. measuringVariables keeps each
        // variable's last value.
        assertEquals(6.0, parser.verify(hashMapOf("#C1" to 2.0, "#T0" to 3.0), null), 0.0)
        assertEquals(mapOf("\$a" to 6.0, "\$b" to 7.0, "\$result" to 6.0), parser.measuringVariables)
        // The already parsed formula runs again with new values: a = 6, b = 11, a = 10.
        assertEquals(10.0, parser.verify(hashMapOf("#C1" to 3.0, "#T0" to 5.0), null), 0.0)
    }

    @Test
    fun parserErrors() {
        val cases = mapOf(
            "\$result = 1 % 2" to ErrorDataSet.ParserError.UndefinedToken,
            "\$result = foo(1)" to ErrorDataSet.ParserError.UndefinedToken,
            "\$result = \$" to ErrorDataSet.ParserError.UndefinedToken,
            "\$a = 1" to ErrorDataSet.ParserError.NotExistVariable,
            "\$result = 1 / (1 - 1)" to ErrorDataSet.ParserError.DivideByZero,
            "\$result = (1 + 2" to ErrorDataSet.ParserError.NotComplete,
            "\$result = 1 +" to ErrorDataSet.ParserError.NotComplete,
            "\$result = 1 + 2)" to ErrorDataSet.ParserError.WithoutLeftParenthesisNode,
            "\$result = 1 2" to ErrorDataSet.ParserError.TooManyExpression,
            "\$result = \$unset" to ErrorDataSet.ParserError.NotSetVariable,
            "\$result = #T9" to ErrorDataSet.ParserError.NotExistInMeasuringValues,
            "\$result = 1.2.3" to ErrorDataSet.ParserError.ConstantIsNotConverted,
            "\$result = log(1) = 2" to ErrorDataSet.ParserError.NotAllowed,
            "\$result = 1\nendif" to ErrorDataSet.ParserError.WithOutIfNode,
            "if 1 > 0\n\$result = 1" to ErrorDataSet.ParserError.NotComplete,
            "if 1 > 0 2\n\$result = 1\nendif" to ErrorDataSet.ParserError.TooManyExpression,
            "if 1\n\$result = 1\nendif" to ErrorDataSet.ParserError.NodeIsNotBooleanType,
            "\$result = log 2" to ErrorDataSet.ParserError.ParameterNotMatched,
        )
        for ((text, code) in cases) {
            try {
                eval(text)
                // fail throws AssertionError, not ParserError. A text that parses and runs
                // therefore escapes the catch and fails the test, with the text as its message.
                fail(text)
            } catch (e: ParserError) {
                assertEquals(text, code, e.errorCode)
            }
        }
    }
}
