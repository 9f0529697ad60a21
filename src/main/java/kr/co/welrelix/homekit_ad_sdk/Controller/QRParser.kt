/*
 * Parses the strings read from device and pouch QR codes into BleDeviceInfo and PouchInfo, and
 * only recognises a third layout with fixed two-char markers. parseQR is the entry point: it
 * dispatches on the QR type, and when parsing fails it asks checkAnotherQRFormat whether the
 * string matches a different known layout, so the thrown WelreLixException can report a wrong kind
 * of code instead of a generic error. Pouch parsing combines the QR fields with the device's
 * firmware version, a saved lot file and a saved formula file. Lot-file values replace the QR's
 * own measure values, and the result is then validated by formula level. setUuidString must run
 * before a device pouch parse, because the firmware lookup reads that uuid.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller

import android.content.Context
import android.util.Log

import kr.co.welrelix.homekit_ad_sdk.Ble.BleDeviceMediator
import kr.co.welrelix.homekit_ad_sdk.Model.BleDeviceInfo
import kr.co.welrelix.homekit_ad_sdk.Model.DataSet
import kr.co.welrelix.homekit_ad_sdk.Model.DataTypeConvert
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet
import kr.co.welrelix.homekit_ad_sdk.Model.PouchInfo
import kr.co.welrelix.homekit_ad_sdk.Model.formula.FormulaParser
import kr.co.welrelix.homekit_ad_sdk.Model.formulaCalculate.FormulaConstants

import org.json.JSONArray
import org.json.JSONObject

/**
 * context is used only by pouch parsing, which opens the lot and formula files through it; a null
 * context there ends the parse with CR000 through its catch-all.
 */
class QRParser(val context : Context? = null) {
    /**
     * Read with a non-null assertion by parsePouchQR when judgeAtServerPouchQR is false, outside
     * its try block, so an unset uuid throws straight to the caller.
     */
    private var uuid : String? = null


    /**
     * Overwritten with the input by every parse method; because checkAnotherQRFormat calls the
     * other parsers, it holds the same string either way.
     */
    private var lastQrString: String = ""
    private val separator: String = "/"
    private val lotInfosEachDeviceSavedKey = "lotInfosEachDevice"
    private val formulaConstants = FormulaConstants()



    //start - qr data's details information
    private val deviceQR_maxLength: Int = 20
    /**
     * Device QR first segment: a one- or two-char version, a 16-char uuid and a 2-char device
     * code, optionally followed by a 10-char server code; 20 is the length with a two-char version
     * and no server code.
     */
    private val deviceQR_valueLength: Int = 16
    private val deviceQR_checksumLength: Int = 2
    private val deviceQR_extraConstant: Int = 10
    /**
     * Pouch first segment: version, 9-char lot and 6-char expiry make 16 for version 1, and
     * versions 2 and up add a 2-char formula code.
     */
    private val pouchQR_valueLengthV1: Int = 17
    private val pouchQR_valueLengthV2: Int = 19
    private val pouchQR_lotLength: Int = 9
    private val pouchQR_expireLength: Int = 6



    /**
     * Markers that parseProductDataMatrix expects at fixed offsets counted back from the end of
     * the string.
     */
    private val productPouchQR_lotDivision: String = "10"
    private val productPouchQR_expireDivision: String = "17"
    private val productPouchQR_productDivision: String = "01"
    //end - qr data's details information

    internal fun setUuidString(uuid : String) {
        this.uuid = uuid
    }

