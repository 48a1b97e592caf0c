package com.ixlavio.cleos.data

import kotlinx.serialization.Serializable

/** 抚摸记录 */
@Serializable
data class PatRecord(
    val who: String,
    val count: Int = 1,      // 单条记录代表的次数；缺省 1
    val verb: String = "拍", // 动词；缺省 "拍"
    val suffix: String = ""  // 后缀；缺省 ""
)
