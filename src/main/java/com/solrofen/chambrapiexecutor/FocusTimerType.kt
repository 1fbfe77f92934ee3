/*
 * Lists the focus timer kinds, each with an integer code that fromValue maps back to an entry.
 */
package com.solrofen.chambrapiexecutor

enum class FocusTimerType(val value: Int) {
    /**
     * 設定なし
     */
    NONE(0),
    /**
     * ポモドーロタイマー
     */
    POMODORO(1),
    /**
     * カウントアップタイマー
     */
    COUNT_UP(2),
    /**
     * カウントダウンタイマー
     */
    COUNT_DOWN(3);

    companion object {
        /**
         * Int値に対応するFocusTimerTypeを取得（該当なしはNONE）
         */
        fun fromValue(value: Int): FocusTimerType {
            // An unknown code such as 9 yields NONE.
            return FocusTimerType.entries.find { it.value == value } ?: NONE
        }
    }
}
