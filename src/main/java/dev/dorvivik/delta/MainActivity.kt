/*
 * Hosts the site in a WebView and keeps the native chrome in step with it. Startup registers a
 * notification channel, posts the messaging token with the session cookie, then runs initialCheck.
 * Only a successful version handoff calls initialise, which installs the WebView client, wires the
 * bottom navigation bar and loads the first page. After that, every finished page triggers
 * routineCheck, whose response updates login-dependent menu items, the account title and the
 * avatar. The changedNavItem flag is shared by the page callbacks and the tab listener so that
 * selecting a tab and loading its page don't trigger each other endlessly.
 */
package dev.dorvivik.delta

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.material.color.DynamicColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.elevation.SurfaceColors
import com.google.firebase.messaging.FirebaseMessaging
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import dev.dorvivik.delta.databinding.ActivityMainBinding

import java.net.URL
import java.net.URLEncoder

import kotlin.system.exitProcess

import org.json.JSONObject

// Multiplies the value by the system display density
val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

class MainActivity : AppCompatActivity() {
	// Last JSON from the version handoff; null until the first successful check, which is why the
	// About dialog can show "-" for the server version.
	private var deltaInformation: JSONObject? = null
	private lateinit var binding: ActivityMainBinding
	// Set just before code itself changes the page or the selected tab, so the callback that
	// reacts to that change skips echoing it back; onPageStarted clears it again.
	private var changedNavItem = false
	// Set in onCreateOptionsMenu and read by index: 0 gets the name and avatar, 1 follows
	// canGoForward, 2 is disabled while a page loads, 3 follows loggedIn. The callbacks therefore
	// depend on the menu having been created first and on its item order.
	private lateinit var appMenu: Menu
	private lateinit var navigationMenu: Menu
	// Login state seen by the previous routineCheck; it lets one more refresh run after a logout
	// so the title and avatar get reset.
	private var lastRequestLoggedIn = false
	// Picasso holds its targets weakly: the avatar's target is kept here until it is replaced.
	private var avatarTarget: Target? = null

