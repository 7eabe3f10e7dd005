/*
 * Sets up the app process inside onCreate, in this order: crash reporting, the shared AppState,
 * the TokTv SDK callbacks, then push notifications. The SDK uses two inner classes.
 * MatchDataProvider turns AppState.currentMatch into a MatchInfo on request, and NavigationHandler
 * opens the login or logout screen. Incoming push payloads are flattened from JSON into a string
 * map and handed to PushManager. A successful push registration also passes its device token to
 * PushManager.
 */
package tv.tok.realmadridchina;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UHandler;
import com.umeng.message.entity.UMessage;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import tv.tok.MatchInfoProvider;
import tv.tok.TokTv;
import tv.tok.LoginUiListener;
import tv.tok.model.MatchInfo;
import tv.tok.realmadridchina.soldanor.Match;
import tv.tok.realmadridchina.push.PushManager;
import tv.tok.realmadridchina.ui.activities.LoginActivity;
import tv.tok.realmadridchina.ui.activities.LogoutActivity;

public class Application extends MultiDexApplication {

    /**
     * The application context is kept for callbacks that may run when no activity is available to
     * start screens from.
     */
    private Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        /* this triggers the initialization of Crashlytics */
        Fabric.with(this, new Crashlytics());

        /* some shortcuts for code */
        appContext = getApplicationContext();

        /* initialize app state */
        AppState.config = AppConfig.fromContext(this);
        AppState.language = "zh";
        AppState.teamId = appContext.getString(R.string.team_id);

        /* register the SDK callbacks */
        TokTv.setSdkListener(new NavigationHandler());
        TokTv.setMatchInfoProvider(new MatchDataProvider());
        // Both callbacks are set before onApplicationCreate, so they are already in place when the
        // SDK initializes.
        TokTv.onApplicationCreate(this);

        /* initialize push notifications */
        final PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.setMessageHandler(new UHandler() {
            @Override
            public void handleMessage(Context context, UMessage uMessage) {
                Map<String, String> map = new HashMap<>();
                String custom = uMessage.custom;
                // A null or empty custom payload leaves the map empty, and
                // PushManager.handlePushData then ignores it.
                if (!TextUtils.isEmpty(custom)) {
                    try {
                        JSONObject obj = new JSONObject(custom);
                        Iterator<String> anItr = obj.keys();
                        while (anItr.hasNext()) {
                            String key = anItr.next();
                            // Every value is stored as its toString. For example,
                            // {"type":"notification","n":3} yields type -> notification and n ->
                            // 3, while nested objects arrive as JSON text.
                            String value = obj.get(key).toString();
                            map.put(key, value);
                        }
                    } catch (Exception ex) {
                        // On a parse error, any keys read before the failure stay in the map and
                        // are still forwarded.
                        Log.e("RMC.Application", "error decoding JSON: " + custom, ex);
                    }
                }
                PushManager.handlePushData(context, map);
            }
        });
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String s) {
                AppState.logDebug("RMC.Application", "push registration succeeded, token: " + s);
                // The registration token is handed on to the TokTv SDK through PushManager.
                PushManager.registerToken(appContext, s);
            }

            @Override
            public void onFailure(String s, String s1) {
                Log.e("RMC.Application", "push registration failure: " + s + " " + s1);
            }
        });

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        TokTv.onApplicationTerminate(this);
    }

    private class MatchDataProvider implements MatchInfoProvider {
        @Override
        public MatchInfo getMatchInfo() {
            Match match = AppState.currentMatch;
            // The SDK gets null while no match has been stored in AppState.
            if (match == null) return null;

            MatchInfo result = new MatchInfo();
            result.matchKey = match.matchKey;
            result.homeScorers = match.homeScorers;
            result.matchDay = match.matchDay;
            result.stadium = match.stadium;
            result.dateTime = match.datetime;
            result.competition = match.competition;
            result.homeName = match.homeName;
            result.awayName = match.awayName;
            result.homeLogoUrl = match.homeLogoURL;
            result.awayLogoUrl = match.awayLogoURL;
            // Scores, away scorers and the home manager name are copied only when showStats is
            // set. Otherwise those fields stay as a new MatchInfo has them, and showStats is not
            // set.
            if (match.showStats) {
                result.awayScore = match.awayScore;
                result.homeScore = match.homeScore;
                result.awayScorers = match.awayScorers;
                result.homeManagerLastName = match.homeManagerLastName;
                result.showStats = true;
            }
            return result;
        }
    }

    private class NavigationHandler implements LoginUiListener {

        @Override
        public void onLoginRequested() {
            // The last entry in AppState.activities is used as the launching activity, so the
            // login screen opens in its task. With no tracked activity, the screen starts from the
            // application context, which needs FLAG_ACTIVITY_NEW_TASK.
            if (AppState.activities.size() > 0) {
                Activity anActivity = AppState.activities.get(AppState.activities.size() - 1);
                Intent anIntent = new Intent(anActivity, LoginActivity.class);
                anActivity.startActivity(anIntent);
            } else {
                Intent anIntent = new Intent(appContext, LoginActivity.class);
                anIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(anIntent);
            }
        }

        @Override
        public void onLogoutRequested() {
            // Uses the same choice of launching context as onLoginRequested, but opens
            // LogoutActivity.
            if (AppState.activities.size() > 0) {
                Activity anActivity = AppState.activities.get(AppState.activities.size() - 1);
                Intent anIntent = new Intent(anActivity, LogoutActivity.class);
                anActivity.startActivity(anIntent);
            } else {
                Intent anIntent = new Intent(appContext, LogoutActivity.class);
                anIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(anIntent);
            }
        }

    }

}
