/*
 * Holds a company's name, address, phone number, email and an integer logo image value.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

data class CompanyData (
    val companyName : String,
    val companyAddress : String,
    val companyPhoneNumber : String,
    val companyEmail : String,
    val companyLogoImg: Int
)
