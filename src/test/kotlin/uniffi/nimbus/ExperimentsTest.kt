/*
 * Tests the Experiments binding against a local HTTP server that answers the records path with
 * whatever status and body the test has set, keeping each database under a temporary folder.
 * Helpers build record JSON, set the served list, open an Experiments object and optionally run
 * one update. Each test then checks enrollment, branch lookup, opt-in, opt-out, persistence across
 * reopening and the error variant thrown for each kind of bad input.
 */
package uniffi.nimbus

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket

class ExperimentsTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The handler reads status and body on every request, so setting them before a call changes
     * that call's response.
     */
    private var status = 200
    private var body = "[]"
    /**
     * Port 0 lets the system pick a free port; the server starts as the test object is built and
     * stopServer ends it after each test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/buckets/main/collections/tests/records") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}"
    private val appCtx = AppContext("app", "1.0", null, null, null, null, "en", null, null, null, null)

    @After fun stopServer() = server.stop(0)

    // Branch "a" has ratio 0, so a right pick always lands on "b".
    private fun record(slug: String, appId: String? = null, branches: String = """[{"slug": "a", "ratio": 0}, {"slug": "b", "ratio": 1}]""") =
        """{"slug": "$slug", "userFacingName": "Name $slug", "userFacingDescription": "About $slug", ${appId?.let { "\"appId\": \"$it\", " } ?: ""}"branches": $branches}"""

    /**
     * With no records the body becomes an empty JSON array.
     */
    private fun serve(vararg records: String) { body = records.joinToString(",", "[", "]") }

    /**
     * The "tests" collection and "main" bucket match the path the server answers on.
     */
    private fun open(dbpath: String = "${tmp.root}/db", config: ExperimentConfig? = ExperimentConfig(url, "uuid-1", "main")) =
        Experiments("tests", appCtx, dbpath, config)

    /**
     * Opening needs no server, so records are served only just before the single update.
     */
    private fun updated(vararg records: String) = open().apply { serve(*records); updateExperiments() }

    @Test fun openCreatesTheDatabaseFolder() {
        open("${tmp.root}/new")
        assertTrue(File(tmp.root, "new").isDirectory)
    }

    @Test fun updateEnrollsInExperimentsAimedAtThisApp() {
        // "theirs" targets another app and is left out; a record without an appId applies to this
        // app, and the server's order is kept.
        val experiments = updated(record("mine", "app"), record("anyone"), record("theirs", "other"))
        assertEquals(listOf("mine", "anyone"), experiments.getActiveExperiments().map { it.slug })
    }

    @Test fun listGivesEachEnrollment() {
        assertEquals(listOf(EnrolledExperiment("x", "Name x", "About x", "b")), updated(record("x")).getActiveExperiments())
    }

    @Test fun branchIsTheEnrolledOneOrNull() {
        val experiments = updated(record("x"))
        assertEquals("b", experiments.getExperimentBranch("x"))
        assertNull(experiments.getExperimentBranch("unknown"))
    }

    @Test fun optInChangesTheBranchOfAKnownExperimentOnly() {
        val experiments = updated(record("x"))
        // Branch "a" can be chosen by opting in even though its ratio is 0.
        experiments.optInWithBranch("x", "a")
        assertEquals("a", experiments.getExperimentBranch("x"))
        // Opting in to an unknown branch or an unknown experiment throws and leaves the branch as
        // set.
        assertThrows(InternalException::class.java) { experiments.optInWithBranch("x", "nope") }
        assertThrows(InternalException::class.java) { experiments.optInWithBranch("unknown", "a") }
    }

    @Test fun optOutLastsThroughUpdates() {
        val experiments = updated(record("x"))
        experiments.optOut("x")
        assertNull(experiments.getExperimentBranch("x"))
        experiments.updateExperiments()
        assertNull(experiments.getExperimentBranch("x"))
    }

    @Test fun optOutAllEndsEveryEnrollment() {
        val experiments = updated(record("x"), record("y"))
        experiments.optOutAll()
        // The update after optOutAll enrolls nothing again.
        experiments.updateExperiments()
        assertEquals(emptyList<EnrolledExperiment>(), experiments.getActiveExperiments())
    }

    @Test fun reopeningKeepsUuidEnrollmentsAndOptOuts() {
        // With 100 equal branches a matching branch after reopening would be chance only 1 time in
        // 100, so a match shows the saved uuid was used.
        val many = record("x", branches = (0 until 100).joinToString(",", "[", "]") { """{"slug": "b$it", "ratio": 1}""" })
        val first = updated(many, record("y"))
        val branch = first.getExperimentBranch("x")
        first.optOut("y")
        first.destroy()

        // No uuid is passed here, so one can only come from the database.
        val second = open(config = ExperimentConfig(url, null, "main"))
        assertEquals(branch, second.getExperimentBranch("x"))
        // Serving an empty list drops both enrollments, so the next update has to enroll again.
        serve()
        second.updateExperiments()
        serve(many, record("y"))
        second.updateExperiments()
        // Enrolled afresh, so the same branch comes from the saved uuid.
        assertEquals(branch, second.getExperimentBranch("x"))
        // The opt-out of "y" was saved and still holds after reopening.
        assertNull(second.getExperimentBranch("y"))
    }

    @Test fun destroyedObjectRefusesCalls() {
        val experiments = open()
        experiments.destroy()
        assertThrows(IllegalStateException::class.java) { experiments.getActiveExperiments() }
        // A second destroy must not throw.
        experiments.destroy()
    }

    @Test fun failuresReachTheCallerAsTheirOwnVariant() {
        val experiments = open()
        status = 500
        assertThrows(ErrorException.ResponseError::class.java) { experiments.updateExperiments() }
        status = 200
        body = "not json"
        assertThrows(ErrorException.JSONError::class.java) { experiments.updateExperiments() }
        body = "{}"
        assertThrows(ErrorException.InvalidExperimentResponse::class.java) { experiments.updateExperiments() }
        serve(record("x", branches = "[]"))
        assertThrows(ErrorException.EmptyRatiosError::class.java) { experiments.updateExperiments() }

        // A config with no URL fails when updating, not when opening.
        val noUrl = open("${tmp.root}/no-url", ExperimentConfig(null, null, "main"))
        assertThrows(ErrorException.UrlParsingError::class.java) { noUrl.updateExperiments() }
        // The socket is closed as soon as its port is read, leaving a port with nothing listening,
        // so the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val closed = open("${tmp.root}/closed", ExperimentConfig("http://127.0.0.1:$closedPort", null, "main"))
        assertThrows(ErrorException.RequestError::class.java) { closed.updateExperiments() }

        // newFile makes a plain file, so no folder can be created under it.
        assertThrows(ErrorException.IOError::class.java) { open("${tmp.newFile()}/db") }
        // experiments.json holding text that is not JSON makes opening fail.
        File(tmp.newFolder("bad"), "experiments.json").writeText("not json")
        assertThrows(ErrorException.InvalidPersistedData::class.java) { open("${tmp.root}/bad") }
    }
}
