/*
 * Lets callers tell an unchanged charging state from the two automatic switches.
 */
package com.ixlavio.cleos.data

/** 电量联动结果：没有事件，或自动改了一次充电状态。 */
enum class BatteryTransition {
    None,
    AutoUnpluggedAfterFull,
    AutoChargedFromLow
}
