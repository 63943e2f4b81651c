/*
 * A single constant, converted to pixels by the game screen before snapping.
 */
package app.puzzle

object GamePlayConfig {
    /** How close, in dp, a piece must come to its place beside a neighbour to snap there. */
    fun gridSpacingDp() = 20
}
