/*
 * Two categories whose lowercased names build their resource array names, for example CATEGORY1
 * gives category1_titles and category1_images.
 */
package app.puzzle

/**
 * The puzzle categories, in the order of R.array.category_names. The constant names appear in the
 * progress keys built by AppUtils.buildPuzzleKey.
 */
enum class AdCategory {
    CATEGORY1,
    CATEGORY2;

    fun titlesArrayName() = "${name.lowercase()}_titles"

    fun imagesArrayName() = "${name.lowercase()}_images"
}
