package la.sideka.naastenka

// just the registry entry; the styling lives in StyledWidget
class FeedWidget : StyledWidget(BoardStyle.FEED)