    /**
     * Because T is reified the casts are checked at runtime, so Device must be paired with
     * BleDeviceInfo and Pouch with PouchInfo, or a ClassCastException follows; Pouch also requires
     * bleDeviceInfo.
     */
    internal inline fun <reified T> parseQR(qrString : String, qrType : DataSet.QRType, bleDeviceInfo : BleDeviceInfo? = null) : T {
        return when(qrType) {
            // On failure a "different format" code from checkAnotherQRFormat takes precedence over
            // the generic HD200.
            DataSet.QRType.Device -> {
                val deviceInfo = parseDeviceQR(qrString = qrString) ?: throw WelreLixException(
                    checkAnotherQRFormat(qrString, qrType, null) ?: ErrorDataSet.ErrCode.HD200)
                deviceInfo as T
            }
            // Here the fallback code is the specific reason parsePouchQR returned, for example
            // HD105 for an expired pouch.
            DataSet.QRType.Pouch -> {
                val result = parsePouchQR(bleDeviceInfo = bleDeviceInfo!! , qrCode = qrString, judgeAtServerPouchQR = false)
                val pouchInfo = result.first ?: throw WelreLixException(
                    checkAnotherQRFormat(qrString, qrType, bleDeviceInfo) ?: result.second)
                pouchInfo as T
            }
        }
    }

    /**
     * Returns null when the string matches neither other layout, leaving the caller's own error
     * code in force.
     */
    internal fun checkAnotherQRFormat(qrString : String, type : DataSet.QRType, info : BleDeviceInfo?) : ErrorDataSet.ErrCode? {
        when(type) {
            DataSet.QRType.Pouch -> {
                if (parseDeviceQR(qrString = qrString) != null) {
                    return ErrorDataSet.ErrCode.HD108
                }else if (parseProductDataMatrix(productQR = qrString)){
                    return ErrorDataSet.ErrCode.HD109
                }
            }
            DataSet.QRType.Device -> {
                // The placeholder device plus judgeAtServerPouchQR = true skips the firmware check
                // and the per-device lot lookup, so only the QR fields, expiry and formula file
                // decide; a null context or missing file data is caught inside parsePouchQR and
                // only yields a null first element.
                if (parsePouchQR(bleDeviceInfo = BleDeviceInfo(deviceQR = "dummyDeviceQR", qrVersion = "6", uuid = "dummyUUID", deviceCode = "deviceCode", complementTemperature = -1), qrCode = qrString, judgeAtServerPouchQR = true).first != null) {
                    return ErrorDataSet.ErrCode.HD201
                }else if (parseProductDataMatrix(productQR = qrString)){
                    return ErrorDataSet.ErrCode.HD202
                }
            }
        }
        return null
    }

    /**
     * True only if all three markers sit where expected: for a 35-char string the lot marker is
     * [24,26) before a 9-char lot, the expiry marker [16,18) before 6 chars, and the product
     * marker [0,2) before 14 chars.
     */
    fun parseProductDataMatrix(productQR :String) : Boolean{
        var productValid = true
        lastQrString = productQR
        var productQRSize = productQR.length

        // Offsets are computed before any check, so a string that is too short gives negative
        // indices; substring then throws and the catch turns that into false.
        val productLotCodeEnd = productQRSize - pouchQR_lotLength
        val productLotCodeStart = productLotCodeEnd - 2


        val productExpireCodeEnd = productLotCodeStart - pouchQR_expireLength
        val productExpireCodeStart = productExpireCodeEnd- 2

        val productDivisionCodeEnd = productExpireCodeStart - 14
        val productDivisionCodeStart = productDivisionCodeEnd - 2


        Log.v("BH ","QRParser - productPouchQR, productQRSize: ${productQRSize}")

        try {

            val productLotCode = productQR.substring(productLotCodeStart,productLotCodeEnd)
            Log.v("BH ","QRParser - productPouchQR, kitLotDivisionCode: ${productLotCode}")

            val productExpireCode = productQR.substring(productExpireCodeStart,productExpireCodeEnd)
            Log.v("BH ","QRParser - productPouchQR, expireDivisionCode: ${productExpireCode}")

            val productDivisionCode = productQR.substring(productDivisionCodeStart,productDivisionCodeEnd)
            Log.v("BH ","QRParser - productPouchQR, productDivisionCode: ${productDivisionCode}")

            if (productLotCode != productPouchQR_lotDivision){
                productValid = false
            }else if (productDivisionCode != productPouchQR_productDivision){
                productValid = false
            }else if (productExpireCode != productPouchQR_expireDivision){
                productValid = false
            }
        }catch(ex:Exception){
            Log.v("BH ","QRParser - productPouchQR, exception")
            productValid = false
        }
        return productValid
    }

