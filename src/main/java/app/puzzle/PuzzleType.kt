/*
 * Names the two puzzle modes: sliding tiles and jigsaw.
 */
package app.puzzle

enum class PuzzleType {
    SLIDE,
    JIGSAW
}