	@SuppressLint("PrivateResource")
	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		menuInflater.inflate(R.menu.action_bar, menu)
		if (menu != null) {
			appMenu = menu
		}
		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Returning true marks the tap handled. The up arrow enabled in onCreate falls into else
		// and returns false, which lets AppCompat route it to onSupportNavigateUp.
		return when (item.itemId) {
			R.id.user -> {
				// User item was tapped.
				binding.webView.loadUrl(getString(R.string.delta_root) + "/profile")
				true
			}

			R.id.btn_forward -> {
				// Forward (>) item was tapped.
				if (binding.webView.canGoForward()) {
					binding.webView.goForward()
				}
				true
			}

			R.id.btn_reload -> {
				// Reload item was tapped.
				binding.webView.reload()
				true
			}

			R.id.btn_user_logout -> {
				// Log out item was tapped.
				binding.webView.loadUrl(getString(R.string.delta_root) + "/logout")
				true
			}

			// The eight format arguments must stay in this order to match about_message: app
			// version with code and build type, server version, OS release, kernel version,
			// device/model, security patch, board, bootloader.
			R.id.btn_about -> {
				// The "About" item was tapped.
				MaterialAlertDialogBuilder(binding.root.context)
					.setTitle(getString(R.string.about_title, getString(R.string.app_launch_name)))
					.setMessage(
						getString(
							R.string.about_message,
							"${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}, ${BuildConfig.BUILD_TYPE})",
							deltaInformation?.get("version") ?: "-",
							Build.VERSION.RELEASE + " " + Build.VERSION.CODENAME + " (" + Build.VERSION.SDK_INT + ")",
							System.getProperty("os.version"),
							Build.DEVICE + "/" + Build.MODEL,
							Build.VERSION.SECURITY_PATCH,
							Build.BOARD,
							Build.BOOTLOADER
						)
					)
					.setPositiveButton(getString(R.string.about_close)) { _, _ ->

					}
					.show()
				true
			}

			else -> {
				false
			}
		}
	}

	/**
	 * Returns "" when the site has no cookies at all, and null when cookies exist but none
	 * contains cookieName. Matching is by substring, and the last matching pair wins.
	 */
	fun getCookie(siteName: String?, cookieName: String?): String? {
		var cookieValue: String? = null
		val cookies = CookieManager.getInstance().getCookie(siteName)
		if (cookies != null) {
			// Example: "a=1; DeltaSession=xyz" splits into "a=1" and " DeltaSession=xyz". The
			// second contains the name, and splitting it on "=" gives "xyz"; the leading space
			// does not matter because only the part after "=" is kept.
			val pairs = cookies.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
			for (pair in pairs) {
				// cookieName must be non-null whenever the site has cookies, or the !! throws.
				if (pair.contains(cookieName!!)) {
					val parts = pair.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
					cookieValue = parts[1]
				}
			}
		} else {
			cookieValue = ""
		}
		return cookieValue
	}

	@Suppress("DEPRECATION")
	@RequiresApi(Build.VERSION_CODES.TIRAMISU)
	@SuppressLint("SetJavaScriptEnabled")
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		DynamicColors.applyToActivitiesIfAvailable(this.application)

		// Register channels.
		val name: String = getString(R.string.channel_name)
		val descriptionText: String = getString(R.string.channel_description)
		val importance = NotificationManager.IMPORTANCE_DEFAULT
		// Prepare a channel based on the declared parameters.
		val channel = NotificationChannel("default", name, importance).apply {
			description = descriptionText
		}
		// Register the channel with the system.
		val notificationManager: NotificationManager =
			getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		notificationManager.createNotificationChannel(channel)

		// POST_NOTIFICATIONS is a runtime permission only from API 33, hence the version gate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			ActivityCompat.requestPermissions(
				this,
				arrayOf(Manifest.permission.POST_NOTIFICATIONS),
				1
			)
		}

		// The token arrives asynchronously. On success it is posted to the fcm handoff endpoint
		// together with the session cookie; a failure is only logged.
		FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
			if (!task.isSuccessful) {
				Log.w("Firebase", "Fetching FCM registration token failed", task.exception)
				return@addOnCompleteListener
			}

			val token = task.result

			val url: String = getString(R.string.delta_root) + "/handoff/fcm/"
			// Example: cookie "abc" and token "t1" give "abc||||t1" as the single session field.
			val cookie: String = getCookie(getString(R.string.delta_root), "DeltaSession") + "||||" + token

			// initial is true, so a failed post offers a retry that reruns initialCheck rather
			// than resending the token. The trailing lambda binds to negativeCallback, the last
			// parameter, so it runs from the dialog's status button; success uses the empty
			// default.
			HTTPRequest.request(
				url,
				cookie,
				binding.root.context,
				this.resources,
				this,
				true,
				binding
			) {
				val intent = Intent(Intent.ACTION_VIEW)
				intent.data = Uri.parse("https://status.service.example/")
				startActivity(intent)
			}
		}

		// Bars start in the SURFACE_2 tone used for normal pages; onPageFinished switches them to
		// SURFACE_0 on login pages.
		window.statusBarColor = SurfaceColors.SURFACE_2.getColor(this)
		window.navigationBarColor = SurfaceColors.SURFACE_2.getColor(this)

		this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

		// Must come before initialCheck, which reads binding at once.
		binding = ActivityMainBinding.inflate(layoutInflater)
		setContentView(binding.root)

		navigationMenu = binding.navigationBar.menu

		initialCheck()
	}

	// Runs the version handoff with the current session cookie. Success stores the response, sets
	// menu item 3 from loggedIn and calls initialise, so the WebView gets its client and first
	// page only after the server has answered. On failure, the dialog's retry calls this method
	// again.
	fun initialCheck() {
		val url: String = getString(R.string.delta_root) + "/handoff/version/"
		val cookie: String? = getCookie(getString(R.string.delta_root), "DeltaSession")

		HTTPRequest.request(
			url,
			cookie,
			binding.root.context,
			this.resources,
			this,
			true,
			binding,
			{ result ->
				deltaInformation = result
				// The response must hold a boolean loggedIn: a missing key makes JSONObject.get
				// throw, and any other type fails the cast.
				appMenu.getItem(3).isEnabled = deltaInformation!!["loggedIn"] as Boolean

				initialise()
			},
			{
				val intent = Intent(Intent.ACTION_VIEW)
				intent.data = Uri.parse("https://status.service.example/")
				startActivity(intent)
			})
	}

	// Same request as initialCheck, but with initial set to false, so a failed check offers a
	// WebView reload instead of a restart.
	fun routineCheck() {
		val url: String = getString(R.string.delta_root) + "/handoff/version/"
		val cookie: String? = getCookie(getString(R.string.delta_root), "DeltaSession")

		HTTPRequest.request(
			url,
			cookie,
			binding.root.context,
			this.resources,
			this,
			false,
			binding,
			{ result ->
				deltaInformation = result
				appMenu.getItem(3).isEnabled = deltaInformation!!["loggedIn"] as Boolean
				// Example: previous check true, this one false, so the block runs once more,
				// stores false and restores the default title. On the next check both are false
				// and the block is skipped, leaving the avatar untouched.
				if (deltaInformation!!["loggedIn"] as Boolean || lastRequestLoggedIn) {
					refreshAvatar(deltaInformation!!)
					lastRequestLoggedIn = deltaInformation!!["loggedIn"] as Boolean
					if (lastRequestLoggedIn) {
						appMenu.getItem(0).title = deltaInformation!!["name"] as CharSequence?
					} else {
						appMenu.getItem(0).title = getString(R.string.navigation_profile)
					}
				}
			},
			{
				val intent = Intent(Intent.ACTION_VIEW)
				intent.data = Uri.parse("https://status.service.example/")
				startActivity(intent)
			})
	}

	// Loads the avatar for the session in the response into menu item 0's icon. The response must
	// contain a session key, since JSONObject.get throws otherwise.
	fun refreshAvatar(deltaInformation: JSONObject) {
		val target: Target = object : Target {
			override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
				if (bitmap != null) {
					try {
						// Any IllegalArgumentException from building or setting the icon is
						// logged, and the previous icon stays.
						appMenu.getItem(0).icon = BitmapDrawable(resources, bitmap)
					} catch (err: IllegalArgumentException) {
						Log.e("Picasso", err.toString())
					}
				}
			}

			override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
				Log.e("Picasso", e.toString())
			}

			override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
		}

		avatarTarget = target
		Picasso.get().load("${getString(R.string.delta_root)}/handoff/avatar/?token=${deltaInformation["session"]}").into(target)
	}

	fun initialise() {
		// This client is installed only after the first successful version check; from then on,
		// each finished page drives routineCheck.
		binding.webView.webViewClient = object : WebViewClient() {
			override fun onPageFinished(view: WebView?, url: String?) {
				appMenu.getItem(2).isEnabled = true
				binding.progressBar.visibility = View.INVISIBLE
				binding.webView.visibility = View.VISIBLE
				var currentTitle: String? = binding.webView.title
				// Keeps only the text before the first "·". Example: "(3) Inbox · Site" becomes
				// "(3) Inbox", and "Home · Site" becomes "Home".
				currentTitle = currentTitle?.split("·")?.get(0)?.trim() ?: ""
				// A leading count in brackets is stripped and shown as a badge. "(3) Inbox" yields
				// title "Inbox" with the badge on; "Home" fails the test and hides the badge.
				if (currentTitle.startsWith("(") && currentTitle.split(") ").size > 1) {
					title = currentTitle.split(")")[1].trim()
					binding.navigationBar.getOrCreateBadge(R.id.navigation_profile).isVisible =
						true
				} else {
					title = currentTitle
					binding.navigationBar.getOrCreateBadge(R.id.navigation_profile).isVisible = false
				}
				// URL(url) needs an absolute URL; only its path decides the layout.
				val currentPath: String = URL(url).path
				val lp: ViewGroup.MarginLayoutParams
				// Login pages get a full-screen look: no navigation or action bar, SURFACE_0
				// colours and an 80dp bottom margin, e.g. 220px at density 2.75, truncated by
				// toInt.
				if (currentPath.startsWith("/login")) {
					binding.navigationBar.visibility = View.GONE
					lp = binding.webView.layoutParams as ViewGroup.MarginLayoutParams
					lp.setMargins(0, 0, 0, 80.dp)
					supportActionBar?.hide()
					window.statusBarColor = SurfaceColors.SURFACE_0.getColor(binding.root.context)
					window.navigationBarColor = SurfaceColors.SURFACE_0.getColor(binding.root.context)
				} else {
					lp = binding.webView.layoutParams as ViewGroup.MarginLayoutParams
					lp.setMargins(0, 0, 0, 0)
					binding.navigationBar.visibility = View.VISIBLE
					supportActionBar?.show()
					window.statusBarColor = SurfaceColors.SURFACE_2.getColor(binding.root.context)
					window.navigationBarColor =
						SurfaceColors.SURFACE_2.getColor(binding.root.context)
				}
				// Every finished page polls the server again, so menu state follows a login or
				// logout done inside the web page.
				routineCheck()
				appMenu.getItem(1).isEnabled = binding.webView.canGoForward()
			}

			override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
				// Reload stays disabled while a page loads and is re-enabled in onPageFinished.
				appMenu.getItem(2).isEnabled = false
				binding.progressBar.visibility = View.VISIBLE
				// When the load came from a tab tap, the flag is already true and the tab is left
				// alone. Otherwise the flag is raised before selectedItemId changes, so the tab
				// listener only swaps icons instead of loading the tab's page over this one.
				if (!changedNavItem) {
					val path: String = URL(url).path
					// Example: "/articles/12" and "/articles" match, but "/articlesx" matches no
					// branch and falls through to the dashboard.
					if (path.startsWith("/articles/") || path == "/articles") {
						changedNavItem = true
						binding.navigationBar.selectedItemId = R.id.navigation_content
					} else if (path.startsWith("/edit/") || path == "/edit") {
						changedNavItem = true
						binding.navigationBar.selectedItemId = R.id.navigation_content
					} else if (path.startsWith("/request/") || path == "/request") {
						changedNavItem = true
						binding.navigationBar.selectedItemId = R.id.navigation_content
					} else if (path.startsWith("/people/") || path == "/people") {
						changedNavItem = true
						binding.navigationBar.selectedItemId = R.id.navigation_content
					} else if (path.startsWith("/gallery/") || path == "/gallery") {
						changedNavItem = true
						binding.navigationBar.selectedItemId = R.id.navigation_content
					} else if (path.startsWith("/search/") || path == "/search") {
						changedNavItem = true
						binding.navigationBar.selectedItemId = R.id.navigation_search
					} else if (path.startsWith("/admin/") || path == "/admin") {
						changedNavItem = true
						binding.navigationBar.selectedItemId = R.id.navigation_profile
					} else if (path.startsWith("/profile/") || path == "/profile") {
						changedNavItem = true
						binding.navigationBar.selectedItemId = R.id.navigation_profile
					} else if (path.startsWith("/requests/") || path == "/requests") {
						changedNavItem = true
						binding.navigationBar.selectedItemId = R.id.navigation_profile
					} else if (path.startsWith("/plus/") || path == "/plus") {
						changedNavItem = true
						binding.navigationBar.selectedItemId = R.id.navigation_profile
					} else if (path.startsWith("/alerts/") || path == "/alerts") {
						changedNavItem = true
						binding.navigationBar.selectedItemId = R.id.navigation_profile
					} else if (path.startsWith("/support/") || path == "/support") {
						changedNavItem = true
						binding.navigationBar.selectedItemId = R.id.navigation_profile
					} else if (path.startsWith("/mobile_profile/") || path == "/mobile_profile") {
						changedNavItem = true
						binding.navigationBar.selectedItemId = R.id.navigation_profile
					} else {
						// Any path not listed above, including "/", selects the dashboard.
						changedNavItem = true
						binding.navigationBar.selectedItemId = R.id.navigation_dashboard
					}
				}
				appMenu.getItem(1).isEnabled = binding.webView.canGoForward()
				// Cleared unconditionally so the next user tap on the bar loads its page again.
				changedNavItem = false
			}

			// Runs for every resource the page requests, on a thread other than the UI thread.
			// Requests to a host other than the one in delta_root are handed to an external viewer
			// and answered with a response that carries no data.
			override fun shouldInterceptRequest(
				view: WebView,
				request: WebResourceRequest
			): WebResourceResponse? {
				if (null != request.url.host) {
					Log.i("MainActivity", "\"" + request.url.host + "\"")
				}
				if (request.url.host != getString(R.string.delta_root).split("/")[2]) {
					val intent = Intent(Intent.ACTION_VIEW)
					intent.data = request.url
					startActivity(intent)
					return WebResourceResponse("text/javascript", "UTF-8", null)
				}
				// null lets the WebView fetch same-host resources itself.
				return null
			}
		}
		// Each tab updates the icons, then loads its page only when the user made the selection. A
		// selection made by onPageStarted finds changedNavItem already true and only changes the
		// icons.
		binding.navigationBar.setOnItemSelectedListener { item: MenuItem ->
			when (item.itemId) {
				R.id.navigation_dashboard -> {
					setNavigationBarSelected(item.itemId)
					if (!changedNavItem) {
						changedNavItem = true
						binding.webView.loadUrl(getString(R.string.delta_root) + "/")
					}
					return@setOnItemSelectedListener true
				}

				R.id.navigation_search -> {
					setNavigationBarSelected(item.itemId)
					if (!changedNavItem) {
						changedNavItem = true
						binding.webView.loadUrl(getString(R.string.delta_root) + "/search")
					}
					return@setOnItemSelectedListener true
				}

				R.id.navigation_content -> {
					setNavigationBarSelected(item.itemId)
					if (!changedNavItem) {
						changedNavItem = true
						binding.webView.loadUrl(getString(R.string.delta_root) + "/content")
					}
					return@setOnItemSelectedListener true
				}

				R.id.navigation_profile -> {
					setNavigationBarSelected(item.itemId)
					if (!changedNavItem) {
						changedNavItem = true
						binding.webView.loadUrl(getString(R.string.delta_root) + "/profile")
					}
					return@setOnItemSelectedListener true
				}

				else -> return@setOnItemSelectedListener false
			}
		}
		// Clearing the tint lets the profile icon, later replaced by the avatar, show its own
		// colours.
		binding.navigationBar.menu.findItem(R.id.navigation_profile).iconTintList = null
		binding.webView.settings.javaScriptEnabled = true
		// Loads the first page, so it stays last: the client and listener above are in place
		// before anything loads.
		handoffApi31()
	}

	// Resets all four tabs to outline icons, then fills in the chosen one; any other id leaves all
	// four outlined.
	fun setNavigationBarSelected(itemId: Int) {
		binding.navigationBar.menu.findItem(R.id.navigation_dashboard)
			.setIcon(R.drawable.outline_home_24)
		binding.navigationBar.menu.findItem(R.id.navigation_content)
			.setIcon(R.drawable.outline_text_snippet_24)
		binding.navigationBar.menu.findItem(R.id.navigation_search)
			.setIcon(R.drawable.outline_search_24)
		binding.navigationBar.menu.findItem(R.id.navigation_profile)
			.setIcon(R.drawable.outline_person_24)
		if (itemId == R.id.navigation_dashboard) {
			binding.navigationBar.menu.findItem(R.id.navigation_dashboard)
				.setIcon(R.drawable.baseline_home_24)
		} else if (itemId == R.id.navigation_content) {
			binding.navigationBar.menu.findItem(R.id.navigation_content)
				.setIcon(R.drawable.baseline_text_snippet_24)
		} else if (itemId == R.id.navigation_search) {
			binding.navigationBar.menu.findItem(R.id.navigation_search)
				.setIcon(R.drawable.baseline_search_24)
		} else if (itemId == R.id.navigation_profile) {
			binding.navigationBar.menu.findItem(R.id.navigation_profile)
				.setIcon(R.drawable.baseline_person_24)
		}
	}

	// Builds the first page URL from ten colours, six surface tones then four sample widget
	// colours, plus the path the app was opened with. The colours are packed ARGB ints, so opaque
	// ones print as negative numbers: 0xFF000000 becomes -16777216.
	@RequiresApi(Build.VERSION_CODES.S)
	fun handoffApi31() {
		val colors: MutableList<Int> = arrayListOf(
			SurfaceColors.SURFACE_0.getColor(this),
			SurfaceColors.SURFACE_1.getColor(this),
			SurfaceColors.SURFACE_2.getColor(this),
			SurfaceColors.SURFACE_3.getColor(this),
			SurfaceColors.SURFACE_4.getColor(this),
			SurfaceColors.SURFACE_5.getColor(this),
			binding.textView.currentTextColor,
			binding.textView.currentHintTextColor,
			binding.button.currentTextColor,
			binding.button.highlightColor
		)

		// Only a VIEW intent with data passes a return path, and only the URI's path, URL-encoded:
		// "/articles/5" becomes "%2Farticles%2F5". Every other launch returns to "/".
		val action: String? = intent.action
		val path: Uri? = intent.data
		if (Intent.ACTION_VIEW == action) {
			if (path != null) {
				binding.webView.loadUrl(getString(R.string.delta_root) + "/handoff/?version=2&colors=" + colors.joinToString(
					","
				) + "&return=" + URLEncoder.encode(path.path, "utf-8"))
			} else {
				binding.webView.loadUrl(getString(R.string.delta_root) + "/handoff/?version=2&colors=" + colors.joinToString(
					","
				) + "&return=/")
			}
		} else {
			binding.webView.loadUrl(getString(R.string.delta_root) + "/handoff/?version=2&colors=" + colors.joinToString(
				","
			) + "&return=/")
		}
	}

	@Deprecated("Deprecated in Java")
	override fun onBackPressed() {
		// Back walks the WebView history. With none left, the task goes to the background and the
		// process exits with status 0 rather than finishing the activity.
		if (binding.webView.canGoBack()) {
			binding.webView.goBack()
		} else {
			moveTaskToBack(true)
			exitProcess(0)
		}
	}

	// The action bar's up arrow behaves exactly like back and always reports the event handled.
	override fun onSupportNavigateUp(): Boolean {
		if (binding.webView.canGoBack()) {
			binding.webView.goBack()
		} else {
			moveTaskToBack(true)
			exitProcess(0)
		}
		return true
	}
}