    // 기기 QR 정보 파싱
    // version + uuid(16) + deviceCode(2) [+ serverCode(10)], followed by '/'-separated constants
    internal fun parseDeviceQR(qrString: String): BleDeviceInfo? {
        // Any layout or number error returns null rather than throwing, which lets
        // checkAnotherQRFormat use this as a plain test.
        lastQrString = qrString
        val splitedQR = qrString.split(separator)
        Log.v("BH ","QRParser - splitDeviceQR: ${splitedQR} qrString:${qrString}")

        if (splitedQR.isEmpty())
            return null

        // Only the part before the first '/' holds version, uuid and codes; every later segment is
        // a numeric constant.
        val uuidQRValue: String = splitedQR[0]
        val qrDataSize = uuidQRValue.length
        val dropLength =  deviceQR_valueLength+deviceQR_checksumLength
        var exception = 0
        // Accepted lengths are 19 or 20, or 29 or 30 with the server code; exception holds that
        // trailing length so the slices below can skip it.
        if(qrDataSize > deviceQR_maxLength) {
            exception =  deviceQR_extraConstant
            if(qrDataSize != deviceQR_maxLength+deviceQR_extraConstant&& qrDataSize != deviceQR_maxLength+exception -1)
                return null
        }
        else  if(qrDataSize != deviceQR_maxLength && qrDataSize != deviceQR_maxLength-1)
            return null

        // Worked example for length 29: exception 10, version [0,1), uuid [1,17), device code
        // [17,19), server code [19,29); for length 20 the version is two chars, [0,2).
        val versionLastIndex = qrDataSize-dropLength-exception
        val versionString = uuidQRValue.substring(0,versionLastIndex)
        val uuidValue = uuidQRValue.substring(versionLastIndex, qrDataSize-deviceQR_checksumLength-exception)
        val deviceCode = uuidQRValue.substring(qrDataSize-deviceQR_checksumLength-exception, qrDataSize-exception)

        val constantsQR = splitedQR.drop(1)

        val constants = ArrayList< Double >(constantsQR.size)

        // Every constant must parse as a Double; an empty segment, such as one left by a trailing
        // '/', also fails and rejects the whole QR.
        for (element in constantsQR) {

            try {
                Log.v("BH ","QRParser - constants QR String ${element}")
                val constant = element.toDouble()
                constants.add(constant)
            } catch(e : NumberFormatException) {
                return null
            }
        }

        Log.v("BH ","QRParser - constants Size - ${constants} constants is Empty: ${constants.isEmpty()}")
        Log.v("BH ","QRParser - qrVersion: ${versionString} uuid: ${uuidValue} code: ${deviceCode}")
        //version
        val qrVersion: String = versionString

        // Any other version string, including a two-char one, falls through to null.
        when(qrVersion) {
            "1" -> {
                // Version 1 ignores constants but keeps the whole string, constants included, as
                // deviceQR.
                return  BleDeviceInfo(
                    deviceQR = qrString,
                    qrVersion = qrVersion,
                    uuid = uuidValue,
                    deviceCode = deviceCode)
            }
            "2" -> {
                // complementTemperature is the first constant times 100, truncated, e.g. 1.5 gives
                // 150; without constants version 2 is rejected.
                if(!constants.isEmpty()) {
                    return BleDeviceInfo(
                        deviceQR = qrString,
                        qrVersion = qrVersion,
                        uuid = uuidValue,
                        deviceCode = deviceCode,
                        complementTemperature = (constants[0] * 100).toInt())
                }
            }
            "3" -> {
                if(!constants.isEmpty()) {
                    // Indices 0 to 4 need five constants, which means a split size of 6; extra
                    // constants are ignored.
                    if(splitedQR.size < 6)
                        return null
                    return BleDeviceInfo(
                        deviceQR = qrString,
                        qrVersion = qrVersion,
                        uuid = uuidValue,
                        deviceCode = deviceCode,
                        complementTemperature = (constants[0] * 100).toInt(),
                        testSlopeAbsorbanceT = constants[1],
                        testInterceptAbsorbanceT = constants[2],
                        controlSlopeAbsorbanceC = constants[3],
                        controlInterceptAbsorbanceC = constants[4])
                }
            }
            "4" -> {
                // This is empty when the QR has no 10-char server code, and an empty value becomes
                // a null serialNumber.
                val serverCode: String = uuidQRValue.substring(qrDataSize - exception)
                if(!constants.isEmpty()) {
                    if(splitedQR.size < 6)
                        return null
                    return BleDeviceInfo(
                        deviceQR = qrString,
                        qrVersion = qrVersion,
                        uuid = uuidValue,
                        deviceCode = deviceCode,
                        serialNumber = serverCode.ifEmpty { null },
                        complementTemperature = (constants[0] * 100).toInt(),
                        testSlopeAbsorbanceT = constants[1],
                        testInterceptAbsorbanceT = constants[2],
                        controlSlopeAbsorbanceC = constants[3],
                        controlInterceptAbsorbanceC = constants[4])
                }
            }else -> {

        }
        }

        return null

    }

