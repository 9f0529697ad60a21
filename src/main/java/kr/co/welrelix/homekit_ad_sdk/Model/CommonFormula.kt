/*
 * Reports whether the current T and C readings both lie inside tube-detection limits. The limits
 * are 601 to 3600 for both readings unless the pouch supplies all four limits.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

import kr.co.welrelix.homekit_ad_sdk.Model.Extension.isBetweenValue

class CommonFormula(val pouchInfo : PouchInfo) {
    internal fun calculateInsertedTube(crntT: Int, crntC: Int) : Boolean{
        var minT = 601
        var maxT = 3600
        var minC = minT
        var maxC = maxT

        // 파우치에 감지 범위가 모두 설정된 경우에만 그 값을 사용
        if(pouchInfo.detectTubeMinT > 0 && pouchInfo.detectTubeMaxT > 0 && pouchInfo.detectTubeMinC > 0 && pouchInfo.detectTubeMaxC >0) {
            minT  = pouchInfo.detectTubeMinT
            maxT = pouchInfo.detectTubeMaxT
            minC  = pouchInfo.detectTubeMinC
            maxC = pouchInfo.detectTubeMaxC
        }

        // Both readings must pass; if either is out of range, the result is false.
        return crntT.isBetweenValue(minT, maxT) && crntC.isBetweenValue(minC, maxC)
    }
}
