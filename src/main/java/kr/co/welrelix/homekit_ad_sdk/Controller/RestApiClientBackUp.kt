/*
 * Declares an empty class with no members or behavior.
 */
package kr.co.welrelix.homekit_ad_sdk.Controller

class RestApiClientBackUp
