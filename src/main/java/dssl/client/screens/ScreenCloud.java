/*
 * Runs the cloud sign-in screen. It shows a login form with username and password, plus an
 * optional Google Sign-In button, and when web-page mode is on it also shows an embedded web page
 * that is primed with session data. The shared Cloud singleton holds the connection and credential
 * state, and the event-bus handlers cloudSessionRenewing, cloudSessionNotAvailable,
 * cloudSessionAvailableComplete and cloudSessionAvailable update the form, the status text and the
 * ViewSwitcher as that state changes. Two flags, cloudPageJavascriptStarting and
 * cloudPageAreLoadedFinish, track the web page's bootstrap from the generated loader page through
 * its first real page load. onCreateView must fetch the Cloud instance before the web callbacks
 * run, and onStart looks up the remaining views before it subscribes to cloud events.
 */
package dssl.client.screens;

import android.app.Activity;
import android.content.Context;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.tasks.Task;
import com.google.android.material.button.MaterialButton;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.dialogs.DebugConnectionLog;
import dssl.client.eventbus.Subscribe;
import dssl.client.eventbus.UiThread;
import dssl.client.events.SessionAvailableEvent;
import dssl.client.events.SubscriptionWindow;
import dssl.client.restful.Cloud;
import dssl.client.restful.Server;
import dssl.client.util.GlideApp;
import dssl.client.util.ResourceUtils;
import dssl.client.util.UtilsK;
import dssl.client.widgets.AdvancedWebView;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Suppresses deprecation warnings for the older fragment callbacks and WebSettings calls used
 * below. The screen implements the web-view listener and handles clicks on the Google Sign-In
 * button.
 */