    // version + lotNumber(9) + expirationDate(6) [+ formulaCode(2)], followed by '/'-separated measure info
    internal fun parsePouchQR(bleDeviceInfo : BleDeviceInfo, qrCode: String, judgeAtServerPouchQR: Boolean): Pair<PouchInfo?,ErrorDataSet.ErrCode> {

        // A firmware version in 0..6 rejects the pouch with HD110 before the QR is even split.
        if (!judgeAtServerPouchQR) {
            val fwVersion = BleDeviceMediator.getFWVersion(uuid = uuid!!)

            Log.v("BH ","[SDK] QRParser Class (parsePouch fwVersion: $fwVersion)")
            if(fwVersion in 0..6){
                return Pair(null, ErrorDataSet.ErrCode.HD110)
            }
        }
        lastQrString = qrCode
        // Capture time in milliseconds, stored as the PouchInfo date.
        val date = System.currentTimeMillis()
        var splitedQR = lastQrString.split(separator)

        // A length above 16 is taken to include the 2-char formula code, and a length below 16 is
        // too short even for version, lot and expiry.
        val qrDataSize = splitedQR[0].length
        var exception = 0
        var qr_expireLength = pouchQR_lotLength + pouchQR_expireLength
        if(qrDataSize > deviceQR_valueLength) {
            exception = 2
            qr_expireLength += 2
        }
        else if(qrDataSize < qr_expireLength + 1)
            return Pair(null, ErrorDataSet.ErrCode.HD100)
        // The version is whatever precedes the last 15 or 17 chars: length 16 gives 1 char, 18
        // gives 1 char, and 19 gives 2 chars.
        val pouchQRLastIndex = qrDataSize - qr_expireLength
        //version


        val version = splitedQR[0].substring(0, pouchQRLastIndex)

        when(version) {
            "1" -> {
                if(qrDataSize != pouchQR_valueLengthV1 - 1 && qrDataSize != pouchQR_valueLengthV1)
                    return Pair(null, ErrorDataSet.ErrCode.HD100)
            }
            "2",
            "3",
            "4",
            "5",
            "6"-> {
                    // Versions 2 to 6 also need exactly six '/'-separated measure values, matching
                    // indices 1 to 6 read by applyMeasureInfoFromQR.
                    if ((qrDataSize != pouchQR_valueLengthV2 - 1 && qrDataSize != pouchQR_valueLengthV2) || splitedQR.size != 7)
                        return Pair(null, ErrorDataSet.ErrCode.HD100)

            }
            else -> return Pair(null, ErrorDataSet.ErrCode.HD101)
        }


        // For length 18: lot [1,10), expiry [10,16), formula code [16,18); for version 1 at length
        // 16 the formula code is empty.
        val lotNumber = splitedQR[0].substring(pouchQRLastIndex, qrDataSize - pouchQR_expireLength - exception)
        val expirationDate = splitedQR[0].substring(qrDataSize - pouchQR_expireLength - exception, qrDataSize - exception)
        val formulaCode = splitedQR[0].substring(qrDataSize - exception, qrDataSize)
        var pouchInfo = PouchInfo(
            date = date,
            version = version,
            deviceUUID = bleDeviceInfo.uuid,
            kitLotInfo = lotNumber,
            expirationDate = expirationDate,
            formulaCode = formulaCode)

        // The QR expiry and the current value from DataTypeConvert are compared as integers;
        // onTime keeps that current value for the second check against the lot-file date.
        val onTime = try {
            val expireInt = expirationDate.toInt()
            val currentTime = DataTypeConvert.getOnTimeToString().toInt()
            if(expireInt < currentTime){
                return Pair(null, ErrorDataSet.ErrCode.HD105)//expired
            }
            currentTime
        } catch (ex: NumberFormatException) {
            return Pair(null, ErrorDataSet.ErrCode.HD101)
        }

        try {
            // One try covers everything up to the formula checks, so a missing JSON key, a null
            // context or null file contents becomes CR000, unless a WelreLixException supplies its
            // own code.
            val fileManager = FileManager(context = context!!, resourceFileType = DataSet.ResourceFileType.lotInfo)
            val savedData = fileManager.readFromJsonFile()
            val lotInfosEachDevicesArray =  savedData!!.getJSONArray(lotInfosEachDeviceSavedKey)
            // -1 while no matching lot info has been found
            var lotExpireDate = -1
            if (!judgeAtServerPouchQR) {
                // An unsupported device ends the parse with HD104, and a device code absent from
                // the file ends it with HD102.
                val checkSupportedDevice = findLotInfosForDevice(bleDeviceInfo = bleDeviceInfo, deviceCodeArrayWithLot =  lotInfosEachDevicesArray )
                if(checkSupportedDevice.first == null){
                    return Pair(null, checkSupportedDevice.second)
                }
                val lotsInfo = checkSupportedDevice.first
                val size = lotsInfo!!.length()
                // The loop does not stop at a match, so a lot number listed twice takes the last
                // supported entry's values, and any unsupported match returns HD103.
                for (index in 0 until size) {
                    val elem = lotsInfo.getJSONObject(index)
                    val savedLotNumber = elem.getString("lotNumber")
                    if(lotNumber == savedLotNumber){
                        val isSupported = elem.getBoolean("supported")
                        if(isSupported){
                            Log.v("BH","[PouchQR] parseJson to LotInfo ${elem}")

                            //start - set Measurement Infomation
                            val expireDate = elem.getString("expireDate")
                            kotlin.run {
                                // Setting lotExpireDate to the lot file's expiry both marks the
                                // lot as found and replaces the QR expiry in the later check.
                                lotExpireDate = expireDate.toInt()
                                val measurementItem =elem.getString("measurementItem").toInt()
                                val formulaCode =elem.getString("formulaCode")
                                val reactionTime = elem.getInt("keepingTime")
                                val cooldownTime = elem.getInt("coolingTime")
                                val temperature  = elem.getInt("temperature")
                                val validBase = elem.getDouble("validBase")
                                val positiveBase = elem.getDouble("positiveBase")
                                val negativeBase = elem.getDouble("negativeBase")
                                val countryArray = elem.getJSONArray("saleAtCountries")
                                val saleAtCountriesArr = kotlin.run {
                                    Array<Int?>(countryArray.length()) { idx -> countryArray.getInt(idx) }
                                }
                                // These lot-file values replace the QR ones, formulaCode included,
                                // which changes the formula looked up below.
                                pouchInfo.setMeasureInfoFromSvr(
                                    measurementItem = measurementItem,
                                    formulaCode = formulaCode,
                                    reactionTime = reactionTime,
                                    cooldownTime = cooldownTime,
                                    temperature = temperature,
                                    validBase = validBase,
                                    positiveBase = positiveBase,
                                    negativeBase = negativeBase,
                                    saleAtCountries = saleAtCountriesArr
                                )
                            }
                            //end - set Measurement Infomation

                        }else {
                            return Pair(null, ErrorDataSet.ErrCode.HD103)
                        }

                    }

                }
            }
            // With no lot match, which is always the case when judgeAtServerPouchQR is true,
            // versions 2 to 6 use the QR's measure values and expiry; version 1 carries none and
            // gets HD111.
            if(lotExpireDate == -1 && pouchInfo.version != "1"){
                val qrMeasureInfo = applyMeasureInfoFromQR(pouchInfo = pouchInfo, splitQR = splitedQR)
                if(qrMeasureInfo.first == null){
                    return Pair(null, qrMeasureInfo.second)
                }
                lotExpireDate = pouchInfo.expirationDate.toInt()
                pouchInfo = qrMeasureInfo.first!!
            } else if(lotExpireDate == -1) {
                return Pair(null, ErrorDataSet.ErrCode.HD111)
            }

            //Is expired check again
            if(lotExpireDate < onTime){
                return Pair(null, ErrorDataSet.ErrCode.HD105)//expired
            }

            val formulasFileManager =
                FileManager(context = context, resourceFileType = DataSet.ResourceFileType.formula)
            // A missing formula file gives CR100, while a file without a "formulas" object makes
            // org.json throw, which gives CR000.
            val formulas = formulasFileManager.readFromJsonFile()?.getJSONObject("formulas") ?: return Pair(null, ErrorDataSet.ErrCode.CR100)

            // The lookup key and the level checks below read pouchInfo.formulaCode, which the lot
            // file entry may have replaced.
            if(formulas.has(pouchInfo.formulaCode)) {

                val sparedChar = pouchInfo.formulaCode.substring(0,1)//Spared Char A=10 B=11 C=12 D=13 E=14 F=15

                // A non-digit first char uses its character code minus 55, e.g. 'B' (66) gives 11;
                // the levels are cumulative, so level 5 runs all three blocks below.
                val changed = try {
                    sparedChar.toInt()
                }catch (ex : NumberFormatException){
                    (pouchInfo.formulaCode[0].code-55)
                }

                if(changed >= 3){
                    // From level 3 on, reaction plus cooldown must reach 600, so 300 + 240 = 540
                    // is rejected; a null time throws and becomes CR000.
                    val reactionTime = pouchInfo.reactionTime!!
                    val cooldownTime = pouchInfo.cooldownTime!!
                    if(reactionTime + cooldownTime < 600)
                        return Pair(null, ErrorDataSet.ErrCode.HD107)//Lot Info Invalid reaction+cooldown < 10min
                }
                if(changed >= 4){
                    if(pouchInfo.version.toInt() < 4)
                        return Pair(null, ErrorDataSet.ErrCode.HD107)//Lot Info Invalid pouch QR version < 4
                }
                if(changed >= 5){
                    if(pouchInfo.version.toInt() < 5){
                        return Pair(null, ErrorDataSet.ErrCode.HD107)//Lot Info Invalid pouch QR version < 5
                    }
                    // The formula is verified with every measuring value set to 0.0 so that the
                    // parser fills measuringVariables, from which the four tube limits are read.
                    val formulaParser = FormulaParser()
                    formulaParser.parse(formulas.getString(pouchInfo.formulaCode))
                    val measuringValues = formulaParser.measuringValue
                    ////start - check valid tube minmax//
                    var parseVerifyParam = HashMap<String, Double>()
                    for(element in measuringValues){
                        parseVerifyParam[element] = 0.00
                    }
                    formulaParser.verify(parseVerifyParam, null)
                    val constants = formulaParser.measuringVariables
                    // Each missing limit returns HD107 directly from parsePouchQR, because run is
                    // inline; the limits that are present are truncated to Int.
                    kotlin.run{
                        if(constants[formulaConstants.CONST_DETECT_TUBE_MIN_T] != null)
                            pouchInfo.detectTubeMinT = constants.get(formulaConstants.CONST_DETECT_TUBE_MIN_T)!!.toInt()
                        else return Pair(null, ErrorDataSet.ErrCode.HD107)//Lot Info Invalid no min Temp
                        if(constants[formulaConstants.CONST_DETECT_TUBE_MAX_T] != null)
                            pouchInfo.detectTubeMaxT = constants.get(formulaConstants.CONST_DETECT_TUBE_MAX_T)!!.toInt()
                        else return Pair(null, ErrorDataSet.ErrCode.HD107)//Lot Info Invalid no max Temp
                        if(constants[formulaConstants.CONST_DETECT_TUBE_MIN_C] != null)
                            pouchInfo.detectTubeMinC = constants.get(formulaConstants.CONST_DETECT_TUBE_MIN_C)!!.toInt()
                        else return Pair(null, ErrorDataSet.ErrCode.HD107)//Lot Info Invalid no min Constant
                        if(constants[formulaConstants.CONST_DETECT_TUBE_MAX_C] != null)
                            pouchInfo.detectTubeMaxC = constants.get(formulaConstants.CONST_DETECT_TUBE_MAX_C)!!.toInt()
                        else return Pair(null, ErrorDataSet.ErrCode.HD107)//Lot Info Invalid no max Constant
                    }
                    ////end - check valid tube minmax//

                }

            }else
                return Pair(null, ErrorDataSet.ErrCode.HD106)//not Such formula Code exist



        } catch(ex: WelreLixException) {
            // A WelreLixException keeps its own code; any other failure falls to CR000 below.
            Log.v("QRParser", "QRParser - parsePouch custom exception ${ex.localizedMessage}")
            return Pair(null, ex.errCodeValue)
        }catch (ex: Exception)
        {

            Log.v("QRParser", "QRParser - parsePouch exception " + ex.localizedMessage + " cause: "+ ex.cause)
            return Pair(null, ErrorDataSet.ErrCode.CR000)  //Unknown - not processed condition
        }

        // Reached only after every check has passed; the returned object may carry the measure
        // values read from the QR.
        return Pair(pouchInfo, ErrorDataSet.ErrCode.HD000)
    }


