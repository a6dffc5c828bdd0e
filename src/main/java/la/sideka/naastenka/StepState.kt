package la.sideka.naastenka

/** Where a step stands. */
enum class StepState { DONE, NOW, LATER }