@SuppressWarnings("deprecation")
public class
        ScreenCloud extends Screen
        implements AdvancedWebView.Listener, View.OnClickListener
{
	/**
	 * One shared match-parent params object, used both when the retained WebView is put into the
	 * page layout in onStart and when CustomWebChromeClient adds its fullscreen container.
	 */
	final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	private Cloud cloud;
	private ViewSwitcher contentSwitcher;
	private ScrollView cloudLoginContentLayout;
	private FrameLayout cloudPageContentLayout;
	private EditText usernameField;
	private EditText passwordField;
	private TextView cloudConnectionState;
	private MaterialButton cloudSignButton;
	private ProgressBar cloudPageLoadingIndicator;
	private AdvancedWebView cloudWebPageView;
	/**
	 * Set true only by setJavascriptCloudLoader. It is cleared by the first onPageFinished on a
	 * real URL, by page errors, by logout and by session loss.
	 */
	private boolean cloudPageJavascriptStarting; // start redirecting to cloud-page url either javascript hook already showed - used on onPageFinished event
	/**
	 * Set true only in onPageFinished, once per bootstrap. While it is true, onStart shows the web
	 * page directly and cloudSessionAvailable does not reload the loader page.
	 */
	private boolean cloudPageAreLoadedFinish; // is finished cloud-page loading and javascript hook etc - used on UI State switcher, swipe back finalize

	/**
	 * Holds either CloudLoginPage or CloudWebPage. It records which page is intended even while
	 * there is no view, so onStart and onPageFinished can apply the switch later.
	 */
	private int currentPage = 0;
	private static final int CloudLoginPage = 0;
	private static final int CloudWebPage = 1;
	private SignInButton googleSignInButton;
	/**
	 * Request code that onActivityResult matches to route the sign-in result to the cloud.
	 */
	private static final int RESULT_CODE_GOOGLE_SIGN_IN = 100;
	/**
	 * Makes subscribeToCloudEvents and unsubscribeFromCloudEvents idempotent, so repeated onStart
	 * or onStop calls register or unregister this screen at most once.
	 */
	private boolean subscribedToCloudAvailabilityChanges = false;
	/**
	 * Set by cloudLogin and consumed once in cloudSessionAvailable, so only a sign-in the user
	 * started leads to navigating back on phones.
	 */
	private boolean userStartSignin = false;

	/**
	 * When true, every web-page path is skipped and only the login form is used. The web-page
	 * branches run only if this is false when they execute.
	 */
	public boolean disableWebPage = true;

	private ConstraintLayout constraintLayout;
	/**
	 * Runs only on user toggles, because updateSignButtonState detaches this listener while it
	 * sets the checked state. It pushes the field contents to the cloud first. Checked then starts
	 * a login through switchCloudState(false), and unchecked logs out.
	 */
	private final MaterialButton.OnCheckedChangeListener onCheckedChangeListener = (button, isChecked) -> {
		updateSignButtonTitle();
		updateCloudCredentials();
		switchCloudState(!isChecked);
	};

	/**
	 * The WebView is built here, once per fragment instance, so the same instance can be moved
	 * into each newly inflated layout. If MainActivity.context is null it is not built, and later
	 * code checks cloudWebPageView for null.
	 */
	public ScreenCloud()
	{
		screenSection = 2;
		setSectionId(R.layout.screen_cloud);

		// OR-ing with true leaves the flag true after construction whatever its initializer was.
		disableWebPage = true | disableWebPage;

		prepareCloudBrowser();
	}

	/*
	* *****************************
	* *****AdvancedWebView.Listener*
	* *****************************
	* */

	@Override
	public void onPageStarted(String url, Bitmap favicon)
	{
		// Only the login screen's status text reacts to page starts, so nothing is done without a
		// view or while the web layout is shown.
		if (getView() == null || (contentSwitcher != null && contentSwitcher.getCurrentView() == cloudPageContentLayout))
			return;

		if (url == null || url.length() == 0 ||
				url.compareTo("about:blank") == 0 ||
				url.compareTo("https://m." + cloud.getPrimaryRegion()) == 0 ||
				url.compareTo("https://m." + cloud.getPrimaryRegion() + "/") == 0)
			return;

		// The loading indicator and text are shown only while the bootstrap redirect is in
		// progress.
		if (!disableWebPage && cloudPageJavascriptStarting)
		{
			cloudPageLoadingIndicator.setVisibility(View.VISIBLE);
			cloudConnectionState.setText(MainActivity.context.getString(R.string.cloud_loading_webpage));
		}
	}

	@Override
	public void onPageFinished(String url)
	{
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "onPageFinished: " + url);

		// The blank and bare-root URLs never advance the bootstrap flags. They end the method
		// here, after the check below.
		if (url == null || url.length() == 0 ||
				url.compareTo("about:blank") == 0 ||
				url.compareTo("https://m." + cloud.getPrimaryRegion()) == 0 ||
				url.compareTo("https://m." + cloud.getPrimaryRegion() + "/") == 0)
		{
			// Landing on the bare region root after the page had fully loaded, with no bootstrap
			// running, is handled as the website being unavailable. The cloud is disabled, the
			// login layout is shown, and the cloud is enabled again, in that order.
			if (cloud.enable && !disableWebPage && cloudPageAreLoadedFinish && !cloudPageJavascriptStarting
					&& url != null && (url.compareTo("https://m." + cloud.getPrimaryRegion()) == 0 ||
					url.compareTo("https://m." + cloud.getPrimaryRegion() + "/") == 0))
			{
				// lets logout when cloud website unavailable
				cloud.disable();
				switchToCloudLogin();
				cloud.enable();
			}
			return;
		}

		// With the cloud disabled, a finished page leaves both flags untouched.
		if (!cloud.enable)
			return;

		// at first call our java startup after page is loaded, then we want update main page
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "cloudPageJavascriptStarting = false");
		// The first real page after the loader clears this flag, so onPageStarted stops showing
		// the loading indicator for later navigations.
		cloudPageJavascriptStarting = false;

		// WebPage loaded is executed javascript
		if (!cloudPageAreLoadedFinish)
		{
			// Runs once per bootstrap. Later navigations skip this block until an error, a logout
			// or a session loss resets the flag.
			cloudPageAreLoadedFinish = true;
			Timber.d(getClass().getSimpleName() + " " + hashCode(), "cloudPageAreLoadedFinish = true");

			// When the screen has no view or is not active, the switch is attempted at once, and
			// only if the web page was already the intended page. switchToCloudWebPage skips the
			// ViewSwitcher itself when there is no view.
			if (getView() == null || !isActiveScreen())
			{
				// automatic switch UI to WebPage
				if (!disableWebPage && currentPage == CloudWebPage)
				{
					Timber.d(getClass().getSimpleName() + " " + hashCode(), "WebPageFinished and run switchToCloudWebPage");
					switchToCloudWebPage();
				}
				return;
			}

			cloudPageLoadingIndicator.setVisibility(View.GONE);

			// In login-only mode a finished page never takes over. If the web layout is somehow
			// visible, the screen returns to the login layout.
			if (disableWebPage)
			{
				if (contentSwitcher == null || contentSwitcher.getCurrentView() != cloudPageContentLayout)
					return;

				switchToCloudLogin();
				return;
			}

			// clean url field - to hiding about:blank message
			cloudConnectionState.setText("");

			// automatic switch UI to WebPage
			getView().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// Runs 200 ms after the finish event, on the view's thread.
					// switchToCloudWebPage checks the web-page mode and the online state again at
					// that moment.
					Timber.d(getClass().getSimpleName() + " " + hashCode(), "WebPageFinished and postpone run switchToCloudWebPage");
					switchToCloudWebPage();
				}
			}, 200);
		}
	}

	@Override
	public void onPageError(int errorCode, String description, String failingUrl)
	{
		// In web mode the error goes into the cloud's info log with inline bold and italic tags
		// around the code and the description.
		if (!disableWebPage)
			cloud.appendInfoMessageToLog("onPageError: <b>" + errorCode + "</b>[" + failingUrl + "]\n<i>" + description + "</i>");

		// if javascript injection is faulted - set to default state
		cloudPageJavascriptStarting = false;
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "Err " + errorCode + "[" + failingUrl + "]\n" + description);
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "cloudPageJavascriptStarting = false");
		// Clearing this flag lets the next session-available event run setJavascriptCloudLoader
		// again, because cloudSessionAvailable requires it to be false.
		cloudPageAreLoadedFinish = false;
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "cloudPageAreLoadedFinish = false");

		Timber.d(getClass().getSimpleName() + " " + hashCode(), "WebPageErrorLoading: " + failingUrl + " (" + errorCode + ")\n" + description);

		// The error text is shown only while the login layout is visible.
		if (getView() == null || contentSwitcher.getCurrentView() == cloudPageContentLayout)
			return;

		cloudConnectionState.setText("error loading page");
		cloudPageLoadingIndicator.setVisibility(View.GONE);
	}

	/**
	 * Download requests and external page requests from the web view are ignored.
	 */
	@Override
	public void onDownloadRequested(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
	{
	}

	@Override
	public void onExternalPageRequest(String url)
	{
	}

	/*
	* *************************
	* *****View.OnClickListener
	* *************************
	* */

	@Override
	public void onClick(View v)
	{
		// Only the Google button registers this listener, in onCreateView. Disabling it stops a
		// second sign-in intent, and updateSignButtonState sets its enabled state again from the
		// cloud's availability.
		switch (v.getId())
		{
			case R.id.google_sign_in_button:
				v.setEnabled(false);
				googleSignIn();
				break;
		}
	}

	/**
	 * Marks the cloud as CONNECTING and not silent before the sign-in activity opens. The result
	 * comes back through onActivityResult.
	 */
	private void googleSignIn()
	{
		cloudConnectionState.setText(getString(R.string.google_auth_request));
		cloudPageLoadingIndicator.setVisibility(View.VISIBLE);

		cloud.setAvailabilty(Server.AvailabilityState.CONNECTING);

		cloud.setSilentLogin(false);

		GoogleSignInClient client = cloud.getGoogleSignInClient();
		startActivityForResult(client.getSignInIntent(), RESULT_CODE_GOOGLE_SIGN_IN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case RESULT_CODE_GOOGLE_SIGN_IN:
				// Handle the result of Google Sign-In
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
				// This screen only forwards the sign-in task; the Cloud handles the account
				// result.
				cloud.handleGoogleSignIn(task);
				break;
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// Rebuilds the activity's options menu so it follows this screen's setHasOptionsMenu
		// choice.
		getActivity().invalidateOptionsMenu();
	}

	private void subscribeToCloudEvents()
	{
		if (subscribedToCloudAvailabilityChanges)
			return;
		subscribedToCloudAvailabilityChanges = true;

		// The current cloud state is applied to the UI before subscribing, so the screen is up to
		// date even if no event arrives.
		analyzeCloudSessionAvailableState();

		// subscribe to server events
		SubscriptionWindow.getCloudSubscription().subscribe(this);
	}

	/**
	 * Called from onStop only in login-only mode, so with the web page enabled the subscription
	 * lasts past onStop.
	 */
	private void unsubscribeFromCloudEvents()
	{
		if (!subscribedToCloudAvailabilityChanges)
			return;
		subscribedToCloudAvailabilityChanges = false;

		// unsubscribe from server events
		SubscriptionWindow.getCloudSubscription().unsubscribe(this);
	}

	@Override
	public String getScreenTitle()
	{
		return MainActivity.context.getString(R.string.title_section_cloud);
	}

	@Override
	public void onStart()
	{
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "onStart"+(disableWebPage?" disable page":" enable page"));

		super.onStart();

		// webpage is added into screen, but don't used now
		if (!disableWebPage)
		{
			// In web mode the retained WebView is attached to an empty page layout. It is first
			// removed from any earlier parent, because a view can belong to only one parent.
			// Failures are printed and ignored.
			final FrameLayout cloudWebPageLayout = getView().findViewById(R.id.cloud_webpage_layout);

			if (cloudWebPageLayout.getChildCount() == 0)
			{
				Timber.d(getClass().getSimpleName() + " " + hashCode(), "onStart add webview");
				if (cloudWebPageView != null)
				{
					try
					{
						if (cloudWebPageView.getParent() != null)
							((ViewGroup) cloudWebPageView.getParent()).removeView(cloudWebPageView);
						cloudWebPageLayout.addView(cloudWebPageView, COVER_SCREEN_PARAMS);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		contentSwitcher = getView().findViewById(R.id.cloud_content_switcher);
		// Animations start as null so the switches made during setup happen without animation. In
		// web mode they are installed only after that.
		contentSwitcher.setInAnimation(null);
		contentSwitcher.setOutAnimation(null);
		cloudLoginContentLayout = getView().findViewById(R.id.cloud_loginpage_layout);
		cloudPageContentLayout = getView().findViewById(R.id.cloud_webpage_layout);

		if (!disableWebPage)
		{
			boolean forceDisableConnection = cloud.isDisabledConnection() || cloud.isInactiveConnection();
			boolean forceCloudNotAvailable = cloud.isActiveConnectingNow() || !cloud.isOnline();

			// If the page is already bootstrapped and the cloud is online, the web page is shown.
			// If the connection is disabled, inactive, connecting or offline, the screen returns
			// to the login layout when the web page is showing or intended.
			if (cloudPageAreLoadedFinish && cloud.isOnline())
			{
				if (contentSwitcher.getCurrentView() == cloudLoginContentLayout)
					switchToCloudWebPage();

				currentPage = CloudWebPage;
				Timber.d(getClass().getSimpleName() + " " + hashCode(), "onStart pageLoaded CloudWebPage");
			}
			else if (forceDisableConnection || forceCloudNotAvailable)
			{
				Timber.d(getClass().getSimpleName() + " " + hashCode(), "onStart currentPage CloudLoginPage");
				if (currentPage == CloudWebPage || contentSwitcher.getCurrentView() == cloudPageContentLayout)
				{
					Timber.d(getClass().getSimpleName() + " " + hashCode(), "onStart switchToCloudLogin immediatly");
					switchToCloudLogin();
				}
			}

			// The sign button and fields are refreshed when a switch animation ends.
			Animation.AnimationListener animationListener = new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					updateSignButtonState();
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}
			};

			// prepare animations
			Animation inAnimation = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.right_to_left_in);
			Animation outAnimation = AnimationUtils.loadAnimation(getActivity().getBaseContext(), R.anim.right_to_left_out);

			inAnimation.setAnimationListener(animationListener);
			outAnimation.setAnimationListener(animationListener);

			contentSwitcher.setInAnimation(inAnimation);
			contentSwitcher.setOutAnimation(outAnimation);

			// register listener
			contentSwitcher.setLayoutAnimationListener(animationListener);
		}
		else
		{
			// In login-only mode showPrevious moves the switcher from the web layout at index 1
			// back to the login layout at index 0.
			if (contentSwitcher.getCurrentView() == cloudPageContentLayout)
				contentSwitcher.showPrevious();

			Timber.d(getClass().getSimpleName() + " " + hashCode(), "onStart settings CloudLoginPage");
		}

		cloudConnectionState = getView().findViewById(R.id.cloud_connection_state);
		cloudConnectionState.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The debug connection log opens only once the shared touch counter is above 4,
				// that is at 5 or more.
				if (MainActivity.touchSecretCounter > 4)
				{
					new DebugConnectionLog(MainActivity.context, cloud).show();
				}
			}
		});

		// The status text is chosen in this order: the sign-in hint when the cloud is disabled,
		// then the cloud's last error, then its readable availability.
		if (!cloud.enable)
			cloudConnectionState.setText(getString(R.string.hint_cloud_signin));
		else
			if (cloud.last_error != null)
				cloudConnectionState.setText(cloud.last_error);
			else
				cloudConnectionState.setText(cloud.convertAvailabilityToHumanReadable());

		cloudPageLoadingIndicator = getView().findViewById(R.id.cloud_wait_indicator);
		cloudPageLoadingIndicator.setVisibility(View.GONE);

		// play animation Aplha
		if (this.currentPage == CloudLoginPage || disableWebPage)
			startFadeInAnimation();

		cloudSignButton = getView().findViewById(R.id.cloud_sign_button);

		// cloudSignButton must be looked up before this call, or the toggle part is skipped.
		// fillLoginForm then fills the fields from the cloud's stored credentials.
		updateSignButtonState();
		fillLoginForm();
		/* ***************** */
		setHasOptionsMenu(false);

		// Subscribing comes last because the handlers and analyzeCloudSessionAvailableState use
		// the views looked up above.
		subscribeToCloudEvents();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Removing the client stops page start, finish and error callbacks from reaching this
		// screen through SSLTolerentWebViewClient.
		if (cloudWebPageView != null)
			cloudWebPageView.setWebViewClient(null);

		// Unsubscribes from cloud events only in login-only mode.
		if (disableWebPage)
			unsubscribeFromCloudEvents();
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "onAttach");
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "onDetach");
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "onSaveInstanceState");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "onCreate");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.cloud_host, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any menu item logs out, whichever item was picked.
		switchCloudState(true);

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "onActivityCreated");
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "onViewStateRestored");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "onConfigurationChanged");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "onCreateView " + (contentSwitcher == null ? "" : contentSwitcher.toString()));

		// The cloud is fetched before inflation. The web callbacks and onStart use it without a
		// null check, so they depend on this step.
		cloud = Cloud.getInstance();

		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		/* ***************** */
		usernameField = rootView.findViewById(R.id.cloud_editable_login);
		passwordField = rootView.findViewById(R.id.cloud_editable_password);
		// The password field's parent is kept so updateSignButtonState can rewrite its
		// constraints.
		constraintLayout = (ConstraintLayout) passwordField.getParent();
		// When Google Sign-In is unavailable the button stays hidden and the field stays null, and
		// later code skips it.
		if (cloud.isGoogleSignInAvailable())
		{
			googleSignInButton = rootView.findViewById(R.id.google_sign_in_button);
			googleSignInButton.setVisibility(View.VISIBLE);
			googleSignInButton.setOnClickListener(this);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		ImageView crop_holder = view.findViewById(R.id.crop_holder);
		if (crop_holder != null)
		{
			// Loading a null bitmap makes Glide show only the placeholder, which is the
			// orientation-specific sky image, center-cropped.
			int background_id = UtilsK.getSkyBackgroundImageId(getResources().getConfiguration().orientation);
			GlideApp.with(this).load((Bitmap)null).placeholder(background_id).centerCrop().into(crop_holder);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		Timber.d(getClass().getSimpleName() + " " + hashCode(), "onPause");

		if (MainActivity.current_screen != null)
			MainActivity.current_screen.updateScreenTitle();
	}

	@Override
	public void onResume()
	{
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "onResume");
		super.onResume();

		// Keeps the soft keyboard hidden on entry and resizes the window when it opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		if (disableWebPage)
			return;

		// The options menu is enabled only in web mode while the web page is the current page.
		if (currentPage == CloudLoginPage)
			return;

		/* ***************** */
		setHasOptionsMenu(true);
	}

	/**
	 * Public entry point that logs out just as the sign button's unchecked state does.
	 */
	public void logoutFromCloud()
	{
		switchCloudState(true);
	}

	/**
	 * Copies cloud.user and cloud.password into the fields and moves each cursor to the end. The
	 * focus listeners scroll the login ScrollView by half the focused field's bottom, so a bottom
	 * of 400 px scrolls to y = 200.
	 */
	private void fillLoginForm()
	{
		if (getView() == null)
			return;

		EditText usernameField = this.usernameField;
		usernameField.setText(cloud.user);
		usernameField.setSelection(usernameField.getText().length());
		usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					// app adjust layout, but user want focus always in screen center
					cloudLoginContentLayout.scrollTo(0, v.getBottom() / 2);
				}
			}
		});

		EditText passwordField = this.passwordField;
		passwordField.setText(cloud.password);
		passwordField.setSelection(passwordField.getText().length());
		passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The Done key hides the keyboard, pushes the credentials and starts a login.
				// Returning false lets the IME's default handling go on.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					hideSoftKeyboard();
					updateCloudCredentials();
					switchCloudState(false);
				}
				return false;
			}
		});
		passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					// app adjust layout, but user want focus always in screen center
					cloudLoginContentLayout.scrollTo(0, v.getBottom() / 2);
				}
			}
		});
	}

	private void updateSignButtonTitle()
	{
		// The title follows the checked state: checked means signed in or connecting, so the
		// button offers sign out.
		cloudSignButton.setText(cloudSignButton.isChecked() ? R.string.button_cloud_sign_out : R.string.button_cloud_sign_in);
	}

	/**
	 * Fields stay editable when the connection is disabled or inactive, or when it is neither
	 * connecting nor online. The toggle is checked while connecting or online, and its listener is
	 * detached while that is set so no login or logout starts.
	 */
	@UiThread
	private void updateSignButtonState()
	{
		if (getView() == null)
			return;

		EditText usernameField = this.usernameField;
		EditText passwordField = this.passwordField;

		boolean forceDisableConnection = cloud.isDisabledConnection() || cloud.isInactiveConnection();
		boolean forceCloudAvailable = cloud.isActiveConnectingNow() || cloud.isOnline();

		usernameField.setEnabled(forceDisableConnection || !forceCloudAvailable ? true: false);
		passwordField.setEnabled(forceDisableConnection || !forceCloudAvailable ? true: false);

		if (cloudSignButton != null)
		{
			cloudSignButton.removeOnCheckedChangeListener(onCheckedChangeListener);
			cloudSignButton.setChecked(forceCloudAvailable);
			updateSignButtonTitle();
			cloudSignButton.addOnCheckedChangeListener(onCheckedChangeListener);

			// GOOGLE
			if (cloud.getAuthenticationMethod() == Cloud.AuthenticationMethod.GOOGLE && forceCloudAvailable) {
				ConstraintSet set = new ConstraintSet();
				set.clone(constraintLayout);
				int endId = R.id.cloud_editable_login;
				int startId = R.id.cloud_editable_password;
				set.connect(endId,ConstraintSet.BOTTOM, startId, ConstraintSet.BOTTOM,0);
				set.applyTo(constraintLayout);

				cloudSignButton.removeOnCheckedChangeListener(onCheckedChangeListener);
				cloudSignButton.setChecked(true);
				updateSignButtonTitle();
				cloudSignButton.addOnCheckedChangeListener(onCheckedChangeListener);
				passwordField.setVisibility(View.INVISIBLE);
			} else {
				// For other cases the username field is placed above the password field again with
				// an 8 dp margin, and the password field is shown.
				ConstraintSet set = new ConstraintSet();
				set.clone(constraintLayout);

				int endId = R.id.cloud_editable_login;
				int startId = R.id.cloud_editable_password;
				int left_padding = (int) ResourceUtils.dp2px(getActivity().getResources(), 8);
				set.connect(endId,ConstraintSet.BOTTOM,startId,ConstraintSet.TOP,left_padding);
				set.applyTo(constraintLayout);
				passwordField.setVisibility(View.VISIBLE);
			}
			// *****************
		}
		if (googleSignInButton != null)
		{
			// The Google button is disabled and hidden while the cloud is connecting or online.
			googleSignInButton.setEnabled(!forceCloudAvailable);
			googleSignInButton.setVisibility(forceCloudAvailable ? View.INVISIBLE: View.VISIBLE);
		}

		if (getView() != null)
		{
			getView().requestLayout();
			getView().postInvalidate();
		}
	}

	/**
	 * Builds an alpha animation from 0.2 to full opacity over 800 ms that keeps its end state.
	 */
	private void startFadeInAnimation()
	{
		if (getView() == null)
			return;

		AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1.0f);
		alphaAnimation.setDuration(800);
		alphaAnimation.setFillAfter(true);
	}

	/**
	 * True logs out and false logs in. After either, the toggle and fields are refreshed and the
	 * login is saved.
	 */
	private void switchCloudState(boolean switchOff)
	{
		if (switchOff)
			cloudLogout();
		else
			cloudLogin();

		updateSignButtonState();
		saveCloudLogin();
	}

	private void updateCloudCredentials()
	{
		// Whitespace is stripped only from the username, so " a b " becomes "ab". The password is
		// passed as typed.
		cloud.setCredentials(String.valueOf(usernameField.getText()).replaceAll("\\s", ""), String.valueOf(passwordField.getText()));
	}

	private void cloudLogin(String login, String password)
	{
		cloud.setCredentials(login, password);
		cloudLogin();
	}

	/**
	 * Any running session is logged out first and marked as a user logout. An empty username
	 * disables the cloud; otherwise email authentication starts, not silent, with the connecting
	 * status shown.
	 */
	private void cloudLogin()
	{
		userStartSignin = true;
		if (cloud.enable)
		{
			cloud.isUserLogout = true;
			cloud.logout();
		}

		if (cloud.user.length()== 0)
		{
			cloud.isUserLogout = true;
			cloud.disable();
		}
		else
		{
			cloud.setAuthenticationMethod(Cloud.AuthenticationMethod.EMAIL);
			cloud.setSilentLogin(false); // standard
			cloud.enable();
			cloudConnectionState.setText(getString(R.string.connecting));
			cloudPageLoadingIndicator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resetting both bootstrap flags makes the next login load the loader page again. The
	 * authentication method is set to NONE after the cloud is disabled.
	 */
	private void cloudLogout()
	{
		setHasOptionsMenu(false);
		cloudPageAreLoadedFinish = false;
		cloudPageJavascriptStarting = false;

		if (cloud.enable)
		{
			cloud.isUserLogout = true;
			cloud.disable();
		}

		cloudConnectionState.setText(getString(R.string.hint_cloud_signout));
		cloudPageLoadingIndicator.setVisibility(View.GONE);

		cloud.setAuthenticationMethod(Cloud.AuthenticationMethod.NONE);
	}

	private void prepareCloudBrowser()
	{
		if (MainActivity.context == null)
			return;

		// The WebView and its listener use MainActivity.context cast to an Activity, so that
		// context must be an Activity.
		cloudWebPageView = new AdvancedWebView(MainActivity.context);

		cloudWebPageView.setListener((Activity) MainActivity.context, this);
		cloudWebPageView.setWebChromeClient(new CustomWebChromeClient());
		cloudWebPageView.setWebViewClient(new SSLTolerentWebViewClient());

		cloudWebPageView.getSettings().setJavaScriptEnabled(true);
		cloudWebPageView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		cloudWebPageView.getSettings().setLoadWithOverviewMode(true);
		cloudWebPageView.getSettings().setUseWideViewPort(true);
		cloudWebPageView.setScrollBarStyle(ScrollView.SCROLLBARS_OUTSIDE_OVERLAY);
		cloudWebPageView.setScrollbarFadingEnabled(false);
		cloudWebPageView.getSettings().setLoadsImagesAutomatically(true);

		cloudWebPageView.getSettings().setAppCacheEnabled(true);
		cloudWebPageView.getSettings().setDatabaseEnabled(true);
		// DOM storage must be on because the loader page writes its session data to localStorage.
		cloudWebPageView.getSettings().setDomStorageEnabled(true);
		cloudWebPageView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		cloudWebPageView.getSettings().setUserAgentString("Android TRASSIR Client");
		cloudWebPageView.getSettings().setAllowContentAccess(true);
		cloudWebPageView.getSettings().setAllowFileAccess(true);
		cloudWebPageView.getSettings().setAppCacheEnabled(true);
	}

	/**
	 * With the cloud enabled, an empty session id first shows the unavailable state and, when
	 * there is no last error, also the connecting state. Any other session id is treated as
	 * available.
	 */
	private void analyzeCloudSessionAvailableState()
	{
		if (!cloud.enable)
			return;

		if (cloud.session_id.length() == 0)
		{
			cloudSessionNotAvailable(null);
			if (cloud.last_error == null)
				cloudSessionRenewing(null);
		}
		else
			cloudSessionAvailable(null);
	}

	@Subscribe(tagged = Subscribe.Tags.Running)
	@UiThread
	public void cloudSessionRenewing(SessionAvailableEvent event)
	{
		// These handlers do nothing until onStart has looked up the switcher.
		if (contentSwitcher == null)
			return;

		if (contentSwitcher.getCurrentView() == cloudLoginContentLayout && isActiveScreen())
		{
			cloudConnectionState.setText(getString(R.string.availability_state_cloud_connecting));
			cloudPageLoadingIndicator.setVisibility(View.VISIBLE);
			updateSignButtonState();
		}
	}

	// if error or disabled
	@Subscribe(tagged = { Subscribe.Tags.Failed, Subscribe.Tags.Disable })
	@UiThread
	public void cloudSessionNotAvailable(SessionAvailableEvent event)
	{
		// if javascript injection is faulted - set to default state
		cloudPageAreLoadedFinish = false;
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "cloudSessionNotAvailable cloudPageAreLoadedFinish = false");
		cloudPageJavascriptStarting = false;
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "cloudSessionNotAvailable cloudPageJavascriptStarting = false");

		if (contentSwitcher == null)
			return;

		if (contentSwitcher.getCurrentView() == cloudLoginContentLayout && isActiveScreen())
		{
			updateSignButtonState();

			if (!disableWebPage && !cloud.enable)
				cloudConnectionState.setText(getString(R.string.hint_cloud_signin));
			else
				if (cloud.last_error != null)
					cloudConnectionState.setText(cloud.last_error);
				else
					cloudConnectionState.setText(cloud.convertAvailabilityToHumanReadable());

			cloudPageLoadingIndicator.setVisibility(View.GONE);
		}

		// Losing the session while the web page is showing returns the screen to the login layout.
		if (contentSwitcher.getCurrentView() == cloudPageContentLayout)
		{
			switchToCloudLogin();
		}
	}

	@Subscribe(tagged = { Subscribe.Tags.Complete, Subscribe.Tags.Produced })
	@UiThread
	public void cloudSessionAvailableComplete(SessionAvailableEvent event)
	{
		// Completed or produced sessions refresh the form from the cloud's credentials, then run
		// the same path as an update.
		if (usernameField != null)
			usernameField.setText(cloud.user);
		if (passwordField != null)
			passwordField.setText(cloud.password);
		cloudSessionAvailable(null);
	}

	// if previous state running and change state to update
	@Subscribe(tagged = Subscribe.Tags.Update)
	@UiThread
	public void cloudSessionAvailable(SessionAvailableEvent event)
	{
		if (!cloud.isOnline())
		{
			// if state is change to not available - set default
			cloudPageAreLoadedFinish = false;
			Timber.d(getClass().getSimpleName() + " " + hashCode(), "cloudSessionAvailable cloudPageAreLoadedFinish = false");
			cloudPageJavascriptStarting = false;
			Timber.d(getClass().getSimpleName() + " " + hashCode(), "cloudSessionAvailable cloudPageJavascriptStarting = false");
		}

		// Events whose state is not AVAILABLE stop here. Direct calls pass null and always
		// continue.
		if (event != null && event.serverAvailabilityState != Server.AvailabilityState.AVAILABLE)
			return;

		// raise webpage load javascript setter
		if (!disableWebPage)
		{
			// The loader page is loaded at most once per bootstrap, while online and before the
			// page has finished loading.
			if (cloud.isOnline() && !cloudPageAreLoadedFinish)
				setJavascriptCloudLoader();
		}

		if (contentSwitcher == null || !cloud.isOnline())
			return;

		// switch UI when page is not destroyed
		if (contentSwitcher.getCurrentView() == cloudLoginContentLayout && disableWebPage && isActiveScreen())
		{
			updateSignButtonState();
			cloudConnectionState.setText(getString(R.string.connected_success));
			cloudPageLoadingIndicator.setVisibility(View.GONE);

			if (userStartSignin)
			{
				userStartSignin = false;
				if (MainActivity.isPhoneDevice())
					navigateBack();
			}
		}
	}


	/*
	* **********************
	* *****Connect to cloud
	* **********************
	* */

	// send javascript to cloud login-page to startup it session and redirect after to primary-home page

	private void setJavascriptCloudLoader()
	{
		// Builds an HTML page whose script writes weblogin_data, sessions and primary_home to
		// localStorage and then sends the window to /home with the session id. It is loaded with
		// that URL as its base, so the storage belongs to the cloud page's origin.
		if (cloud == null)
			return;

		final String session_id = cloud.session_id;
		if (session_id == null)
			return;

		// Primary sessions are keyed by home and account joined with "|". A primary entry that
		// exists but has an empty sid aborts the bootstrap before the flag is set.
		JSONObject primarySession = cloud.homeNodeSessions.optJSONObject(cloud.primaryHome+"|"+cloud.primaryAccount);
		if (primarySession!=null && primarySession.optString("sid").length() == 0)
			return;

		JSONObject weblogin_data = new JSONObject();
		try
		{
			weblogin_data.put("email", cloud.user);
			weblogin_data.put("password", cloud.password);
			weblogin_data.put("recaptcha", "");
			weblogin_data.put("guest_key", cloud.guestKey);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		cloudPageJavascriptStarting = true;
		Timber.d(getClass().getSimpleName() + " " + hashCode(), "cloudPageJavascriptStarting = true");

		JSONObject sessions = new JSONObject();
		// In multi-account mode each session is reshaped and keyed by its account. For example
		// {"h|a":{"sid":"s","account":"a","node":"n"}} becomes
		// {"a":{"sid":"s","is_mine":false,"host":"n"}}, with is_mine defaulting to false when
		// absent.
		if (!cloud.supportMultiaccount)
			sessions = cloud.homeNodeSessions;
		else
		{
			for (Iterator<String> iter = cloud.homeNodeSessions.keys(); iter.hasNext(); )
			{
				String key = iter.next();
				JSONObject src_session = cloud.homeNodeSessions.optJSONObject(key);
				if (src_session != null)
				{
					try
					{
						JSONObject session = new JSONObject();
						session.put("sid", src_session.optString("sid"));
						session.put("is_mine", src_session.optBoolean("is_mine"));
						session.put("host", src_session.optString("node"));
						sessions.put(src_session.optString("account"), session);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
			try
			{
				// Copies node into host on the cloud's own primary-session object, which is also
				// written out as primary_home.
				if (primarySession!=null)
					primarySession.put("host", primarySession.optString("node"));
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n" +
				"<html>\n" +
				"<head>\n" +
				"<title>Loading...</title>\n" +
				"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n" +
				"<script type=\"text/javascript\">\n");
		html.append("\n(function() {");
		html.append("\nvar webloginJson = ").append(weblogin_data.toString()).append(";");
		html.append("\nvar sessionsJson = ").append(sessions.toString()).append(";");
		html.append("\nvar primaryHome = ").append((primarySession!=null)?primarySession.toString():"null").append(";");
		html.append("\nlocalStorage[\"weblogin_data\"] = JSON.stringify(webloginJson);");
		html.append("\nlocalStorage[\"sessions\"] = JSON.stringify(sessionsJson);");
		html.append("\nlocalStorage[\"primary_home\"] = JSON.stringify(primaryHome);");
		html.append("\n})()");

		String primaryLoginUrl = "https://m." + cloud.getPrimaryRegion()+"/home?sid="+session_id;

		html.append("</script>" +
				"</head>" +
				"<body onload=\"window.location = '"+primaryLoginUrl+"'\">" +
				"Loading please wait..." +
				"</body>" +
				"</html>");

		Timber.d(getClass().getSimpleName(), "window.location = '"+primaryLoginUrl+"'");

		if (cloudWebPageView != null)
		{
			// Clearing history means canGoBack in performInnerBackPressed does not return to pages
			// from an earlier load.
			cloudWebPageView.clearHistory();
			cloudWebPageView.loadDataWithBaseURL(primaryLoginUrl, html.toString(), "text/html", "UTF-8", null);
		}

		Timber.d(getClass().getSimpleName(), html.toString());
	}

	private void loadCloudRegistrationPage()
	{
		String url = "https://portal.example/register";
		Timber.d(getClass().getSimpleName(), url);
		// Opens the registration page with an ACTION_VIEW intent started from
		// MainActivity.context.
		MainActivity.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/*
	* ******************************************
	* *****Ui UI Elements and Interface Ui View
	* ******************************************
	* */

	@Override
	public boolean performInnerBackPressed()
	{
		// While the web page is showing, Back first steps back through web history. With no
		// history it disables the cloud, shows the login layout and enables the cloud again.
		// Either way the press is consumed.
		if (!disableWebPage && contentSwitcher != null && contentSwitcher.getCurrentView() == cloudPageContentLayout)
		{
			if (cloudWebPageView!= null && cloudWebPageView.canGoBack())
			{
				cloudWebPageView.goBack();
			}
			else if (cloud.enable)
			{
				cloud.disable();
				switchToCloudLogin();
				cloud.enable();
			}
			return true;
		}

		// else allow exit app from screen
		return super.performInnerBackPressed();
	}

	private void switchToCloudWebPage()
	{
		// Runs only in web mode with the cloud online. currentPage and the options menu are set
		// even when there is no view to switch.
		if (disableWebPage)
			return;

		if (!cloud.isOnline())
			return;

		currentPage = CloudWebPage;
		setHasOptionsMenu(true);

		if (contentSwitcher != null && getView() != null && contentSwitcher.getCurrentView() == cloudLoginContentLayout)
		{

			contentSwitcher.showNext();
			Timber.d(getClass().getSimpleName(), "switchTo CloudWebPage");
		}

		if (getView() != null)
		{
			getView().requestLayout();
			getView().postInvalidate();
		}
	}

	private void switchToCloudLogin()
	{
		currentPage = CloudLoginPage;

		// Switches only when the web layout is showing. The sign button and fields are refreshed
		// in every case.
		if (contentSwitcher != null && getView() != null && contentSwitcher.getCurrentView() == cloudPageContentLayout)
		{
			//Reset switcher and force enable animation
			contentSwitcher.reset();
			contentSwitcher.showPrevious();

			Timber.d(getClass().getSimpleName(), "switchTo CloudLoginPage");
		}
		updateSignButtonState();
	}


	/* Custom WebChromeClient - shows custom (fullscreen) views over the window */

	private class CustomWebChromeClient extends WebChromeClient
	{
		private View mCustomView;
		private FrameLayout mFullscreenContainer;
		private int mOriginalOrientation;
		private CustomViewCallback mCustomViewCallback;
		private FrameLayout mContentView;


		@Override
		public void onShowCustomView(View view, CustomViewCallback callback)
		{
			// if a view already exists then immediately terminate the new one
			if (mCustomView != null)
			{
				// A second request while a view is shown is dismissed at once through its own
				// callback.
				callback.onCustomViewHidden();
				return;
			}

			// 1. Add the custom view to the view hierarchy
			Window window = getActivity().getWindow();
			View decorView = window.getDecorView();
			mFullscreenContainer = new FrameLayout(getActivity());
			mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);

			//noinspection ConstantConditions
			((FrameLayout) decorView).addView(mFullscreenContainer, COVER_SCREEN_PARAMS);

			// 2. Stash the current state
			mCustomView = view;

			// 3. Stash the custom view callback
			mCustomViewCallback = callback;

			super.onShowCustomView(view, callback);
		}

		/**
		 * Removes the container first and then notifies the stored callback that the view is
		 * hidden.
		 */
		@Override
		public void onHideCustomView()
		{
			// if there is no custom view currently displayed
			if (mCustomView == null)
				return;

			((FrameLayout) getActivity().getWindow().getDecorView()).removeView(mFullscreenContainer);
			mFullscreenContainer = null;

			// 1. Remove the custom view
			mCustomView = null;

			// 2. Call the custom view callback
			mCustomViewCallback.onCustomViewHidden();
		}
	}

	/*
	* ****************************
	* *****Manage SSL certificate
	* ****************************
	* */

	private class SSLTolerentWebViewClient extends WebViewClient
	{
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
		{
			Timber.d(getClass().getSimpleName(), "SSL certificate error: " + error);
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			ScreenCloud.this.onPageError(errorCode, description, failingUrl);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			ScreenCloud.this.onPageStarted(url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			ScreenCloud.this.onPageFinished(url);
		}
	}
}
