/*
 * Converts between protocol codes. expectResponseType maps a request packet-type byte to the reply
 * packet-type byte expected for it, and getErrorMessage takes an ErrorDataSet code and returns a
 * String. Both are companion functions, so callers use them without creating an instance. Neither
 * keeps any state, so the order of calls does not matter.
 */
package kr.co.welrelix.homekit_ad_sdk.Model

class DataConvertController {

    companion object {
        fun getErrorMessage(errCode: ErrorDataSet.ErrCode): String {
            when(errCode){
                ErrorDataSet.ErrCode.HA100 ->{}

                ErrorDataSet.ErrCode.HC200 ->{}

                ErrorDataSet.ErrCode.HA201 ->{}

                ErrorDataSet.ErrCode.HM100 ->{}

                ErrorDataSet.ErrCode.HM200 ->{}

                ErrorDataSet.ErrCode.HM300 ->{}

                ErrorDataSet.ErrCode.HM301 ->{}

                ErrorDataSet.ErrCode.HM302 ->{}

                ErrorDataSet.ErrCode.HM303 ->{}

                ErrorDataSet.ErrCode.HM304 ->{}

                ErrorDataSet.ErrCode.HM305 ->{}

                ErrorDataSet.ErrCode.HM306 ->{}

                ErrorDataSet.ErrCode.HM400 ->{}

                ErrorDataSet.ErrCode.HM401 ->{}

                ErrorDataSet.ErrCode.HD100 ->{}

                ErrorDataSet.ErrCode.HD101 ->{}

                ErrorDataSet.ErrCode.HD102 ->{}

                ErrorDataSet.ErrCode.HD103 ->{}

                ErrorDataSet.ErrCode.HD104 ->{}

                ErrorDataSet.ErrCode.HD105 ->{}

                ErrorDataSet.ErrCode.HD106 ->{}

                ErrorDataSet.ErrCode.HD107 ->{}

                ErrorDataSet.ErrCode.HD108 ->{}

                else -> {}
            }

            return ""

        }

        /**
         * Each of the thirteen listed MQ types pairs with the HA type carrying the same number, so
         * passing MQ21 returns HA21. The branches are checked in order, and the first constant
         * that equals the byte wins.
         */
        internal fun expectResponseType(packetType : Byte) : Byte{

            when(packetType){
                DataSet.PacketType.MQ11 ->{
                    return DataSet.PacketType.HA11
                }
                DataSet.PacketType.MQ21 ->{
                    return DataSet.PacketType.HA21
                }
                DataSet.PacketType.MQ22 ->{
                    return DataSet.PacketType.HA22
                }
                DataSet.PacketType.MQ23 ->{
                    return DataSet.PacketType.HA23
                }
                DataSet.PacketType.MQ24 ->{
                    return DataSet.PacketType.HA24
                }
                DataSet.PacketType.MQ25 ->{
                    return DataSet.PacketType.HA25
                }
                DataSet.PacketType.MQ26 ->{
                    return DataSet.PacketType.HA26
                }
                DataSet.PacketType.MQ27 ->{
                    return DataSet.PacketType.HA27
                }
                DataSet.PacketType.MQ28 ->{
                    return DataSet.PacketType.HA28
                }
                DataSet.PacketType.MQ29 ->{
                    return DataSet.PacketType.HA29
                }
                DataSet.PacketType.MQ30 ->{
                    return DataSet.PacketType.HA30
                }
                DataSet.PacketType.MQ31 ->{
                    return DataSet.PacketType.HA31
                }
                DataSet.PacketType.MQ32 ->{
                    return DataSet.PacketType.HA32
                }
            }

            // Reached for any byte not among the listed MQ types, so callers get
            // DataSet.PacketType.NULL instead of an exception.
            return DataSet.PacketType.NULL
        }


    }

}
