/*
 * Eight style constants in two groups of four, without attached behaviour.
 */
package app.qualeza

enum class CoverStyle {
    DEFAULT,
    TRANSLUCENT,
    TRANSLUCENT_FADE,
    TRANSLUCENT_NONE,

    COMMON_TRANSLUCENT,
    COMMON_FADE,
    COMMON_POPUP,
    COMMON_NONE,
}
