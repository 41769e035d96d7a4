/*
 * Runs the sign-in flow for the app. The cancel button returns RESULT_CANCELED, and the login
 * button opens a dialog whose WebView loads the OAuth authorize page, asking for a token in the
 * redirect URL fragment. When a finished page's URL carries "#access_token=", the token is cut
 * out, the dialog closes and AccountDetailsTask fetches the account details in the background.
 * Those details and the token are handed to ApiSession. The activity finishes only if the session
 * then reports being logged in; otherwise an error dialog is shown and the screen stays open.
 */
package com.mivetec.windbotdisplay.Activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.mivetec.websocket.MivetecApi;
import com.mivetec.api.model.AccountDetails;
import com.mivetec.windbotdisplay.Helper.ErrorDialogManager;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.AutoResizeTextView;
import com.mivetec.windbotdisplay.api.ApiSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity
   extends AppCompatActivity
{

   private Context context;


   @Override
   protected void onCreate( Bundle savedInstanceState )
   {
      super.onCreate( savedInstanceState );
      setContentView( R.layout.activity_login );
      context = this;

      ( (AutoResizeTextView) findViewById( R.id.login_button_cancel ) ).setOnClickListener( new View.OnClickListener() {
         @Override
         public void onClick( View v )
         {
            LoginActivity.this.setResult( RESULT_CANCELED );
            finish();
         }
      } );

      ( (ImageView) findViewById( R.id.login_button ) ).setOnClickListener( new View.OnClickListener() {
         @Override
         public void onClick( View v )
         {
            LoginActivity.this.showAuthDialog();
         }
      } );
   }

   private void showAuthDialog()
   {
      // Declared final so the close button and the WebView client below can dismiss this same
      // dialog.
      final Dialog dialog = new Dialog( context );
      dialog.setCancelable( true );
      dialog.setContentView( R.layout.auth_dialog );

      ( (ImageView) dialog.findViewById( R.id.close_button ) ).setOnClickListener( new View.OnClickListener() {
         @Override
         public void onClick( View v )
         {
            dialog.dismiss();
         }
      } );

      WebView webView = (WebView) dialog.findViewById( R.id.web_view );

      WebSettings settings = webView.getSettings();
      settings.setJavaScriptEnabled( true );
      // The response type asks for the token to come back in the redirect URL fragment, which
      // onPageFinished below inspects.
      webView.loadUrl( MivetecApi.login_address() + "/oauth/authorize/?redirect_uri=windbotdisplay://login&response_type=token&client_id=YOUR_CLIENT_ID" );
      webView.setWebViewClient( new WebViewClient() {

         // Set once a token has been taken, so later finished pages whose URL still holds the
         // fragment are ignored and the details are fetched only once.
         boolean tokenReceived = false;
         String accessToken;

         @Override
         public void onPageStarted( WebView view, String url, Bitmap favicon )
         {
            super.onPageStarted( view, url, favicon );
         }

         @Override
         public void onPageFinished( WebView view, String url )
         {
            super.onPageFinished( view, url );

            if ( url.contains( "#access_token=" ) && !tokenReceived )
            {
               // Example: for ".../login#access_token=abc123&token_type=bearer" the match is
               // "#access_token=abc123", stopping at the '&', and the replace below leaves
               // "abc123".
               Pattern pattern = Pattern.compile( "#access_token=[A-z0-9]+" );
               Matcher matcher = pattern.matcher( url );

               if ( matcher.find() )
               {
                  accessToken = matcher.group();
                  accessToken = accessToken.replace( "#access_token=", "" );

                  tokenReceived = true;
                  Logger.logFinest( "WEB", "Access Token received" );

                  // RESULT_OK is set as soon as a token is found, before the account details are
                  // fetched; the activity itself only finishes once the session confirms the
                  // login.
                  setResult( RESULT_OK );
                  dialog.dismiss();

                  loadAccountDetails( accessToken );
               }
               else
               {
                  // Reached when the marker is in the URL but no token characters follow it.
                  Logger.logSevere( "WEB", "Failed to get access token" );
                  setResult( RESULT_CANCELED );
                  dialog.dismiss();
                  Toast.makeText( getApplicationContext(), "Error, failed to log in", Toast.LENGTH_SHORT ).show();
               }
            }
         }
      } );

      DisplayMetrics metrics = context.getResources().getDisplayMetrics();
      // The dialog takes 85% of each screen dimension, truncated to whole pixels: a 1080 x 1920
      // screen gives 918 x 1632.
      int width = (int) ( metrics.widthPixels * 0.85 );
      int height = (int) ( metrics.heightPixels * 0.85 );

      // getWindow can return null, in which case the dialog keeps its default size.
      if ( dialog.getWindow() != null )
      {
         dialog.getWindow().setLayout( width, height );
      }

      dialog.show();
      dialog.setCancelable( true );
   }

   private void loadAccountDetails( String accessToken )
   {
      new AccountDetailsTask().execute( accessToken );
   }

   /**
    * Fetches account details off the UI thread. The login result is read from ApiSession
    * afterwards rather than passed back from doInBackground.
    */
   private class AccountDetailsTask
      extends AsyncTask<String, Void, Void>
   {

      ProgressDialog progressDialog;


      @Override
      protected Void doInBackground( String... tokens )
      {
         // Names the worker thread after this class so it can be told apart in thread dumps and
         // logs.
         Thread.currentThread().setName( getClass().getName() );
         // Only the first argument is used; loadAccountDetails always passes exactly one token.
         String token = tokens[ 0 ];
         MivetecApi api = new MivetecApi( token );
         try
         {
            // Any failure here is logged and swallowed; the outcome is decided in onPostExecute by
            // asking ApiSession, not by a value returned from this method.
            final AccountDetails details = api.account().getDetails();
            // Null details leave the session untouched, so the logged-in check in onPostExecute
            // decides whether the error dialog appears.
            if ( details != null )
               ApiSession.getInstance().submit( details, token, null );

         }
         catch ( Exception e )
         {
            Logger.logSevere( "LOGIN", "Failed to get account details", e );
         }
         return null;
      }


      @Override
      protected void onPostExecute( Void res )
      {
         // The dialog always exists here, because AsyncTask runs onPreExecute on the UI thread
         // before the background work starts.
         progressDialog.dismiss();
         if ( ApiSession.getInstance().isLoggedIn() )
         {
            LoginActivity.this.finish();
         }
         else
         {
            ErrorDialogManager.getInstance().showErrorDialog( "Failed to log in", 5000L, true );
            ErrorDialogManager.getInstance().displayError( LoginActivity.this.context );
         }

      }


      @Override
      protected void onProgressUpdate( Void... values )
      {
      }


      @Override
      protected void onPreExecute()
      {
         progressDialog = new ProgressDialog( context );
         progressDialog.setTitle( "" );
         progressDialog.setIndeterminate( true );
         // Not cancelable, so the user cannot dismiss it and act on the screen while the details
         // are still loading.
         progressDialog.setCancelable( false );
         progressDialog.setMessage( "Loading user details..." );
         progressDialog.show();
      }
   }

}
