/*
 * Checks BreakinLogDao's ordering, its update by uid, and the counts before and after
 * setStateForAll.
 */
package app.breakin

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BreakinLogDaoTest {

    @Test
    fun recordsAreKeyedByUidNewestFirstAndCountedUntilSeen() {
        // Every stored row is deleted first, so the counts below see only this test's records.
        BreakinLogDao.getAll().forEach { BreakinLogDao.deleteByUid(it.uid) }
        val old = BreakinRecord().apply { uid = "old"; pkg = "com.example.a"; lastTime = 1000L }
        val new = BreakinRecord().apply { uid = "new"; pkg = "com.example.b"; lastTime = 5000L }
        BreakinLogDao.save(old)
        BreakinLogDao.save(new)
        // Saving an existing uid updates its row.
        old.pkg = "com.example.c"
        // After this resave only two rows exist, and old carries its new pkg.
        BreakinLogDao.save(old)

        // Rows come newest first by lastTime, so 5000 comes before 1000.
        assertEquals(listOf("new" to "com.example.b", "old" to "com.example.c"), BreakinLogDao.getAll().map { it.uid to it.pkg })
        assertEquals(2, BreakinLogDao.countUnlocked())
        // After setStateForAll(1), countUnlocked counts no rows, while countAll still sees both.
        BreakinLogDao.setStateForAll(1)
        assertEquals(0, BreakinLogDao.countUnlocked())
        assertEquals(2, BreakinLogDao.countAll())
    }
}
