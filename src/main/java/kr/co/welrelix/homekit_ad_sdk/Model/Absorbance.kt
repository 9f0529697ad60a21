package kr.co.welrelix.homekit_ad_sdk.Model

/**
 * 실시간으로 계산된 흡광도 결과를 담아두는 클래스 입니다.
 *
 * @param crntMeasureT TestStrip의 T 흡광도 측정 결과입니다.
 * @param crntMeasureC TestStrip의 C 흡광도 측정 결과입니다.
 * @param index [crntMeasureT]가 몇번째로 수신된 데이터인지 순서에 맞춰 저장합니다.
 */
data class Absorbance(val crntMeasureT: Int, val crntMeasureC: Int, var index: Long? = 0)
