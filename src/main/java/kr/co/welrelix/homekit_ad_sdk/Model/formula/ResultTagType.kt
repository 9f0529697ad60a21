package kr.co.welrelix.homekit_ad_sdk.Model.formula

/**
 * Chosen by ResultTagGenerator from the formula variable names present.
 */
enum class ResultTagType {
    abs, //absorbance
    tmthcmch, // time based threshold


    tmtacmca, // time based accumulate

}
