package dev.dorvivik.delta

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.Menu
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.squareup.picasso.PicassoProvider
import dev.dorvivik.delta.site.DeltaSite
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * The start: plays Android's part for the app under Robolectric, against the Delta site stand-in
 * on this machine, and prints what the screen then shows. Arguments: a user name to log in as
 * ("-" for none), then optionally a link to open. The tests join the app through its helpers.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
	@Test
	fun start() {
		// Arguments are split on spaces, so an empty property gives none.
		val args = System.getProperty("delta.args").orEmpty().split(" ").filter { it.isNotEmpty() }
		val site = DeltaSite()
		try {
			val activity = startApp(site, args.getOrNull(0)?.takeIf { it != "-" }, args.getOrNull(1))
			// The push-token handoff goes on beside the version check.
			val end = System.currentTimeMillis() + 300
			runUntil { System.currentTimeMillis() > end }
			println(screen(activity))
		} finally {
			site.stop()
		}
	}

	companion object {
		@JvmStatic
		fun main(args: Array<String>) {
			// JUnit calls the test with no arguments, so they travel in a system property.
			System.setProperty("delta.args", args.joinToString(" "))
			val result = JUnitCore.runClasses(Start::class.java)
			result.failures.forEach { println(it.trace) }
			exitProcess(if (result.wasSuccessful()) 0 else 1)
		}
	}
}

val deltaRoot: String get() = RuntimeEnvironment.getApplication().getString(R.string.delta_root)

/** Sends a request to the site as the WebView would, with its cookies; gives the connection. */
fun visit(path: String, form: String? = null): HttpURLConnection {
	val connection = URL(deltaRoot + path).openConnection() as HttpURLConnection
	CookieManager.getInstance().getCookie(deltaRoot)?.let { connection.setRequestProperty("Cookie", it) }
	if (form != null) {
		connection.doOutput = true
		// Writing a body turns the request into a POST.
		connection.outputStream.write(form.toByteArray())
	}
	// Reading a header sends the request; only the last Set-Cookie value is kept.
	connection.getHeaderField("Set-Cookie")?.let { CookieManager.getInstance().setCookie(deltaRoot, it) }
	return connection
}

/** Logs in on the site's login page, as a person would in the WebView. */
fun logIn(name: String) = visit("/login", "name=" + URLEncoder.encode(name, "UTF-8")).responseCode

/**
 * Launches the app as Android would: the manifest's Picasso provider, then MainActivity. Android
 * draws the first frame, which makes the options menu, long before the site answers; here the
 * site is held until the activity is set up and that frame drawn.
 */
fun launch(site: DeltaSite?, link: String? = null): MainActivity {
	// Set up before the activity, since Android creates providers first.
	Robolectric.setupContentProvider(PicassoProvider::class.java, "dev.dorvivik.delta.com.squareup.picasso")
	val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
	if (link != null) intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(link)
	// The site answers only while holding its own lock, so holding it here delays every answer
	// until setup is done; with no site, the intent is a lock that no one else takes.
	synchronized(site ?: intent) {
		val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
		return activity
	}
}

/** Logs [user] in at the site, if given, then launches the app until its first check is answered. */
fun startApp(site: DeltaSite?, user: String? = null, link: String? = null): MainActivity {
	// Logging in first puts the session cookie in place for the first check.
	user?.let { logIn(it) }
	return launch(site, link).also { activity ->
		runUntil { webView(activity).url != null || ShadowDialog.getLatestDialog() != null }
	}
}

/** Lets the main looper run until done() holds, for 10 s at most. */
fun runUntil(done: () -> Boolean) {
	val end = System.currentTimeMillis() + 10_000
	while (true) {
		// Idling advances the looper's clock, and the sleep gives the site and network threads
		// real time.
		ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
		if (done()) return
		// done() is tested before the deadline, so a last pass that succeeds still counts; after
		// 10 s this throws IllegalStateException.
		check(System.currentTimeMillis() < end) { "timed out" }
		Thread.sleep(10)
	}
}

fun webView(activity: MainActivity): WebView = activity.findViewById<WebView>(R.id.webView)!!

fun appMenu(activity: MainActivity): Menu =
	MainActivity::class.java.getDeclaredField("appMenu").apply { isAccessible = true }.get(activity) as Menu

fun dialogText(dialog: Dialog, id: Int): String? = dialog.findViewById<TextView>(id)?.text?.toString()

fun screen(activity: MainActivity): String {
	val items = appMenu(activity).let { menu -> (0 until menu.size()).map { menu.getItem(it) } }
	val tab = activity.findViewById<BottomNavigationView>(R.id.navigationBar)!!.selectedItemId
	// Only a dialog still showing is printed.
	val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
	return "WebView: " + shadowOf(webView(activity)).lastLoadedUrl +
		"\nAction bar: " + items.joinToString { it.title.toString() + if (it.isEnabled) "" else " (disabled)" } +
		"\nTab: " + activity.resources.getResourceEntryName(tab) +
		(dialog?.let { "\nDialog: " + dialogText(it, androidx.appcompat.R.id.alertTitle) + ": " + dialogText(it, android.R.id.message) } ?: "")
}
