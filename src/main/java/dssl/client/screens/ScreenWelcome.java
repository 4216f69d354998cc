/*
 * Full-screen welcome flow that steps through a ViewFlipper of WebView pages, each filled from a
 * matching HTML asset as it comes into view. onStart binds the flipper, loading indicator and both
 * buttons, loads the page on display, and records in default shared preferences that the welcome
 * page should not be shown again. The next button advances page by page and, on the click that
 * reaches the last page, swaps itself for the demo button. The demo button signs the cloud account
 * in with fixed demo details and opens the cloud screen.
 */
package dssl.client.screens;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.Cloud;
import dssl.client.util.ResourceUtils;
import dssl.client.util.StringUtils;

import timber.log.Timber;

public class ScreenWelcome
	extends Screen
	implements View.OnClickListener
{
	
	public static final String PREFERENCE_KEY_SHOW_WELCOME_PAGE = "preference_key_show_welcome_page";
	
	private ViewFlipper contentFlipper;
	private ProgressBar loadingIndicator;
	
	/**
	 * The layout id passed here is the section id the Screen base uses for this screen.
	 */
	public ScreenWelcome(){
		setSectionId(R.layout.screen_welcome);
	}
	
	/**
	 * Returns the instance MainActivity keeps for this class rather than building a new one, so
	 * MainActivity.context must already hold that activity.
	 */
	public static ScreenWelcome createInstance(){
		MainActivity activity = (MainActivity) MainActivity.context;
		return (ScreenWelcome) activity.getScreen(ScreenWelcome.class);
	}
	
	@Override
	protected Type getScreenType(){
		return Type.NO_NAVIGATION;
	}
	
	@Override
	public String getScreenTitle(){
		return MainActivity.context.getString(R.string.title_welcome_page);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		contentFlipper = (ViewFlipper) getView().findViewById(R.id.welcome_page_flipper);
		contentFlipper.setInAnimation(getActivity().getBaseContext(), R.anim.right_to_left_in);
		contentFlipper.setOutAnimation(getActivity().getBaseContext(), R.anim.right_to_left_out);
		
		loadingIndicator = (ProgressBar) getView().findViewById(R.id.welcome_page_loading_indicator);
		
		// Page numbers are 1-based while flipper children are 0-based, so child 0 is page 1.
		final int CURRENT_PAGE = contentFlipper.getDisplayedChild() + 1;
		
		loadPage(CURRENT_PAGE);
		
		Button nextButton = (Button) getView().findViewById(R.id.welcome_page_next_button);
		nextButton.setOnClickListener(this);
		
		Button addDemoButton = (Button) getView().findViewById(R.id.welcome_page_add_demo_button);
		addDemoButton.setOnClickListener(this);
		
		// Runs on every start, so the flag is cleared as soon as the page has been shown once.
		this.welcomePageWillNotShowingAgain();
	}
	
	@Override
	public void onClick(View v){
		if(v.getId() == R.id.welcome_page_next_button){
			// Worked case with 4 children: PAGE_COUNT is 3, and when child 2 is on display
			// CURRENT_PAGE is 3. The buttons swap on that click, and showNext then moves to child
			// 3, which loads page 4.
			final int PAGE_COUNT = contentFlipper.getChildCount()-1;
			final int CURRENT_PAGE = contentFlipper.getDisplayedChild() + 1;
			
			if(CURRENT_PAGE == PAGE_COUNT){
				Button nextButton = (Button) getView().findViewById(R.id.welcome_page_next_button);
				nextButton.setVisibility(Button.INVISIBLE);
				
				Button addDemoButton = (Button) getView().findViewById(R.id.welcome_page_add_demo_button);
				addDemoButton.setVisibility(Button.VISIBLE);
			}
			
			// Reached only when the last child is already on display. The flow then leaves through
			// onBackPressed instead of wrapping around.
			if(contentFlipper.getDisplayedChild() == contentFlipper.getChildCount()-1){
				onBackPressed();
			}else{
				contentFlipper.showNext();
				
				int newPageNumber = contentFlipper.getDisplayedChild() + 1;
				loadPage(newPageNumber);
			}
			
		}else if(v.getId() == R.id.welcome_page_add_demo_button){
			Cloud cloud = Cloud.getInstance();
			cloud.setUser("demo@cloud-vendor.example");
			cloud.password = "<DEMO_PASSWORD>";
			// An account that is already enabled is logged out first, with isUserLogout set,
			// before the demo details replace it.
			if(cloud.enable){
				cloud.isUserLogout = true;
				cloud.logout();
			}
			cloud.enable = true;
			this.saveCloudLogin();
			((MainActivity) MainActivity.context).showCloudScreen();
			cloud.setAuthenticationMethod(Cloud.AuthenticationMethod.EMAIL);
			cloud.enable();
			
			// Marks the welcome page as done, as onStart does.
			this.resetState();
		}
	}

	private void welcomePageWillNotShowingAgain() {
		Context context = MainActivity.context;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		editor.putBoolean(PREFERENCE_KEY_SHOW_WELCOME_PAGE, false);
		// commit writes synchronously, so the flag is stored before this method returns.
		editor.commit();
	}
	
	/**
	 * The one name built from the page number, through StringUtils.twoDigitString, is used twice:
	 * to resolve the WebView id at runtime and to find the matching asset file with ".html" added.
	 * Both must exist for each page, or findViewById returns null.
	 */
	private void loadPage(int currentPage) {
		loadingIndicator.setVisibility(View.VISIBLE);
		String resourceName = "welcome_page_" + StringUtils.twoDigitString(currentPage);
		int resId = getResources().getIdentifier(resourceName, "id", getActivity().getPackageName());
		
		WebView content = (WebView) getView().findViewById(resId);
		content.getSettings().setJavaScriptEnabled(true);
		content.getSettings().setDomStorageEnabled(true);
		
		String html = ResourceUtils.loadAssetAsString(getActivity(), resourceName + ".html");
		
		content.setBackgroundColor(Color.TRANSPARENT);
		// The asset base URL lets relative links in the HTML resolve to files under assets.
		// Resource string placeholders are filled before the HTML is loaded.
		content.loadDataWithBaseURL("file:///android_asset/", ResourceUtils.replaceResourceStrings(getActivity(), html), "text/html", "UTF-8", null);
		content.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
            	// Only http and https links leave the WebView for an external ACTION_VIEW
            	// activity. Returning true stops the WebView from loading them itself, while any
            	// other scheme, or a null URL, is loaded in place.
            	if(url!=null && (url.startsWith("http://") || url.startsWith("https://"))){
	                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                view.getContext().startActivity(intent);
	                return true;
            	}
            	return false;
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
            	Timber.d("Web Console: onPageFinished " + view.getTitle());
            	// Hides the indicator that loadPage showed at the start of each load.
            	loadingIndicator.setVisibility(View.INVISIBLE);
            }
        });
	}
	
	@Override
	public void resetState() {
		this.welcomePageWillNotShowingAgain();
	}
}
