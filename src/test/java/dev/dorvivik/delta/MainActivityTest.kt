/*
 * Drives MainActivity under Robolectric against a DeltaSite HTTP server on this machine and checks
 * what the app loads and shows. Each test starts the app through startApp or launch, which log a
 * user in first when one is given. runUntil then pumps the main looper until the site's answers
 * arrive. Page starts and finishes are fired by hand on the WebViewClient the activity installed,
 * taken from the WebView's shadow. The site field holds the server a test started, so stopSite can
 * shut it after every test. Tests that pass null run with no server at all and so reach the
 * offline dialog.
 */
package dev.dorvivik.delta

import android.app.NotificationManager
import android.content.DialogInterface
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import com.android.volley.NetworkDispatcher
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.elevation.SurfaceColors
import com.google.firebase.messaging.FirebaseMessaging
import dev.dorvivik.delta.site.DeltaSite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
	/**
	 * Stays null when a test runs without a server; then stopSite does nothing.
	 */
	private var site: DeltaSite? = null

	@After
	fun stopSite() {
		// Stopping after every test lets the next DeltaSite bind the same default port again.
		site?.stop()
	}

	/**
	 * Records the new server in site before launching, so it is stopped even when the launch or a
	 * later assertion fails; user is logged in at the site first, and link becomes the launch
	 * intent's deep link.
	 */
	private fun started(user: String? = null, link: String? = null): MainActivity {
		site = DeltaSite()
		return startApp(site, user, link)
	}

	/**
	 * The cast fails if no dialog has been shown yet or the latest one is not an AppCompat
	 * AlertDialog.
	 */
	private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

	/** Clicks a dialog button; the dialog hands the click on through the main looper. */
	private fun click(dialog: AlertDialog, which: Int) {
		dialog.getButton(which).performClick()
		// runUntil idles the main looper for 10 ms before it tests its condition, so even an
		// always-true condition delivers the posted click.
		runUntil { true }
	}

	/**
	 * Counts live Volley dispatcher threads across every thread in the process; comparing two
	 * counts shows whether a new request queue was started.
	 */
	private fun networkDispatchers() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }

	private fun client(activity: MainActivity): WebViewClient = shadowOf(webView(activity)).webViewClient

	private fun navigationBar(activity: MainActivity) = activity.findViewById<BottomNavigationView>(R.id.navigationBar)!!

	/**
	 * Gives the resource id the item's icon was made from, so tests tell filled and outline icons
	 * apart without comparing bitmaps.
	 */
	private fun iconOf(activity: MainActivity, id: Int) =
		shadowOf(navigationBar(activity).menu.findItem(id).icon).createdFromResId

	@Test
	fun startsWithoutTheSiteAndShowsTheOfflineDialog() {
		// With no server the first check cannot be answered, so startApp stops waiting once the
		// offline dialog appears.
		val activity = startApp(null)

		assertEquals(4, navigationBar(activity).menu.size())
		assertNotNull(activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("default"))
		assertEquals(5, appMenu(activity).size())
		val dialog = latestDialog()
		assertEquals(activity.getString(R.string.offline_title), dialogText(dialog, androidx.appcompat.R.id.alertTitle))
		assertEquals(
			listOf(R.string.offline_retry, R.string.offline_close, R.string.offline_status).map { activity.getString(it) },
			listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)
				.map { dialog.getButton(it).text.toString() })
		// With no check answered, About has no site version.
		shadowOf(activity).clickMenuItem(R.id.btn_about)
		assertTrue(dialogText(latestDialog(), android.R.id.message)!!.contains("Site version: -\n"))
	}

	@Test
	fun startLoadsTheHandoffWithLogOutDisabledWhenLoggedOut() {
		val activity = started()
		// The handoff URL carries version=2, exactly ten signed integers as colours, and return=/
		// when no deep link was given.
		assertTrue(shadowOf(webView(activity)).lastLoadedUrl.matches(Regex("$deltaRoot/handoff/\\?version=2&colors=(-?\\d+,){9}-?\\d+&return=/")))
		assertFalse(appMenu(activity).findItem(R.id.btn_user_logout).isEnabled)
	}

	@Test
	fun handsThePushTokenToTheSiteForTheLoggedInUser() {
		val activity = started("alice")
		// The push token reaches the site after the first check is answered, so wait until the
		// site has recorded one for alice.
		runUntil { site!!.pushTokens["alice"] != null }
		assertEquals(FirebaseMessaging.getInstance().token.result, site!!.pushTokens["alice"])
		assertTrue(appMenu(activity).findItem(R.id.btn_user_logout).isEnabled)
	}

	@Test
	fun deepLinkReturnsToItsPath() {
		// Only the path is returned, URL-encoded: "/articles/5" gives "%2Farticles%2F5", and the
		// ending shows that "?x=1" is dropped.
		val activity = started(link = "$deltaRoot/articles/5?x=1")
		assertTrue(shadowOf(webView(activity)).lastLoadedUrl.endsWith("&return=%2Farticles%2F5"))
	}

	@Test
	fun routineCheckShowsTheUserUntilLoggedOut() {
		val activity = started("alice")
		val user = appMenu(activity).findItem(R.id.user)
		// Counted before the routine checks so the count after log-out can be compared with it.
		val dispatchers = networkDispatchers()
		// A finished page load makes the app run a routine check of the session.
		client(activity).onPageFinished(webView(activity), "$deltaRoot/")
		val defaultIcon = user.icon
		// Garbage collection while the avatar loads must not lose it.
		runUntil { System.gc(); user.title == "alice" && user.icon !== defaultIcon }
		// Fetches the avatar the app should have shown, with the session cookie as token; the
		// colour comes from the user's name, so the pixels match only if the right user's image
		// was set.
		val avatar = BitmapFactory.decodeStream(visit("/handoff/avatar/?token=" + activity.getCookie(deltaRoot, "DeltaSession")).inputStream)
		assertEquals(avatar.getPixel(0, 0), (user.icon as BitmapDrawable).bitmap.getPixel(0, 0))

		// Reading responseCode sends the request; the site drops alice's session, so the next
		// check reports her logged out.
		visit("/logout").responseCode
		client(activity).onPageFinished(webView(activity), "$deltaRoot/")
		runUntil { user.title == activity.getString(R.string.navigation_profile) }
		assertFalse(appMenu(activity).findItem(R.id.btn_user_logout).isEnabled)
		// The checks reuse the Volley queue that the start made, and start no more threads.
		assertEquals(dispatchers, networkDispatchers())
	}

	@Test
	fun offlineRetryRunsTheFirstCheckAgain() {
		val activity = startApp(null)
		// The server comes up only after the offline dialog is shown, so Retry must reach the
		// site.
		site = DeltaSite()
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
		runUntil { webView(activity).url != null }
	}

	@Test
	fun actionBarItemsLoadTheirPages() {
		val activity = started()
		val shadow = shadowOf(webView(activity))
		shadowOf(activity).clickMenuItem(R.id.user)
		assertEquals("$deltaRoot/profile", shadow.lastLoadedUrl)
		shadowOf(activity).clickMenuItem(R.id.btn_user_logout)
		assertEquals("$deltaRoot/logout", shadow.lastLoadedUrl)
		shadowOf(activity).clickMenuItem(R.id.btn_reload)
		// Reload reloads the current page instead of loading a URL.
		assertEquals(1, shadow.reloadInvocations)

		shadowOf(activity).clickMenuItem(R.id.btn_forward)
		// With nothing ahead in history, Forward does not call goForward.
		assertEquals(0, shadow.goForwardInvocations)
		listOf("/", "/a").forEach { shadow.pushEntryToHistory(deltaRoot + it) }
		// Going back leaves "/a" ahead, so Forward now goes forward once.
		webView(activity).goBack()
		shadowOf(activity).clickMenuItem(R.id.btn_forward)
		assertEquals(1, shadow.goForwardInvocations)
	}

	@Test
	fun aboutShowsTheAppAndSiteVersions() {
		val activity = started()
		shadowOf(activity).clickMenuItem(R.id.btn_about)
		val dialog = latestDialog()
		assertEquals("About Delta", dialogText(dialog, androidx.appcompat.R.id.alertTitle))
		val message = dialogText(dialog, android.R.id.message)!!
		assertTrue(message, message.startsWith("App version: 5.0-8 (2, release)\nSite version: ${DeltaSite.VERSION}\n"))
	}

	@Test
	fun navigationBarLoadsTheChosenPageAndFillsItsIcon() {
		val activity = started()
		// Setting the selection goes through the listener as a tap would and loads the tab's page.
		navigationBar(activity).selectedItemId = R.id.navigation_search
		assertEquals("$deltaRoot/search", shadowOf(webView(activity)).lastLoadedUrl)
		// A page start gives the selected tab its filled icon and the others their outline icons.
		client(activity).onPageStarted(webView(activity), "$deltaRoot/search", null)
		assertEquals(R.drawable.baseline_search_24, iconOf(activity, R.id.navigation_search))
		assertEquals(R.drawable.outline_home_24, iconOf(activity, R.id.navigation_dashboard))

		// A selection made by page tracking changes the icons only.
		client(activity).onPageStarted(webView(activity), "$deltaRoot/gallery/2", null)
		assertEquals(R.drawable.baseline_text_snippet_24, iconOf(activity, R.id.navigation_content))
		assertEquals(R.drawable.outline_search_24, iconOf(activity, R.id.navigation_search))
		assertEquals("$deltaRoot/search", shadowOf(webView(activity)).lastLoadedUrl)
	}

	@Test
	fun pageStartSelectsTheTabOfItsPath() {
		val activity = started()
		val loaded = shadowOf(webView(activity)).lastLoadedUrl
		// The first path segment chooses the tab; "articlesx" landing on the dashboard shows the
		// segment must match whole, and "" means the root.
		val tabs = mapOf(
			"articles" to R.id.navigation_content, "edit" to R.id.navigation_content, "request" to R.id.navigation_content,
			"people" to R.id.navigation_content, "gallery" to R.id.navigation_content, "search" to R.id.navigation_search,
			"admin" to R.id.navigation_profile, "profile" to R.id.navigation_profile, "requests" to R.id.navigation_profile,
			"plus" to R.id.navigation_profile, "alerts" to R.id.navigation_profile, "support" to R.id.navigation_profile,
			"mobile_profile" to R.id.navigation_profile, "articlesx" to R.id.navigation_dashboard, "" to R.id.navigation_dashboard)
		for ((page, tab) in tabs) {
			for (path in listOf("/$page", "/$page/1")) {
				// First a page of another tab, so that each path has to change the selection.
				val other = if (tab == R.id.navigation_dashboard) "/search" else "/"
				client(activity).onPageStarted(webView(activity), deltaRoot + other, null)
				client(activity).onPageStarted(webView(activity), deltaRoot + path, null)
				assertEquals(path, tab, navigationBar(activity).selectedItemId)
			}
		}
		// None of the page starts above loaded a URL of their own.
		assertEquals(loaded, shadowOf(webView(activity)).lastLoadedUrl)
		// After a page start with no finish, the progress bar shows and Reload is disabled.
		assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar)!!.visibility)
		assertFalse(appMenu(activity).findItem(R.id.btn_reload).isEnabled)
	}

	@Test
	@Config(qualifiers = "xhdpi")
	fun pageFinishSetsTitleBadgeAndLoginLayout() {
		val activity = started()
		val webView = webView(activity)
		// getOrCreateBadge makes the badge on first use; its visibility is what the app set.
		val badge = { navigationBar(activity).getOrCreateBadge(R.id.navigation_profile).isVisible }
		val bottomMargin = { (webView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin }

		// These entries serve here as page titles: after goBack the current one is "(3) Inbox ·
		// Delta", from which the title "Inbox" and a visible badge are expected, and "Home ·
		// Delta" is left ahead for Forward.
		shadowOf(webView).pushEntryToHistory("(3) Inbox · Delta")
		shadowOf(webView).pushEntryToHistory("Home · Delta")
		webView.goBack()
		// A login page hides the navigation bar and the action bar and gives the WebView a bottom
		// margin.
		client(activity).onPageFinished(webView, "$deltaRoot/login?next=/")
		assertEquals("Inbox", activity.title)
		assertTrue(badge())
		assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.progressBar)!!.visibility)
		assertTrue(appMenu(activity).findItem(R.id.btn_reload).isEnabled)
		assertTrue(appMenu(activity).findItem(R.id.btn_forward).isEnabled)
		assertEquals(View.GONE, navigationBar(activity).visibility)
		assertFalse(activity.supportActionBar!!.isShowing)
		// 160 px is 80 dp at xhdpi, where one dp is two pixels.
		assertEquals(160, bottomMargin())
		// The status bar takes SURFACE_0 while the action bar is hidden and SURFACE_2 once it
		// shows again.
		assertEquals(SurfaceColors.SURFACE_0.getColor(activity), activity.window.statusBarColor)

		webView.goForward()
		client(activity).onPageFinished(webView, "$deltaRoot/")
		// The action bar slides back in.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
		assertEquals("Home", activity.title)
		assertFalse(badge())
		assertEquals(View.VISIBLE, navigationBar(activity).visibility)
		assertTrue(activity.supportActionBar!!.isShowing)
		assertEquals(0, bottomMargin())
		assertEquals(SurfaceColors.SURFACE_2.getColor(activity), activity.window.statusBarColor)
		assertFalse(appMenu(activity).findItem(R.id.btn_forward).isEnabled)
	}

	@Test
	fun foreignRequestsOpenInTheBrowser() {
		val activity = started()
		// Builds a plain GET request for a subresource, not the main frame and with no gesture.
		val request = { url: String ->
			object : WebResourceRequest {
				override fun getUrl() = Uri.parse(url)
				override fun isForMainFrame() = false
				override fun isRedirect() = false
				override fun hasGesture() = false
				override fun getMethod() = "GET"
				override fun getRequestHeaders() = mapOf<String, String>()
			}
		}
		shadowOf(activity).clearNextStartedActivities()
		// A request to the site itself gets null, so the WebView loads it and nothing else is
		// started.
		assertNull(client(activity).shouldInterceptRequest(webView(activity), request("$deltaRoot/app.js")))
		assertNull(shadowOf(activity).nextStartedActivity)

		val response = client(activity).shouldInterceptRequest(webView(activity), request("https://cdn.example.org/lib.js"))
		// A request to another host gets an empty response, and its URL is opened in another
		// activity instead.
		assertNull(response!!.data)
		assertEquals("https://cdn.example.org/lib.js", shadowOf(activity).nextStartedActivity.dataString)
	}

	@Test
	fun backAndUpGoBackInTheWebView() {
		val activity = started()
		val shadow = shadowOf(webView(activity))
		listOf("/", "/a", "/b").forEach { shadow.pushEntryToHistory(deltaRoot + it) }
		// Back and up each go back one step, hence two calls.
		@Suppress("DEPRECATION") activity.onBackPressed()
		activity.onSupportNavigateUp()
		assertEquals(2, shadow.goBackInvocations)
	}

	@Test
	fun getCookieReadsTheSessionCookie() {
		// launch alone starts no check and waits for nothing.
		val activity = launch(null)
		// With no cookies at all an empty string is expected, but null when cookies exist and none
		// has the name.
		assertEquals("", activity.getCookie(deltaRoot, "DeltaSession"))
		CookieManager.getInstance().setCookie(deltaRoot, "theme=dark")
		assertNull(activity.getCookie(deltaRoot, "DeltaSession"))
		CookieManager.getInstance().setCookie(deltaRoot, "DeltaSession=abc")
		assertEquals("abc", activity.getCookie(deltaRoot, "DeltaSession"))
	}

	@Test
	fun laterOfflineDialogReloadsOrOpensTheStatusPage() {
		val activity = started()
		// With the server stopped, each finished page makes a failing check and its own offline
		// dialog.
		site!!.stop()
		client(activity).onPageFinished(webView(activity), "$deltaRoot/")
		client(activity).onPageFinished(webView(activity), "$deltaRoot/")
		runUntil { ShadowDialog.getShownDialogs().size == 2 }
		val (first, second) = ShadowDialog.getShownDialogs().map { it as AlertDialog }
		// Retry in a later offline dialog reloads the page instead of running the first check
		// again.
		click(first, DialogInterface.BUTTON_POSITIVE)
		assertEquals(1, shadowOf(webView(activity)).reloadInvocations)
		click(second, DialogInterface.BUTTON_NEUTRAL)
		// Status opens the status page in another activity.
		assertEquals("https://status.service.example/", shadowOf(activity).nextStartedActivity.dataString)
	}
}
