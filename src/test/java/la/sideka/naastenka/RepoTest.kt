package la.sideka.naastenka

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class RepoTest {
    private val context = Support.context

    @Test fun boardLife() = runBlocking {
        val server = Support.local()
        val board = Repo.createBoard(context, "Flat 4", listOf("👍", "❤️"), "Ema", server.url).getOrThrow()
        assertTrue(Store.board(context, board.id)!!.isPending)
        Repo.checkIn(context)
        val approved = Store.board(context, board.id)!!
        assertTrue(approved.isConfigured)
        Repo.post(context, approved, "Hello").getOrThrow()
        val notes = Repo.refresh(context, approved).getOrThrow()
        assertEquals(listOf("Hello"), notes.map { it.text })
        Repo.react(context, approved, notes[0], "👍").getOrThrow()
        println(Repo.refresh(context, approved).getOrThrow())
        Repo.saveSettings(context, approved, "Flat 5", listOf("👍")).getOrThrow()
        val open = Repo.makeInvite(context, approved).getOrThrow()
        println(Repo.link(approved, open))
        println(Repo.check(context, approved))
        println(Repo.leave(context, approved))
    }
}
