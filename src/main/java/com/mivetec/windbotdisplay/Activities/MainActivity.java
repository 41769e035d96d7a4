/*
 * Hosts the main display: a full-screen ViewPager of five pages (numerical, graph, map, notes
 * review, water current), a top time banner, a settings drawer and a row of page labels that
 * select and highlight the current page. The current page index maps to a SettingKind through
 * getDataSource, and the banner is told of it on every page change. While resumed, one timer ticks
 * the time consumers in DataStore. On e-ink displays a second timer periodically flashes
 * full-screen black and white views, and the clean button restarts it. The activity stays open
 * only while Bluetooth or the API connection is up, and local broadcasts can send it home or
 * trigger a Bluetooth reconnect.
 */
package com.mivetec.windbotdisplay.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.mivetec.windbotdisplay.Helper.CustomViewPager;
import com.mivetec.windbotdisplay.Helper.DataSource;
import com.mivetec.windbotdisplay.Helper.ErrorDialogManager;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.ParallaxPageTransformer;
import com.mivetec.windbotdisplay.Helper.timer.CountdownTimer;
import com.mivetec.windbotdisplay.Helper.timer.CountdownTimerImpl;
import com.mivetec.windbotdisplay.Helper.timer.TimerScheduler;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.AutoResizeTextView;
import com.mivetec.windbotdisplay.Views.GraphFragment;
import com.mivetec.windbotdisplay.Views.MapView.MapViewFragment;
import com.mivetec.windbotdisplay.Views.NotesReviewFragment;
import com.mivetec.windbotdisplay.Views.NumericalView.NumericalFragment;
import com.mivetec.windbotdisplay.Views.WaterCurrentFragment;
import com.mivetec.windbotdisplay.Views.notes.NoteControl;
import com.mivetec.windbotdisplay.Views.notes.SettingsDrawer;
import com.mivetec.windbotdisplay.Views.notes.TimeBanner;
import com.mivetec.windbotdisplay.Views.notes.TimerCallbacks;
import com.mivetec.windbotdisplay.api.ApiConnectionManager;
import com.mivetec.windbotdisplay.api.BluetoothManager;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.enums.SettingKind;
import com.mivetec.windbotdisplay.settings.Settings;
import com.mivetec.windbotdisplay.settings.drawer.DrawerAttachable;

