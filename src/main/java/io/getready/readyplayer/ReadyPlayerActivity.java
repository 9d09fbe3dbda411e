/*
 * Extends Unity's main activity with native helpers: it initializes Firebase and Mixpanel, routes
 * launch and new intents into deep-link handling, and exposes static methods that Unity calls to
 * reach the deep-link, contacts and analytics helpers. The helpers and the context, activity and
 * Mixpanel references are all static, so the static methods work only after onCreate has stored
 * them and always reach the most recently created activity. Remote tweak values are read through
 * static getters that return the current value of each Mixpanel tweak.
 */
package io.getready.readyplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.mpmetrics.Tweak;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;

public class ReadyPlayerActivity extends UnityPlayerActivity
{
    /**
     * Application context set in onCreate; GetCurrency passes it on, so calling GetCurrency before
     * onCreate passes null.
     */
    private static Context context;
    private static ReadyTelephony readyTelephony = new ReadyTelephony();
    private static ReadyDeepLink readyDeepLink = new ReadyDeepLink();
    private static ReadyInAppMessages readyInAppMessages = new ReadyInAppMessages();

    /**
     * Request code matched in onRequestPermissionsResult; a contacts permission request must use
     * this same value for its result to reach ReadyTelephony.
     */
    public static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;
    private static Activity activity;
    private static MixpanelAPI mixpanel;

    /**
     * Each tweak is declared with default 0 and an allowed range of 0 to 99, so the getters below
     * return 0 until Mixpanel supplies another value.
     */
    private static Tweak<Integer> storeVersionTweek = MixpanelAPI.intTweak("store_version", 0, 0, 99);
    private static Tweak<Integer> lobbyVersionTweek = MixpanelAPI.intTweak("lobby_version", 0, 0, 99);
    private static Tweak<Integer> subScreenTweek = MixpanelAPI.intTweak("sub_screen_version", 0, 0, 99);
    private static Tweak<Integer> advertisementVersionTweek = MixpanelAPI.intTweak("advertisement_version", 0, 0, 99);
    private static Tweak<Integer> adFrequencyTweek = MixpanelAPI.intTweak("ad_frequency", 0, 0, 99);
    private static Tweak<Integer> registrationFlowVersionTweek = MixpanelAPI.intTweak("REGISTRATION_FLOW_VERSION", 0, 0, 99);
    private static Tweak<Integer> contactsBannerVersionTweek = MixpanelAPI.intTweak("contacts_banner_version", 0, 0, 99);
    private static Tweak<Integer> initialBalanceVersionTweek = MixpanelAPI.intTweak("RA_initial_balance_version", 0, 0, 99);
    private static Tweak<Integer> stagesVersionTweek = MixpanelAPI.intTweak("RA_stages_version", 0, 0, 99);
    private static Tweak<Integer> bonusCollectorVersionTweek = MixpanelAPI.intTweak("RA_bonus_collector_version", 0, 0, 99);
    private static Tweak<Integer> currencyExchangeVersionTweek = MixpanelAPI.intTweak("RA_currency_exchange_version", 0, 0, 99);
    private static Tweak<Integer> missionsVersionTweek = MixpanelAPI.intTweak("missions_version", 0, 0, 99);


    @Override
    protected void onCreate(Bundle bundle)
    {
        Log.i("Unity","onCreate readyactivity");
        // The statics are set first so the static bridge methods and the helpers see this
        // activity's context and Mixpanel instance.
        context = getApplicationContext();

        activity = this;

        FirebaseApp.initializeApp(context);
        // getInstance returns the Mixpanel instance for this token and context; it is handed to
        // the messages helper together with this activity.
        mixpanel = MixpanelAPI.getInstance(context, "YOUR_MIXPANEL_TOKEN");
        readyInAppMessages.SetMixpanel(mixpanel);
        readyInAppMessages.SetActivity(activity);

        // Logs only whether a Firebase instance id object exists.
        Log.i("Unity", Boolean.toString(FirebaseInstanceId.getInstance() != null));

        // The launch intent is handled before super.onCreate starts Unity; if SetupDeepLink has
        // not run yet, the link is only stored in LastURL for GetDeepLinkLastURL to read later.
        HandleIntent(getIntent());

        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        // Flush pending Mixpanel events before the activity goes away
        readyInAppMessages.Close(mixpanel);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.i("Unity","onNewIntent readyactivity");
        // A link delivered to an already running activity takes the same path; once Setup has run,
        // it is sent straight to Unity.
        HandleIntent(intent);
        super.onNewIntent(intent);
    }

    private void HandleIntent(Intent intent)
    {
        String action = intent.getAction();
        Uri data = intent.getData();
        // Both a URI and a non-blank action are required; an intent with action "  " or with no
        // data is ignored, and the previous LastURL is kept.
        if (data != null && !isNullOrBlank(action)) {
            readyDeepLink.OnDeepLink(action, data);
        }
    }

