package dssl.client.screens;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import dssl.client.MainActivity;
import dssl.client.R;
import dssl.client.restful.Registrator;
import dssl.client.restful.Server;
import dssl.client.screens.preference.ScreenSetupDiscovery;
import dssl.client.screens.preference.ScreenSetupHeaders;

import timber.log.Timber;

/**
 * Setup screen whose headers pane shows server details; a server chosen before that pane exists is
 * held and shown later.
 */
public class ScreenSetup
	extends AdaptiveSetupScreen
{
	
	@Override
	public String getScreenTitle(){
		return MainActivity.context.getString(R.string.title_section_setup);
	}
	
	/**
	 * Pending selection from selectServer, kept while headersFragment is still null and shown once
	 * the headers pane is in place after the next onStart.
	 */
	private Server selectServerOnActiveView;
	
	@Override
	public void onStart(){
		super.onStart();
		Timber.d(getClass().getSimpleName(), "onStart");
		
		if(selectServerOnActiveView != null && headersFragment!=null){
			ScreenSetupHeaders headers = (ScreenSetupHeaders) headersFragment;
			Registrator server = (Registrator)selectServerOnActiveView;
			// Posted: the headers pane is put in place by the transaction onViewCreated committed,
			// which runs after this start. Cleared so the same server is not shown again on later starts.
			getView().post(() -> headers.showRegistratorDetails(server));
			selectServerOnActiveView = null;
		}
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		Timber.d(getClass().getSimpleName(), "onAttach");
	}

	@Override
	protected Fragment createHeadersFragment(){
		return new ScreenSetupHeaders();
	}

	@Override
	protected Fragment createContentFragment(){
		return new ScreenSetupDiscovery();
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
		Timber.d(getClass().getSimpleName(), "onDetach");
	}
	
	/**
	 * The server must be a Registrator, or the cast throws ClassCastException, both here and later
	 * in onStart.
	 */
	public void selectServer(Server server){
		if(headersFragment == null){
			selectServerOnActiveView = server;
		}else{
			ScreenSetupHeaders headers = (ScreenSetupHeaders) headersFragment;
			headers.showRegistratorDetails((Registrator) server);
		}
	}
}
