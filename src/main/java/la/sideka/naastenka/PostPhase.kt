package la.sideka.naastenka

/** Фаза отправки записки. */
enum class PostPhase {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes ordinal comparisons.
     */
    IDLE,
    SENDING,
    SENT,
    FAILED,
}
