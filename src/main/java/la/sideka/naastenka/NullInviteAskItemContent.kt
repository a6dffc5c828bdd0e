/*
 * Returns null for any item, whatever value it is given.
 */
package la.sideka.naastenka

import kotlin.jvm.internal.Lambda

object NullInviteAskItemContent : Lambda<Void?>(1), Function1<Any?, Void?> {
override fun invoke(item: Any?): Void? = null
}
