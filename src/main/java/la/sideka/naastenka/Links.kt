package la.sideka.naastenka

/** Outside pages the app links to. */
object Links {
  const val SITE = "https://app.example"
  const val PRIVACY = "https://app.example/privacy/"
  const val COFFEE = "https://buymeacoffee.com/example"
  const val MAKER = "https://maker.example"
}
