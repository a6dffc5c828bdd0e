/*
 * Pairs an emoji string with the list of names attached to it.
 */
package la.sideka.naastenka

data class Reaction(val emoji: String, val names: List<String>)