public class MainActivity
      extends AppCompatActivity
      implements DataSource
{

   /**
    * Static and assigned in onCreate, so it always refers to the most recently created instance of
    * this activity; viewPager below is shared the same way.
    */
   public static Context appContext;
   private LinearLayout identifiersLayout;
   /**
    * The {@link android.support.v4.view.ViewPager} that will host the section contents.
    */
   public static CustomViewPager viewPager;

   protected BluetoothManager bluetoothManager;
   protected ApiConnectionManager connectionManager;

   /**
    * Only assigned in onResume on e-ink displays, and rebuilt there on every resume.
    */
   CountdownTimer redrawTimer;

   /** The {@link android.support.v4.view.PagerAdapter} that will provide fragments for each of the sections. */
   private MainPagerAdapter pagerAdapter;
   private NoteControl drawerController;


   /** The top bar controller */
   private TimerCallbacks topBarController;

   private Fragment numericalFragment;
   private Fragment graphFragment;
   private Fragment mapFragment;
   private Fragment notesFragment;
   private Fragment wctFragment;


   private View fullBlackView;
   private View fullWhiteView;
   /**
    * Posting through the view puts the flash on the UI thread whichever thread delivers the tick;
    * nothing is posted until both full-screen views have been found in onCreate.
    */
   CountdownTimer.TimerCallback redrawCallback = new CountdownTimer.TimerCallback() {
      @Override
      public void onTick()
      {
         if (fullBlackView == null || fullWhiteView == null)
            return;
         fullBlackView.post(flashRunnable);
      }
   };

   CountdownTimer.TimerCallback timerCallback = new CountdownTimer.TimerCallback()
   {
      @Override
      public void onTick()
      {
         // Exceptions from the time consumers are caught here, so a failing update is logged
         // instead of escaping into the timer.
         try
         {
            DataStore.getInstance().notifyTimeConsumers();
         }
         catch ( Exception e )
         {
            Logger.logSevere( "Main Activity", "Failed to update timer", e );
         }
      }
   };

   /**
    * Registered in onResume and unregistered in onPause, so it only runs while the activity is in
    * the foreground.
    */
   CountdownTimer updateTimer = new CountdownTimerImpl( 300L, timerCallback, 1000L );

   /**
    * Alternates the two full-screen views in 250 ms steps: black shows at 0, white at 250, black
    * at 500 and white at 750. At 1000 the white view is hidden as well, so both views end up gone
    * after one second.
    */
   Runnable flashRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         if (fullWhiteView == null || fullBlackView == null)
            return;

         fullBlackView.setVisibility( View.VISIBLE );
         fullWhiteView.setVisibility( View.GONE );
         fullBlackView.postDelayed( new Runnable() {
            @Override
            public void run()
            {
               fullBlackView.setVisibility( View.GONE );
               fullWhiteView.setVisibility( View.VISIBLE );
            }
         }, 250L );
         fullBlackView.postDelayed( new Runnable() {
            @Override
            public void run()
            {
               fullBlackView.setVisibility( View.VISIBLE );
               fullWhiteView.setVisibility( View.GONE );
            }
         }, 500L );
         fullBlackView.postDelayed( new Runnable() {
            @Override
            public void run()
            {
               fullBlackView.setVisibility( View.GONE );
               fullWhiteView.setVisibility( View.VISIBLE );
            }
         }, 750L );
         fullBlackView.postDelayed( new Runnable() {
            @Override
            public void run()
            {
               fullWhiteView.setVisibility( View.GONE );
            }
         }, 1000L );
      }
   };


   /**
    * Creates each page lazily and keeps it in the matching field, so repeated getItem calls for a
    * position return the same instance.
    */
   public class MainPagerAdapter
         extends FragmentPagerAdapter
   {

      MainPagerAdapter( FragmentManager fm )
      {
         super( fm );
      }


      @Override
      public Fragment getItem( int position )
      {
         Fragment f = null;
         // Positions outside 0 to 4 match no case and return null; getCount keeps the pager within
         // those five.
         switch ( position )
         {
            case 0:
               if ( numericalFragment == null )
               {
                  numericalFragment = new NumericalFragment();
               }
               f = numericalFragment;
               break;
            case 1                  :
               if ( graphFragment == null )
                  graphFragment = new GraphFragment();
               f = graphFragment;
               break;
            case 2                  :
               if ( mapFragment == null )
                  mapFragment = new MapViewFragment();
               f = mapFragment;
               break;
            case 3                  :
               if ( notesFragment == null )
                  notesFragment = new NotesReviewFragment();
               f = notesFragment;
               break;
            case 4                  :
               if ( wctFragment == null )
                  wctFragment = new WaterCurrentFragment();
               f = wctFragment;
               break;
         }
         return f;

      }


      /**
       * A recreated activity gets its pages back from the fragment manager without getItem, so the
       * page handed out here is cached too.
       */
      @Override
      public Object instantiateItem( ViewGroup container, int position )
      {
         Fragment f = (Fragment) super.instantiateItem( container, position );
         switch ( position )
         {
            case 0:
               numericalFragment = f;
               break;
            case 1:
               graphFragment = f;
               break;
            case 2:
               mapFragment = f;
               break;
            case 3:
               notesFragment = f;
               break;
            case 4:
               wctFragment = f;
               break;
         }
         return f;
      }


      @Override
      public int getCount()
      {
         // Must match the cases in getItem, instantiateItem and getDataSource; a new page has to
         // be added to all four.
         return 5;
      }

   }


   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );

      Logger.logFine("Main Activity", "On Create");

      // Window features must be requested before setContentView, or Android throws.
      requestWindowFeature( Window.FEATURE_NO_TITLE );
      getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
      setContentView( R.layout.activity_main );

      identifiersLayout = (LinearLayout) findViewById( R.id.identifiers );
      MainActivity.appContext = this;
      // Settings keeps this activity as its context; onResume assigns it again.
      Settings.getInstance().context = this;

      //Set up the date and time banner
      topBarController = new TimeBanner( this, (LinearLayout) findViewById( R.id.top_bar ), this );
      // Both controllers receive this activity as their DataSource, so they read the current
      // SettingKind through getDataSource.
      drawerController = new SettingsDrawer( this, this, (DrawerLayout) findViewById( R.id.drawer_layout ), this );

      // Banner events are forwarded to the drawer controller, so both controllers must exist
      // before this call.
      topBarController.setListener( drawerController );

      // Set up the ViewPager with the sections adapter.

      pagerAdapter = new MainPagerAdapter( getSupportFragmentManager() );

      viewPager = (CustomViewPager) findViewById( R.id.container );
      viewPager.setAdapter( pagerAdapter );
      // A limit of 4 pages on each side of the current one keeps all five fragments alive
      // whichever page is shown, so switching pages never rebuilds one.
      viewPager.setOffscreenPageLimit( 4 );

      // The parallax transformer is installed only on e-ink displays; other displays keep the
      // pager's default page animation.
      if ( Settings.getInstance().isEinkDisplay() )
      {
         viewPager.setPageTransformer( false, new ParallaxPageTransformer() );
      }

      // The label at child index i selects page i, so the label order in the layout must follow
      // the page order.
      for ( int i = 0; i < identifiersLayout.getChildCount(); i++ )
      {
         final int index = i;
         identifiersLayout.getChildAt( i ).setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v  )
            {
               viewPager.setCurrentItem( index );
            }
         } );
      }


      viewPager.addOnPageChangeListener( new ViewPager.OnPageChangeListener()
      {

         @Override
         public void onPageSelected( int position  )
         {
            // The banner is given the SettingKind of the newly selected page before the labels are
            // restyled.
            topBarController.onSettingKindChanged( getDataSource() );

            // The selected label turns bold black and all others normal light gray; every child of
            // the label row must be an AutoResizeTextView for these casts to succeed.
            for ( int i = 0; i < identifiersLayout.getChildCount(); i++ )
            {
               if ( position == i )
               {
                  ( (AutoResizeTextView) identifiersLayout.getChildAt( i ) ).setTypeface( null, Typeface.BOLD );
                  ( (AutoResizeTextView) identifiersLayout.getChildAt( i ) ).setTextColor( getResources().getColor( R.color.black ) );
               }
               else
               {
                  ( (AutoResizeTextView) identifiersLayout.getChildAt( i ) ).setTypeface( null, Typeface.NORMAL );
                  ( (AutoResizeTextView) identifiersLayout.getChildAt( i ) ).setTextColor( getResources()
                                                                                                .getColor( R.color.light_gray ) );
               }
            }


         }


         @Override
         public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
         {

         }


         @Override
         public void onPageScrollStateChanged( int state )
         {
         }
      } );



      // This receiver is registered through appContext, which was just set to this activity, so
      // unregistering it with this in onDestroy matches.
      LocalBroadcastManager.getInstance( appContext ).registerReceiver( homeReceiver,
            new IntentFilter( "requesting_home" ) );
      bluetoothManager = BluetoothManager.getInstance();
      connectionManager = ApiConnectionManager.getInstance();
          //Register the filter for lost connection so we can try and reconnect.
      LocalBroadcastManager.getInstance( this ).registerReceiver( inputLostReceiver,
            new IntentFilter( "lost_input_stream" ) );


      fullBlackView = findViewById(R.id.fullBlackView);
      fullWhiteView = findViewById(R.id.fullWhiteView);

      if ( Settings.getInstance().isEinkDisplay() )
      {
         ( (AutoResizeTextView) findViewById( R.id.time_text ) ).setScalable( false );
         ( (AutoResizeTextView) findViewById( R.id.time_text ) ).resizeText();
         // The clean button restarts the redraw countdown by resetting the timer built in
         // onResume.
         findViewById(R.id.clean_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v  )
            {
               redrawTimer.reset();
            }
         });
      }
      else
      {
         // INVISIBLE rather than GONE keeps the button's space, so the views around it stay where
         // they are.
         findViewById( R.id.clean_button ).setVisibility( View.INVISIBLE );
      }
   }


   @Override
   public void onBackPressed()
   {
      Logger.logFinest( "Main Activity", "Back pressed" );
      // Back closes an open drawer first; only a back press with the drawer shut leaves the
      // activity.
      if ( drawerController.isDrawerOpen() )
      {
         drawerController.closeDrawer();
      }
      else
      {
         // The error dialog manager is unpaused before leaving, as on every path in this class
         // that finishes the activity.
         ErrorDialogManager.getInstance().setPaused( false );
         MainActivity.this.finish();
      }

   }

   @Override
   public void onPause()
   {
      Logger.logFinest( "Main Activity", "On pause" );
      super.onPause();
      // Stops the time updates while the activity is hidden; onResume registers them again.
      TimerScheduler.getInstance().unregister( updateTimer );

      if ( Settings.getInstance().isEinkDisplay() )
      {
         // Unregistered under the same e-ink check that guards its creation in onResume.
         TimerScheduler.getInstance().unregister( redrawTimer );
      }
   }


   /**
    * Returns the current page when it implements DrawerAttachable, and null otherwise. getItem
    * hands back the cached fragment, so this call does not create a new page once one exists.
    */
   public DrawerAttachable getCurrentFragment()
   {

      //We check the class is of the right type, and only return it if it is.
      return DrawerAttachable.class.isAssignableFrom( pagerAdapter.getItem( viewPager.getCurrentItem() )
                                                                  .getClass() )
             ? (DrawerAttachable) pagerAdapter.getItem( viewPager.getCurrentItem() )
             : null;
   }


   @Override
   public SettingKind getDataSource()
   {
      // The indexes follow the adapter's page order: 0 numerical, 1 graph, 2 map, 3 notes, 4 water
      // current. Any other index is logged and yields NIL.
      switch ( viewPager.getCurrentItem() )
      {
         case 0:
            return SettingKind.NUMERICAL;

         case 1:
            return SettingKind.GRAPH;

         case 2:
            return SettingKind.MAP;

         case 3:
            return SettingKind.NOTES;

         case 4:
            return SettingKind.WCT;

         default:
            Logger.logSevere( "Main Activity", "Failed to get view pager current item at index " +
                                                  viewPager.getCurrentItem(),
                              new IllegalArgumentException( "Failed to get View Pager item for settings" ) );
            return SettingKind.NIL;
      }
   }


   @Override
   public boolean onKeyUp( int keyCode, KeyEvent event )
   {

      // Menu toggles the drawer, and the page keys move one page at a time, stopping at either
      // end.
      switch ( keyCode )
      {
         case KeyEvent.KEYCODE_MENU:
            //This keycode is menu. It brings up the note dialog view if it is closed or if the dialog
            // is already open, it closes it (as if the back button was pressed).

            if ( drawerController.isDrawerOpen() )
            {
               drawerController.closeDrawer();
            }
            else
            { if ( !drawerController.isDrawerOpen() )
               {
                  drawerController.openDrawer();
               }
            }
            break;

         case KeyEvent.KEYCODE_PAGE_DOWN:

            // Moves forward unless the current index equals the pager's child count minus one; for
            // example, with five children attached nothing moves at index 4.
            if ( ( viewPager.getCurrentItem() ) != viewPager.getChildCount() - 1 )
               viewPager.setCurrentItem( viewPager.getCurrentItem() + 1 );
            break;


         case KeyEvent.KEYCODE_PAGE_UP:

            if ( viewPager.getCurrentItem() != 0 )
               viewPager.setCurrentItem( viewPager.getCurrentItem() - 1 );
            break;

         default:
            Logger.logFinest( "Main Activity", "Key code: " + KeyEvent.keyCodeToString(keyCode) + ", " + keyCode  );
            break;
      }
      // The pager is invalidated after every key, handled or not, and the event is still passed on
      // to the superclass.
      findViewById( R.id.container ).invalidate();
      return super.onKeyUp( keyCode, event );
   }


   @Override
   public void onDestroy()
   {
      Logger.logFinest( "Main Activity", "On Destroy" );
      // The null checks cover a destroy that arrives before onCreate has set the controllers.
      if (topBarController != null)
         topBarController.onDestroy();
      LocalBroadcastManager.getInstance( this ).unregisterReceiver( homeReceiver );
      LocalBroadcastManager.getInstance( this ).unregisterReceiver( inputLostReceiver );
      // The cast holds because onCreate always assigns a SettingsDrawer to this field.
      if (drawerController != null)
         ( (SettingsDrawer) drawerController ).onDestroy();

      super.onDestroy();
   }

   @Override
   public void onResume()
   {
      Logger.logFinest( "Main Activity", "On Resume" );
      super.onResume();
      Settings.getInstance().context = this;
      // Without either a Bluetooth or an API connection the activity closes at once; otherwise the
      // periodic updates start.
      if ( !BluetoothManager.getInstance().isConnected() && !ApiConnectionManager.getInstance().isConnected() )
      {
         ErrorDialogManager.getInstance().setPaused( false );
         finish();

      }
      else
      {
         TimerScheduler.getInstance().register( updateTimer );

         if ( Settings.getInstance().isEinkDisplay() )
         {
            // The redraw timer is rebuilt on every resume so it picks up the current refresh
            // count, a number of 5 s ticks: the flash comes every count * 5000 ms. It is only
            // scheduled when the count is above zero, but it is always assigned,
            // so the clean button and onPause never see null once resume has run with the setting
            // enabled.
            redrawTimer = new CountdownTimerImpl( Settings.getInstance().getGeneralSettings().getRedrawTicks() * (long) 5000, redrawCallback, Settings.getInstance().getGeneralSettings().getRedrawTicks() * (long) 5000 );
            if (Settings.getInstance().getGeneralSettings().getRedrawTicks() > 0)
               TimerScheduler.getInstance().register( redrawTimer );
         }
      }
   }


   /**
    * On a "lost_input_stream" broadcast it marks the Bluetooth link as lost, shows the
    * reconnecting notice and tries the first device again, in that order.
    */
   private BroadcastReceiver inputLostReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         bluetoothManager.onConnectionLost();
         ErrorDialogManager.getInstance().showReconnecting( appContext );
         bluetoothManager.connectFirstDevice();
      }
   };


   /**
    * A "requesting_home" broadcast closes this activity the same way a back press with the drawer
    * shut does.
    */
   private BroadcastReceiver homeReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive( Context context, Intent intent )
      {
         Logger.logFinest( "Main Activity", "Requesting back to home" );
         ErrorDialogManager.getInstance().setPaused( false );
         MainActivity.this.finish();
      }
   };
}
