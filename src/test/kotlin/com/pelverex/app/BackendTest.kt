package com.pelverex.app

import android.os.Looper
import java.net.HttpURLConnection
import com.pelverex.app.ui.AppViewModel
import com.pelverex.app.ui.UiState
import com.pelverex.stubs.BackendStub
import java.util.Base64
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val MEMBER = "member@example.com"
const val OWNER = "owner@example.com"

// Starts a fresh backend stand-in for each test and points the app at it through its base-URL setting.
@RunWith(RobolectricTestRunner::class)
abstract class BackendTest {
    lateinit var stub: BackendStub
    val mails = mutableListOf<String>()

    @Before
    fun startBackend() {
        // Android's HttpURLConnection sends PATCH; the JDK's, which serves here in its place, refuses it
        // unless PATCH is among its methods (TRACE, which the app never sends, makes room).
        HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }
            .let { java.lang.reflect.Array.set(it.get(null), 6, "PATCH") }
        stub = BackendStub().start()
        stub.log = { mails += it }
        System.setProperty("pelverex.backend.url", stub.url)
    }

    @After
    fun stopBackend() = stub.stop()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun await(what: String = "the app", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(5)
        }
    }

    fun vm(): AppViewModel = AppViewModel.Factory(RuntimeEnvironment.getApplication()).create(AppViewModel::class.java)
        .also { vm -> await { !vm.ui.value.loading } }

    /** Waits for the call and the refresh it starts. */
    fun AppViewModel.run(job: Job): UiState {
        await { job.isCompleted && !ui.value.loading }
        return ui.value
    }

    fun code(email: String) = mails.last { it.startsWith("Sign-in code for $email") }.substringAfterLast(' ')
    fun link(email: String) = mails.last { it.startsWith("Sign-in link for $email") }.substringAfterLast(' ')

    fun signedIn(email: String = MEMBER, target: String = "member"): AppViewModel = vm().apply {
        run(requestOtp(email, target))
        run(verifyOtp(code(email)))
        check(ui.value.signedIn) { ui.value.message.toString() }
    }

    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("session", 0)

    fun rows(table: String): List<JsonObject> = stub.tables[table].orEmpty().toList()
    fun JsonObject.s(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    /** A JWT-shaped token for the member, unknown to the backend, expiring at [exp] (seconds). */
    fun token(exp: Long) = "x." + Base64.getUrlEncoder().withoutPadding()
        .encodeToString("{\"sub\":\"u-member\",\"email\":\"$MEMBER\",\"exp\":$exp}".toByteArray()) + ".x"
}