    /**
     * The first entry whose deviceCode matches decides; a missing key makes org.json throw to the
     * caller's catch.
     */
    private fun findLotInfosForDevice(bleDeviceInfo : BleDeviceInfo,deviceCodeArrayWithLot: JSONArray): Pair<JSONArray?, ErrorDataSet.ErrCode> {

        for (index in 0 until deviceCodeArrayWithLot.length()) {
            val arrElemObj: JSONObject = deviceCodeArrayWithLot.getJSONObject(index)
            val deviceCode = arrElemObj.getString("deviceCode")
            if(deviceCode == bleDeviceInfo.deviceCode){
                val isSupported = arrElemObj.getBoolean("supported")
                if(isSupported){
                    val lotInfosEachDevice = arrElemObj.getJSONArray("lotInfos")
                    return Pair(lotInfosEachDevice , ErrorDataSet.ErrCode.HD000)
                }else {
                    return Pair(null, ErrorDataSet.ErrCode.HD104)
                }

            }
        }
        return Pair(null, ErrorDataSet.ErrCode.HD102)

    }

    // fills the measure information from the '/'-separated values of the pouch QR
    private fun applyMeasureInfoFromQR(pouchInfo: PouchInfo, splitQR: List<String>): Pair<PouchInfo?, ErrorDataSet.ErrCode> {

        // Every measure segment must be non-empty, so "//" or a trailing '/' gives HD101 before
        // any number is parsed.
        for (index in 1 until splitQR.size) {
            if (splitQR[index].isEmpty()) {
                return Pair(null, ErrorDataSet.ErrCode.HD101)
            }
        }
        try {
            // Fields 1 to 3 must be integers and fields 4 to 6 decimals, or the result is HD111;
            // the same PouchInfo instance is modified and returned.
            pouchInfo.setMeasureInfoFromQR(
                temperature =  splitQR[1].toInt()
                ,reactionTime = splitQR[2].toInt()
                ,cooldownTime = splitQR[3].toInt()
                ,validBase = splitQR[4].toDouble()
                ,positiveBase = splitQR[5].toDouble()
                ,negativeBase = splitQR[6].toDouble()
            )
            return Pair(pouchInfo, ErrorDataSet.ErrCode.HD000)
        } catch (e: NumberFormatException) {
            Log.v("QRParser", "QRParser - PouchQR NumberFormatException ${e.printStackTrace()}")
            return Pair(null, ErrorDataSet.ErrCode.HD111)
        }

    }


}
