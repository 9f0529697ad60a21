/*
 * Holds one immutable record of 31 text values: language, date, result wording for negative and
 * positive outcomes, patient, rater, device and kit, app, phone and a memo. Every property is a
 * non-null String with no default, so dates, ages and versions are stored as given, without
 * parsing or checks. Being a data class, it gets value equality, copy and componentN functions
 * from Kotlin.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

/**
 * All 31 parameters share one type, so passing two of them in swapped order, such as
 * resultNegative and resultPositive, still compiles; named arguments guard against this.
 */
data class ShareFileColumnsData(val languageCode: String,
                                val languageLocale: String,
                                val date: String,
                                val result: String,
                                val resultComment: String,
                                val resultTestMethod: String,
                                val resultNegative: String,
                                val resultPositive: String,
                                val resultCommentNegative: String,
                                val resultCommentPositive: String,
                                val patientOrderId: String,
                                val patientId: String,
                                val patientName: String,
                                val patientBirthdate: String,
                                val patientAge: String,
                                val patientGender: String,
                                val patientEmail: String,
                                val patientAddress: String,
                                val raterPlace: String,
                                val raterName: String,
                                val raterDepartment: String,
                                val deviceInfo: String,
                                val deviceName: String,
                                val deviceId: String,
                                val kitLot: String,
                                val deviceFwVersion: String,
                                val appInfo: String,
                                val appId: String,
                                val appVersion: String,
                                val phoneInfo: String,
                                val memo: String)
