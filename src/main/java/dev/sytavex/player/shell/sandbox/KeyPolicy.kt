package dev.sytavex.player.shell.sandbox

/**
 * Key-swallow rules, kept free of any Context or Activity.
 *
 * Default is SWALLOW — only the enumerated typing and navigation keys may pass:
 *   - every key from a physical device is swallowed,
 *   - any chord carrying META / CTRL / ALT / FUNCTION / SYM is swallowed,
 *   - digits, letters, symbols, numpad, shift, caps lock and nav keys pass.
 */
internal object KeyPolicy {

    fun shouldSwallow(keyCode: Int, metaState: Int, fromPhysicalDevice: Boolean): Boolean {
        // Keys from a physical device never pass.
        if (fromPhysicalDevice) return true
        if (metaState and (META_ALT_ON or META_SYM_ON or META_CTRL_ON or META_FUNCTION_ON or META_META_ON) != 0) return true
        return !isTypingKey(keyCode)
    }

    fun isTypingKey(keyCode: Int): Boolean = when (keyCode) {
        in KEYCODE_0..KEYCODE_9,
        KEYCODE_STAR,
        KEYCODE_POUND,
        in KEYCODE_DPAD_UP..KEYCODE_DPAD_RIGHT,
        in KEYCODE_A..KEYCODE_PERIOD,
        KEYCODE_SHIFT_LEFT,
        KEYCODE_SHIFT_RIGHT,
        KEYCODE_SPACE,
        KEYCODE_ENTER,
        KEYCODE_DEL,
        in KEYCODE_GRAVE..KEYCODE_AT,
        KEYCODE_PLUS,
        KEYCODE_FORWARD_DEL,
        KEYCODE_CAPS_LOCK,
        KEYCODE_MOVE_HOME,
        KEYCODE_MOVE_END ->
            true
        // whole numpad block, Enter included
        in KEYCODE_NUMPAD_0..KEYCODE_NUMPAD_EQUALS,
        KEYCODE_NUMPAD_ENTER ->
            true
        else -> false
    }

    private const val KEYCODE_0 = 7
    private const val KEYCODE_9 = 16
    private const val KEYCODE_A = 29
    private const val KEYCODE_AT = 77
    private const val KEYCODE_CAPS_LOCK = 115
    private const val KEYCODE_DEL = 67
    private const val KEYCODE_DPAD_RIGHT = 22
    private const val KEYCODE_DPAD_UP = 19
    private const val KEYCODE_ENTER = 66
    private const val KEYCODE_FORWARD_DEL = 112
    private const val KEYCODE_GRAVE = 68
    private const val KEYCODE_MOVE_END = 123
    private const val KEYCODE_MOVE_HOME = 122
    private const val KEYCODE_NUMPAD_0 = 144
    private const val KEYCODE_NUMPAD_ENTER = 160
    private const val KEYCODE_NUMPAD_EQUALS = 161
    private const val KEYCODE_PERIOD = 56
    private const val KEYCODE_PLUS = 81
    private const val KEYCODE_POUND = 18
    private const val KEYCODE_SHIFT_LEFT = 59
    private const val KEYCODE_SHIFT_RIGHT = 60
    private const val KEYCODE_SPACE = 62
    private const val KEYCODE_STAR = 17

    const val META_ALT_ON = 0x02
    const val META_SYM_ON = 0x04
    const val META_CTRL_ON = 0x1000
    const val META_FUNCTION_ON = 0x08
    const val META_META_ON = 0x10000
}
