/*
 * An exception that carries an ErrCode, with its message looked up from DataConvertController,
 * plus an optional description kept separate from that message.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller

import kr.co.welrelix.homekit_ad_sdk.Model.DataConvertController
import kr.co.welrelix.homekit_ad_sdk.Model.ErrorDataSet.ErrCode

class WelreLixException(errCode: ErrCode, incidentalDescription: String? = null): Exception(
    DataConvertController.getErrorMessage(errCode)
) {
    val errCodeValue: ErrCode = errCode
    val incidentalDescriptionValue: String? = incidentalDescription
}
