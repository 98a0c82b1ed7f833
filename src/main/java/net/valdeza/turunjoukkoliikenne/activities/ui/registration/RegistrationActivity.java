/*
 * Hosts the registration steps in a pager that only code can move, and reacts to a shared
 * RegistrationViewModel. onCreate observes three LiveData: progress step codes drive page changes
 * or finishing in handleStateUpdate, fragment names from the status message select pages, and
 * registration results go to handleResponse. handleResponse either shows dialogs or sets step 3,
 * where startActivationStage hands over to AppStartActivity. Step fragments are created on demand
 * and kept in a name-keyed map, each taking the next step index, which both the pager adapter and
 * the page listener match against the pager position. Selecting the consumer step starts
 * registration and turns back navigation off.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.registration;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import app.account.WalletSdk;
import app.dialogs.MessageDialog;
import errors.ErrorUtils;
import app.model.ApiResponse;
import app.util.ErrorHelper;
import app.util.LocaleHelper;
import app.util.PicassoHelper;
import app.util.StatusBarHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import net.valdeza.turunjoukkoliikenne.utils.CustomViewPager;

public class RegistrationActivity extends AppCompatActivity{
	/**
	 * Paging by swipe is disabled in onCreate, so pages change only through setCurrentItem.
	 */
	private CustomViewPager viewPager;
	private androidx.fragment.app.FragmentPagerAdapter pagerAdapter;
	private RegistrationViewModel registrationViewModel;
	/**
	 * The next step index to hand out, which equals the number of step fragments created so far;
	 * goToNextPage uses it as the upper bound.
	 */
	private int fragmentCount;
	/**
	 * False while the consumer step is shown, so the back button is ignored during registration.
	 */
	private boolean backEnabled = true;

	/**
	 * A HashMap, so its iteration order says nothing about step order; the adapter and the page
	 * listener look fragments up by step index instead.
	 */
	private final HashMap<String, RegistrationStepFragment> fragments = new HashMap <>(  );


	/**
	 * Changes phoneVisible only when the extra is present. It must run before addFragments, which
	 * reads phoneVisible.
	 */
	private void readIntentExtras() {
		Bundle extras = getIntent().getExtras();

		if ( extras != null ) {
			if ( extras.containsKey( "askPhone" ) ) {
				boolean phoneRegistrationEnabled = extras.getBoolean( "askPhone", false );
				registrationViewModel.getPhoneVisible( ).setValue(phoneRegistrationEnabled );
			}

		}
	}

	/**
	 * Picks the dialog from the response handler. With no handler, a generic dialog returns to the
	 * start. Code 27 with args offers a choice based on the first arg; code 27 without args sets
	 * step -2, which finishes. Any other code offers OK or cancelling the registration.
	 */
	private void showFailureDialog(ApiResponse consumerData) {
		ErrorUtils.ErrorInfo responseHandler = consumerData.getResponseHandler( );

		if ( responseHandler == null ) {
			//Show error here.
			MessageDialog.showStringsWithListener(
					getSupportFragmentManager( ), getString( R.string.registration_dlg_failure_title ), "",
					this::onFailureDialogOk
			);
		} else {
			// Validation failed: depending on the failing field, offer the login flow or the phone number flow.
			if ( responseHandler.getCode( ) == 27 ) {
				String message = ErrorHelper.getValidationMessage( responseHandler, this );
				String[] args = responseHandler.getArgs( );
				if ( args.length > 0 ) {
					// Only the first argument decides which field is reported as in use.
					boolean phoneInUse = "consumer_str_telephone".equals( args[0] );
					boolean emailInUse = "consumer_str_email".equals( args[0] );

					MessageDialog.showStringsWithListener(
							getSupportFragmentManager( ), getString( R.string.registration_dlg_failure_title ), message,
							( dialog, which ) -> onEmailPhoneChoice( phoneInUse, emailInUse, dialog, which )
					);
				} else {
					// Step -2 is logged as unknown in handleStateUpdate and finishes the activity.
					registrationViewModel.getProgressStep( ).setValue(-2 );
				}
			} else {
				MessageDialog.showMessageWithButtons(
						getSupportFragmentManager( ), R.string.registration_dlg_failure_title,
						R.string.registration_dlg_failure_message,
						R.string.dlg_common_button_ok, R.string.registration_dlg_cancel_registration, this::onFailureDialogCancel
				);
			}
		}
	}
	/**
	 * Each create method follows the same order: wire its listeners, store it under its fixed key,
	 * take the next step index, and notify the adapter so getCount sees the new size.
	 */
	private RegistrationStepFragment createLoginFragment() {
		EmailRegistrationFragment registerFragment = new EmailRegistrationFragment();
		registerFragment.setContinueListener( this::goToNextPage );
		registerFragment.setCancelListener( this::showCloseDialog );
		fragments.put( "fragmentRegisterLogin", registerFragment );
		// Indexes follow creation order. With phone steps the order is login 0, phone 1, verify 2,
		// consumer 3; without them it is login 0, consumer 1.
		registerFragment.setStepIndex( fragmentCount++ );
		pagerAdapter.notifyDataSetChanged( );
		return registerFragment;
	}
	private RegistrationStepFragment createPhoneNumberFragment() {
		PhoneRegistrationFragment fragment = new PhoneRegistrationFragment();
		fragment.setContinueListener( this::goToNextPage );
		fragment.setCancelListener( this::showCloseDialog );
		fragments.put( "fragmentPhoneNumber", fragment );
		fragment.setStepIndex( fragmentCount++ );
		pagerAdapter.notifyDataSetChanged( );
		return fragment;
	}
	private RegistrationStepFragment createPhoneVerifyFragment() {
		ConfirmFragment confirmFragment = new ConfirmFragment();
		confirmFragment.setConfirmListener( this::goToNextPage );
		// The edit links jump back to the phone number or login step by name.
		confirmFragment.setPhoneEditListener( this::openPhoneNumber );
		confirmFragment.setEmailEditListener( this::openLogin );
		fragments.put( "fragmentPhoneVerify", confirmFragment );
		confirmFragment.setStepIndex( fragmentCount++ );
		pagerAdapter.notifyDataSetChanged( );
		return confirmFragment;
	}
	private RegistrationStepFragment createConsumerFragment() {
		RegistrationProgressFragment registrationProgressFragment = new RegistrationProgressFragment();
		// The consumer step asks the view model to register again through resetConsumer.
		registrationProgressFragment.setRegistrationListener( this::resetConsumer );
		fragments.put( "fragmentRegisterConsumer", registrationProgressFragment );
		registrationProgressFragment.setStepIndex( fragmentCount++ );
		pagerAdapter.notifyDataSetChanged( );
		return registrationProgressFragment;
	}
	/**
	 * Also called from onActivityResult on RESULT_OK for request 1.
	 */
	private void setupPageListener() {
		viewPager.setAdapter( pagerAdapter );
		viewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener( ) {
			@Override
			public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {

			}
			@Override
			public void onPageScrollStateChanged(int position){

			}

			@Override
			public void onPageSelected( int position ) {
				// Scans the whole map for the fragment whose step index matches the new position.
				Iterator <Map.Entry <String, RegistrationStepFragment>> it = fragments.entrySet().iterator();
				while ( it.hasNext() ) {
					Map.Entry <String, RegistrationStepFragment> entry = (Map.Entry <String, RegistrationStepFragment>) it.next( );
					RegistrationStepFragment fr = entry.getValue( );

					if ( fr.getStepIndex( ) == position ) {
						if ( fr instanceof RegistrationProgressFragment ) {
							RegistrationProgressFragment rf = (RegistrationProgressFragment) fr;
							// Registration starts as soon as the consumer step becomes the current
							// page.
							rf.startRegistration( );

							backEnabled = false;
						} else {
							backEnabled = true;
						}

					}
				}
			}
		} );
	}
	/**
	 * On the positive button, a registration that has already started goes through logoutAndExit;
	 * otherwise the activity just finishes. Other buttons change nothing here.
	 */
	private void onCloseConfirm( DialogInterface dialog, int which ) {
		if ( which == DialogInterface.BUTTON_POSITIVE ) {
			dialog.dismiss( );
			boolean logoutNeeded = false;
			// A null value counts as not started.
			if ( registrationViewModel.getRegistrationStarted( ).getValue() == Boolean.TRUE ) {
				logoutNeeded = true;
			}
			if ( logoutNeeded ) {
				logoutAndExit( );
			} else {
				RegistrationActivity.this.finish( );
			}
		}
	}
	/**
	 * Positive opens the login step; any other button returns to the start screen.
	 */
	private void onConsumerExistsChoice( DialogInterface dialog, int which ) {
		if ( which == DialogInterface.BUTTON_POSITIVE ) {
			selectFragment( "fragmentRegisterLogin" );
		} else {
			returnToStart( );
		}
	}
	private void onErrorDialogOk( DialogInterface dialog, int which ) {
		returnToStart( );
	}
	private void onFailureDialogOk( DialogInterface dialog, int which ) {
		returnToStart( );
	}

	/**
	 * Positive moves to step 2 (phone page) when the phone is in use, to step 1 (login page) when
	 * the email is in use, and to -2 otherwise. Any other button sets -1, which finishes.
	 */
	private void onEmailPhoneChoice( boolean phoneInUse, boolean emailInUse, DialogInterface dialog, int which ) {
		if ( which == DialogInterface.BUTTON_POSITIVE ) {
			if ( phoneInUse ) {
				registrationViewModel.getProgressStep( ).setValue(2 );
			} else {
				registrationViewModel.getProgressStep( ).setValue(emailInUse ? 1 : -2 );
			}
		} else {
			registrationViewModel.getProgressStep( ).setValue(-1 );
		}
	}
	/**
	 * Positive (OK) opens the login step; the cancel-registration button returns to the start
	 * screen.
	 */
	private void onFailureDialogCancel( DialogInterface dialog, int which ) {
		if ( which == DialogInterface.BUTTON_POSITIVE ) {
			selectFragment( "fragmentRegisterLogin" );
		} else {
			returnToStart( );
		}
	}

	private void openPhoneNumber() {
		selectFragment( "fragmentPhoneNumber" );
	}
	private void openLogin() {
		selectFragment( "fragmentRegisterLogin" );
	}
	private boolean onReturnToStart( ) {
		returnToStart( );
		// Returns true as the result the callback expects.
		return true;
	}
	/**
	 * Null names are ignored and "fragmentNone" ends in step -2. Any other name must be one of the
	 * four keys createFragment knows.
	 */
	private void onFragmentRequested( final String fragmentName ) {
		if ( fragmentName != null ) {
			if ( !fragmentName.equals( "fragmentNone" ) ) {
				selectFragment( fragmentName );
			} else {
				registrationViewModel.getProgressStep( ).setValue(-2 );
			}
		}
	}

	private void logoutAndExit() {
		// The return to the start screen happens only when the SDK invokes onReturnToStart.
		WalletSdk.getInstance( ).runOnlineCallback( this::onReturnToStart );
	}
	private void resetConsumer() {
		registrationViewModel.register( );
	}

	/**
	 * The order of these calls sets the step order in the pager.
	 */
	private void addFragments() {
		// A null value counts as false, so the phone steps are added only when the flag is
		// explicitly true.
		boolean phone = registrationViewModel.getPhoneVisible( ).getValue() == Boolean.TRUE;
		getFragment( "fragmentRegisterLogin" );
		if ( phone ) {
			getFragment( "fragmentPhoneNumber" );
			getFragment( "fragmentPhoneVerify" );
		}
		getFragment( "fragmentRegisterConsumer" );
	}

	/**
	 * Returns null for an unknown name and creates nothing.
	 */
	private RegistrationStepFragment createFragment( String fragmentName ) {
		RegistrationStepFragment fragment = null;
		if ( fragmentName.equals( "fragmentRegisterLogin" ) ) {
			fragment = createLoginFragment( );
		}
		else if ( fragmentName.equals( "fragmentRegisterConsumer" ) ) {
			fragment = createConsumerFragment( );
		}
		else if ( fragmentName.equals( "fragmentPhoneNumber" ) ) {
			fragment = createPhoneNumberFragment( );
		}
		else if ( fragmentName.equals( "fragmentPhoneVerify" ) ) {
			fragment = createPhoneVerifyFragment( );
		}
		return fragment;
	}
	/**
	 * Next stage 6 by default, or 11 together with validateActivationCode when the result is
	 * pending on "smsverify". With no result, AppStartActivity starts with no extras.
	 */
	private void startActivationStage() {
		ApiResponse response = registrationViewModel.getRegistrationResult( ).getValue();
		Intent i = new Intent( this, AppStartActivity.class );
		if ( response != null ) {
			int nextStage = 6;
			if ( response.isPendingStatus( ) && response.containsPending( "smsverify" ) ) {
				i.putExtra( "validateActivationCode", true );
				nextStage = 11;
			}
			i.putExtra( "appStartActivityNextStage", nextStage );
			// optString gives "" for a missing key, so the check below leaves the phone extra out.
			String phoneNumber = response.getJson().optString( "consumer_str_telephone" );
			if ( !phoneNumber.isEmpty() ) {
				i.putExtra( "registrationPhoneNumber", phoneNumber );
			}
			i.putExtra( "consumerPendingList", response.getPending() );
        }
        RegistrationActivity.this.finish( );
        RegistrationActivity.this.startActivity( i );
    }
	/**
	 * getFragment creates a missing step, so selecting one not added by addFragments appends it.
	 * For example, without phone steps "fragmentPhoneNumber" gets index 2 and becomes the current
	 * page.
	 */
	private void selectFragment( String fragmentName ) {
		RegistrationStepFragment frag = getFragment( fragmentName );
		int index = frag.getStepIndex( );
		if ( index > -1 ) {
			if ( this.viewPager != null ) {
				this.viewPager.setCurrentItem( index );
			}
		}
	}
	/**
	 * Returns -1 when there is no pager.
	 */
	private int getCurrentItemIndex() {
		if ( this.viewPager != null ) {
			return this.viewPager.getCurrentItem();
		}
		return -1;
	}
	//FragmentFactory
	private RegistrationStepFragment getFragment( String fragmentName ) {
		// A fragment made here is stored by its create method, so the next lookup reuses it
		// instead of making another.
		RegistrationStepFragment r = fragments.get( fragmentName );
		if ( r == null ) {
			r = createFragment( fragmentName );
		}
		return r;
	}

	/**
	 * Stage 7 together with CLEAR_TASK and NEW_TASK starts AppStartActivity in a fresh task,
	 * dropping this activity's stack.
	 */
	private void returnToStart() {
		Intent intent = new Intent( RegistrationActivity.this, AppStartActivity.class );
		intent.putExtra( "appStartActivityNextStage", 7 );
		intent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
		startActivity(intent);
		RegistrationActivity.this.finish( );
	}

	/**
	 * Handle responses of the consumer registration
	 * @param response from consumer registration
	 */
	void handleResponse( ApiResponse response ) {
		// Status code 0 shows the registration error, 64 shows the failure dialog, and other codes
		// are ignored. Code 1 sets step -1 and then falls through, so it also clears remember-me
		// and sets step 3, as 16 does.
		switch ( response.getStatusCode( ) ) {
			case 0:
				Log.e( "RegistrationActivity", "registerConsumer - onComplete: ERROR" );
				// Cleared on both error paths so the next attempt does not skip the cache.
				registrationViewModel.getForceSkipCache( ).setValue(Boolean.FALSE );
				showRegistrationError( response );
				break;
			case 1:
				registrationViewModel.getProgressStep( ).setValue(-1 );
				// falls through
			case 16:
				WalletSdk.getInstance().setRememberMe( false );
				registrationViewModel.getProgressStep( ).setValue(3 );
				break;
			case 64:
				registrationViewModel.getForceSkipCache( ).setValue(Boolean.FALSE );
				showFailureDialog( response );
				break;
		}
	}

	/**
	 * Main handler for Registration process.
	 * Wired to communicate with fragment's through ViewModel
	 * @param state to go
	 */
	public void handleStateUpdate( Integer state ) {

		if ( state == null ) {
			Log.e( "RegistrationActivity", "handleStateUpdate: NULL state!" );
			return;
		}
		String stateStr = "[" + state + "]";
		// -1 and -2 finish the activity, 0 marks registration as not started, 1 and 2 open the
		// login and phone steps, and 3 starts the activation stage.
		switch ( state ) {
			default:
				Log.e( "RegistrationActivity", "handleStateUpdate: Undefined state update!" );
				break;
			case -1:
				RegistrationActivity.this.finish( );
				break;
			case 0:
				registrationViewModel.getRegistrationStarted( ).setValue(false );
				break;
			case 1:
				selectFragment( "fragmentRegisterLogin" );
				break;
			case 2:
				selectFragment( "fragmentPhoneNumber" );
				break;
			case 3:
				startActivationStage( );
				break;
			case -2:
				Log.e( "RegistrationActivity", "handleStateUpdate: Unknown fragment state " + stateStr );
				RegistrationActivity.this.finish( );
				break;
		}
	}
	/**
	 * The last valid index is fragmentCount - 1. For example, with 4 steps on page 3, the next
	 * page 4 is past 3, so the activity finishes. Nothing happens when there is no pager.
	 */
	public void goToNextPage( ) {
		int fragmentIndex = getCurrentItemIndex();
		int nextPage = fragmentIndex + 1;
		int totalFragmentCount = fragmentCount - 1;
		if ( this.viewPager != null ) {
			if ( nextPage <= totalFragmentCount ) {
				this.viewPager.setCurrentItem( nextPage );
			} else {
				RegistrationActivity.this.finish( );
			}
		}
	}
	/**
	 * On the first page, going back asks whether to close instead of leaving the activity.
	 */
	public void goToPreviousPage( ) {
		int fragmentIndex = getCurrentItemIndex();
		int prevPage = fragmentIndex - 1;
		if ( this.viewPager != null ) {
			if ( prevPage >= 0 ) {
				this.viewPager.setCurrentItem( prevPage );
			} else {
				showCloseDialog( );
			}
		}
	}

	@Override
	protected void attachBaseContext( Context newBase ) {
		// The wrapped context is in place before any resources load, so LocaleHelper's locale
		// applies to every string this activity shows.
		super.attachBaseContext( LocaleHelper.wrap( newBase ) );
	}
	/**
	 * For request 1, RESULT_OK attaches the page listener again and RESULT_CANCELED finishes;
	 * other results and requests are ignored.
	 */
	@Override
	public void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
		super.onActivityResult( requestCode, resultCode, data );

		if ( requestCode == 1 ) {
			if ( resultCode == RESULT_OK ) {
				setupPageListener( );
			} else if ( resultCode == RESULT_CANCELED ) {
				RegistrationActivity.this.finish( );
			}
		}
	}

	/**
	 * super is never called, so back never finishes the activity directly; while backEnabled is
	 * false it does nothing.
	 */
	@Override
	public void onBackPressed() {
		if ( backEnabled ) {
			goToPreviousPage();
		}
	}
	public void onCancelClick(View view) {
		showCloseDialog();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_registration );
		StatusBarHelper.setStatusBarColor( this, R.color.statusBarColor );
		ImageView backgroundImage = findViewById( R.id.registrationBackgroundImage );
		PicassoHelper.load( this, backgroundImage, "background_login", com.squareup.picasso.NetworkPolicy.OFFLINE );

		// Observers attached here receive the latest step value once the activity reaches the
		// started state.
		registrationViewModel = new ViewModelProvider( this ).get( RegistrationViewModel.class );
		registrationViewModel.getProgressStep( ).observe(this, this::handleStateUpdate );
		registrationViewModel.getStatusMessage( ).observe(this, this::onFragmentRequested );
		registrationViewModel.getRegistrationResult( ).observe(this, this::handleResponse );


		// Must come before addFragments, which reads the phone flag set here.
		readIntentExtras();
		// Step 0 marks registration as not started when it is delivered.
		registrationViewModel.getProgressStep( ).setValue(0 );
		// The adapter must exist before addFragments, because every create method calls
		// pagerAdapter.notifyDataSetChanged().
		pagerAdapter = new RegistrationPagerAdapter( getSupportFragmentManager( ) );
		viewPager = (CustomViewPager) findViewById( R.id.pager );
		// Turns off swiping, so steps change only through code.
		viewPager.setPagingEnabled( false );
		addFragments( );
		setupPageListener( );
		viewPager.setCurrentItem( 0 );
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	public void onDestroy() {
		Log.i( "RegistrationActivity", "onDestroy" );
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * The answer is handled in onCloseConfirm.
	 */
	public void showCloseDialog() {
		String title = getString( R.string.registration_dlg_activation_close_title );
		String message = getString( R.string.registration_dlg_activation_close_message );
		MessageDialog.showStringsWithListener( getSupportFragmentManager(), title, message, this::onCloseConfirm );
	}

	/**
	 * Does nothing for a null response. Result code 7 offers to log in instead; anything else
	 * shows the failure message and returns to the start screen.
	 */
	public void showRegistrationError( ApiResponse consumer ) {
		if ( consumer != null ) {
			ErrorUtils.ErrorInfo handler = consumer.getResponseHandler( );
			// The handler message, when present, goes on a new line; for example, "X" gives the
			// failure text followed by " \nX".
			String message = getString( R.string.registration_dlg_failure_message ) + ( handler != null ? " \n" + handler.getMessage( ) : "" );
			if ( consumer.getResultCode( ) == 7 ) {
				// Consumer already exists.
				MessageDialog.showMessageWithButtons(
						getSupportFragmentManager( ), R.string.registration_dlg_consumer_exist_title,R.string.registration_dlg_consumer_exist_message,
						R.string.registration_dlg_consumer_exist_btn_positive, R.string.registration_dlg_consumer_exist_btn_negative, this::onConsumerExistsChoice
				);
			} else {
				MessageDialog.showStringsWithListener(
						getSupportFragmentManager(), getString( R.string.registration_dlg_failure_title ), message, this::onErrorDialogOk
				);
			}
		}
	}

	/**
	 * Pager adapter over the registration steps
	 */
	public class RegistrationPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
		RegistrationPagerAdapter(FragmentManager manager ) {
			// 1: only the current fragment is resumed
			super( manager, 1 );
		}
		@Override
		public Fragment getItem( int position ) {
			// A linear scan by step index; an empty placeholder Fragment is returned when no step
			// has that index.
			Iterator <Map.Entry <String, RegistrationStepFragment>> it = fragments.entrySet().iterator();
			while ( it.hasNext() ) {
				Map.Entry <String, RegistrationStepFragment> entry = it.next( );
				RegistrationStepFragment fr = entry.getValue( );

				if ( fr.getStepIndex( ) == position ) {
					return fr;
				}
			}
			return new Fragment();
		}
		@Override
		public CharSequence getPageTitle( int position ) {
			// Every page gets the same title, the current value from the view model.
			return registrationViewModel.getTitle().getValue();
		}

		@Override
		public int getCount( ) {
			// Matches fragmentCount, because each key is created and stored only once.
			return fragments.size();
		}
	}
}