    private boolean isNullOrBlank(String param)
    {
        // trim removes the spaces before the length check, so " " counts as blank.
        return param == null || param.trim().length() == 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the contacts request code is handled; any other code is ignored.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_READ_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the first result is checked, so when several permissions are requested,
                    // the load depends on the first one alone.
                    readyTelephony.onLoadContactsAllowed(activity);
                }
            }
        }
    }

    public static void SetupDeepLink(final String objectName){
        readyDeepLink.Setup(objectName);
    }

    /**
     * Returns null until a deep link has been handled in this process.
     */
    public static String GetDeepLinkLastURL(){
        return readyDeepLink.LastURL;
    }

    public static String GetCurrency(){
        return readyTelephony.getCurrency(context);
    }

    /**
     * Delegates with the index unchanged; the returned contact type is nested in ReadyTelephony.
     */
    public static ReadyTelephony.NativeAdressBookContact RequestContactChunked(int index){
        return readyTelephony.requestContactChunked(index);
    }

    /**
     * Uses the static activity, so it acts on whichever activity ran onCreate last.
     */
    public static void LoadContacts(){
        readyTelephony.loadContacts(activity);
    }

    public static void Alias(final String alias){
        readyInAppMessages.Alias(alias);
    }

    public static void Identify(final String identify){
        readyInAppMessages.Identify(identify);
    }

    /**
     * Each primitive overload boxes its value to Integer, Double, Float or Boolean for the single
     * Object-typed helper method.
     */
    public static void Set(final String property, final String value){
        readyInAppMessages.Set(property, value);
    }

    public static void Set(final String property, final int value){
        readyInAppMessages.Set(property, value);
    }

    public static void Set(final String property, final double value){
        readyInAppMessages.Set(property, value);
    }

    public static void Set(final String property, final float value){
        readyInAppMessages.Set(property, value);
    }

    public static void Set(final String property, final boolean value){
        readyInAppMessages.Set(property, value);
    }

    /**
     * The SetOnce overloads mirror Set but leave an existing profile value unchanged.
     */
    public static void SetOnce(final String property, final String value){
        readyInAppMessages.SetOnce(property, value);
    }

    public static void SetOnce(final String property, final int value){
        readyInAppMessages.SetOnce(property, value);
    }

    public static void SetOnce(final String property, final double value){
        readyInAppMessages.SetOnce(property, value);
    }

    public static void SetOnce(final String property, final float value){
        readyInAppMessages.SetOnce(property, value);
    }

    public static void SetOnce(final String property, final boolean value){
        readyInAppMessages.SetOnce(property, value);
    }

    public static void Track(final String eventName){
        readyInAppMessages.Track(eventName);
    }

    public static void TrackMap(final String eventName,  final HashMap<String, Object> properties){
        readyInAppMessages.TrackMap(eventName, properties);
    }

    public static void Increment (final String property, final double value){
        readyInAppMessages.Increment(property, value);
    }

    /**
     * Unlike Set, Register has matching overloads in the helper, each of which wraps the value in
     * a JSONObject.
     */
    public static void Register (final String property, final String value){
        readyInAppMessages.Register(property, value);
    }
    public static void Register (final String property, final int value){
        readyInAppMessages.Register(property, value);
    }
    public static void Register (final String property, final double value){
        readyInAppMessages.Register(property, value);
    }
    public static void Register (final String property, final float value){
        readyInAppMessages.Register(property, value);
    }
    public static void Register (final String property, final boolean value){
        readyInAppMessages.Register(property, value);
    }


    public static void CheckMessages()
    {
        readyInAppMessages.CheckMessages();
    }

    public static void CheckABExperiments()
    {
        readyInAppMessages.CheckABExperiments();
    }

    /**
     * Sends queued events now rather than waiting for Mixpanel's own schedule; the log line runs
     * even if the flush failed, because the helper swallows errors.
     */
    public static void Flush()
    {
        readyInAppMessages.Flush();
        Log.i("Unity", "Flush");
    }

    /**
     * Each getter reads the tweak's current value and unboxes it to int.
     */
    public static int StoreVersion()
    {
        return storeVersionTweek.get();
    }

    public static int LobbyVersion()
    {
        return lobbyVersionTweek.get();
    }

    public static int SubScreenVersion()
    {
        return subScreenTweek.get();
    }

    public static int AdvertisementVersion()
    {
        return advertisementVersionTweek.get();
    }

    public static int AdFrequency()
    {
        return adFrequencyTweek.get();
    }

    public static int RegistrationFlowVersion(){
        return registrationFlowVersionTweek.get();
    }
    public static int ContactsBannerVersion(){
        return contactsBannerVersionTweek.get();
    }
    public static int InitialBalanceVersion(){
        return initialBalanceVersionTweek.get();
    }
    public static int StagesVersion(){
        return stagesVersionTweek.get();
    }
    public static int BonusCollectorVersion(){
        return bonusCollectorVersionTweek.get();
    }
    public static int CurrencyExchangeVersion(){
        return currencyExchangeVersionTweek.get();
    }
    public static int MissionsVersion(){
        return missionsVersionTweek.get();
    }

    /**
     * Returns 0 for null or any non-Number, and otherwise the number's double value; for example,
     * a Long 5 gives 5.0.
     */
    private static Double AsDouble(Object o) {
        double doubleObj = 0;
        if (o instanceof Number) {
            doubleObj = ((Number) o).doubleValue();
        }
        return doubleObj;
    }

}
