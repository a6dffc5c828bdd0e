package la.sideka.naastenka

/** The board widget in the [BoardStyle.SPLIT] style. */
class SplitWidget : StyledWidget(BoardStyle.SPLIT)
