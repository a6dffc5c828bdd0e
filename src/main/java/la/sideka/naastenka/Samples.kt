/*
 * Builds five fixed example notes whose timestamps fall between two minutes and twenty-five hours
 * before now.
 */
package la.sideka.naastenka

/** Example notes, timestamped relative to [now]. */
object Samples {
    /**
     * A fixed now gives repeatable times; for example, now = 0 puts the third note at -3,900,000
     * ms.
     */
    fun notes(now: Long = System.currentTimeMillis()) = listOf(
        Note("Sammko", "Beers at five, meet downstairs 🍺", now - 2 * 60_000),
        Note("Zajo", "on my way", now - 12 * 60_000),
        Note("Ema", "Who took the big pot? I need it on Saturday 🍲", now - 65 * 60_000),
        Note("Peťo", "Keys are under the mat until Sunday", now - 11_000_000L),
        Note("Miška", "Plants watered. The basil is not going to make it", now - 25 * 3_600_000L),
    )
}
