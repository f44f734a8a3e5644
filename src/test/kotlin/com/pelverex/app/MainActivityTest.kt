/*
 * Runs MainActivity under Robolectric and drives its Compose UI through the semantics tree, which
 * it reaches from the window's decor view. The helpers wait until a text appears, click the node
 * that owns an exact text, type through the SetText action and read an edited field's current
 * text. Each action idles the main looper so recomposition and coroutines catch up. The scenarios
 * cover member sign-in and sign-out, club listing editing, the application flow, a stored email
 * being prefilled and opening a sign-in link.
 */
package com.pelverex.app

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class MainActivityTest : BackendTest() {
    private lateinit var activity: MainActivity

    private fun launch(intent: Intent? = null) {
        // setup() takes the activity through create, start and resume, so setContent has run
        // before any lookup.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /**
     * Depth-first search for the first view that is a Compose root, returning null if none is
     * found.
     */
    private fun root(v: View = activity.window.decorView): RootForTest? {
        if (v is RootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) root(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(): List<SemanticsNode> {
        // Lists each node in pre-order, with a parent before its children, so the order of the
        // texts follows the screen's tree.
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        return walk(root()!!.semanticsOwner.rootSemanticsNode)
    }

    /**
     * The Text property holds a list of annotated strings; a node without one gives an empty list.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    private fun texts() = nodes().flatMap { it.texts() }
    /**
     * Matches by prefix, and on timeout the failure lists every text that was on screen.
     */
    private fun showing(text: String) = await("\"$text\" on screen; showing ${texts()}") { texts().any { it.startsWith(text) } }

    private fun click(text: String) {
        showing(text)
        // Unlike showing, the click needs an exact text, and it picks the first clickable node in
        // tree order whose own texts include it.
        nodes().first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && n.texts().any { it == text } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun type(label: String, value: String) {
        showing(label)
        // A text field exposes its label among its Text values, so the label finds the editable
        // node.
        nodes().first { n -> n.config.getOrNull(SemanticsActions.SetText) != null && label in n.texts() }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /**
     * EditableText is the field's current content, not its label.
     */
    private fun field(label: String) = nodes().first { n -> n.config.getOrNull(SemanticsActions.SetText) != null && label in n.texts() }
        .config[SemanticsProperties.EditableText].text

    /**
     * Besides signing in, this checks the app name and the activity's theme resource.
     */
    private fun signInThroughTheCard(email: String, button: String) {
        launch()
        assertEquals("PelveRex", activity.getString(R.string.app_name))
        assertEquals(R.style.Theme_PelveRex, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
        type("Email address", email)
        click(button)
        showing("Four-digit code")
        type("Four-digit code", code(email))
        click("Continue to match hub")
    }

    @Test
    fun memberSignsInSeesTheBoardAndSignsOut() {
        signInThroughTheCard(MEMBER, "Email me a sign-in code")
        showing("Morning Padel")
        val lines = texts()
        // Within a date, the newest post comes first.
        assertTrue(lines.indexOf("2030-05-01  07:30  Early birds") < lines.indexOf("2030-05-01  07:00  Doubles at Court 5"))
        // A pool title is drawn before that pool's matches.
        assertTrue(lines.indexOf("Evening Padel") < lines.indexOf("2030-04-20  19:00  Evening rally"))
        click("Sign out")
        showing("Sign in without a password")
    }

    @Test
    fun clubOwnerEditsAndSavesTheListing() {
        signInThroughTheCard(OWNER, "Club or court owner? Register to host a tournament")
        showing("Listing details")
        assertEquals("Marina Padel Club", field("Club name"))
        type("Club name", "Marina Padel & Social")
        // decimalInput keeps digits and the first point: "4a00.5.0" filters to "400.5.0", which
        // becomes "400." + "50", giving "400.50".
        type("Peak AED/slot", "4a00.5.0")
        assertEquals("400.50", field("Peak AED/slot"))
        click("Save listing")
        await("the saved listing") { rows("clubs").single().s("name") == "Marina Padel & Social" }
        // The rate is saved as the number 400.5, while court_count and id keep their loaded
        // values.
        assertEquals(listOf("400.5", "4", "c-1"), listOf("peak_rate", "court_count", "id").map { rows("clubs").single().s(it) })
        // After the reload, the field is seeded again from the saved number, which reads "400.5".
        await("the listing loaded again") { field("Peak AED/slot") == "400.5" }
    }

    @Test
    fun applyFlowSendsAnApplication() {
        launch()
        click("Club or court owner? Apply to host a tournament")
        type("Full name", "Nina New")
        type("Email", "Nina@Example.com")
        click("Send application")
        // The first send lacks a LinkedIn URL, so the form reports the missing fields.
        showing("Please add your name, email and LinkedIn profile.")
        type("LinkedIn URL", "https://linkedin.example/nina")
        type("Level", "beginner")
        click("Send application")
        showing("Application received.")
        // The typed mixed-case email is stored in lower case.
        val row = rows("profiles").single { it.s("email") == "nina@example.com" }
        assertEquals(listOf("Nina New", "beginner", "pending"), listOf("full_name", "level", "status").map { row.s(it) })
        click("Back to sign-in")
        showing("Sign in without a password")
    }

    @Test
    fun storedEmailIsPrefilledWhenTheProfileDoesNotLoad() {
        // The token is still valid on the device but unknown to the backend, so the profile fails
        // to load while the stored email is still available to prefill.
        prefs().edit().putString("access_token", token(Instant.now().epochSecond + 3600)).putString("email", MEMBER).commit()
        launch()
        showing("Signed in, but the app could not load your member profile.")
        assertEquals(MEMBER, field("Email address"))
    }

    @Test
    fun signInLinkOpensTheApp() {
        // Requesting a code also mails the sign-in link that the next intent opens.
        vm().run { run(requestOtp(MEMBER)) }
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link(MEMBER))))
        showing("Morning Padel")
    }
}
