package kr.co.welrelix.homekit_ad_sdk.Model.Api

data class ApiDataClass(
    val url: String
) {

    // 펌웨어 버전 정보 : Firmware version information
    fun requestFirmwareVersion(device_code: String, app_version: String): String = url + "firmwareversion?device_code=" + device_code + "&app_version=" + app_version

    // Lot 정보 : Lot information
    fun requestLotInfo(version: Int): String = url + "lotinfo?version=" + version


    // 수식어 정보 : Formula information
    fun requestFormulaInfo(version: Int): String = url + "formulainfo?version=" + version


    // 국가 정보 : Country information
    fun requestCountryInfo(version: Int): String = url + "contryinfo?version=" + version


    // URL of the access point information file
    fun requestAccessPointInfo(): String = accessPointUrl


    // Returns the given file URL unchanged
    fun downloadFileWithDynamicUrlSync(fileUrl: String): String {
        return fileUrl
    }

    companion object {
        /** Where the access point information file is read; an app may point it elsewhere. */
        var accessPointUrl = "https://bucket.example/config/access_point.json"
    }
}
