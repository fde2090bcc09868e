/*
 * Exercises PreferenceUtils under Robolectric from three angles. First, each boolean choice must
 * persist in a SharedPreferences file named after its key. Second, applySettingsMethod must turn
 * the stored choices into AudioManager mode, speakerphone, microphone mute, wired-headset and
 * Bluetooth SCO state. Third, the helper checks for overlay permission, headset connection and
 * running services must follow the simulated system state. Audio tests change preferences, call
 * applySettingsMethod and then read the result through assertAudio. Because Bluetooth is simulated
 * by the shadow adapter, connectHeadset must run before the apply call that should see a headset.
 */
package audioswitch.disable.headphone.widget.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import java.util.Collections;
import java.util.function.BiConsumer;
import java.util.function.Function;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilsTest {

    /**
     * Every test reads and writes preferences and audio state through this one application
     * context.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    @Test
    public void keepsEachChoiceInItsOwnPreferencesFile() {
        // With nothing stored, default mode reads as on, while every other choice below reads as
        // off.
        assertTrue(PreferenceUtils.getDefaultSetting(context));
        PreferenceUtils.setDefaultSetting(context, false);
        assertFalse(PreferenceUtils.getDefaultSetting(context));
        // The raw read falls back to true, so getting false proves the value was written to the
        // file named DefaultSetting under the key of the same name.
        assertFalse(context.getSharedPreferences("DefaultSetting", Context.MODE_PRIVATE).getBoolean("DefaultSetting", true));

        // Each pair is checked against the preferences file whose name equals its key, for example
        // ChatHeadPref for the chat-head choice.
        assertKept("MicroPhoneState", PreferenceUtils::setMicroPhoneState, PreferenceUtils::getMicroPhoneState);
        assertKept("SpeakerEnable", PreferenceUtils::setSpeakerEnable, PreferenceUtils::getSpeakerEnable);
        assertKept("WiredHeadPhone", PreferenceUtils::setWiredHeadPhone, PreferenceUtils::getWiredHeadPhone);
        assertKept("WirelessHeadPhone", PreferenceUtils::setWirelessHeadPhone, PreferenceUtils::getWirelessHeadPhone);
        assertKept("EarpieceDisable", PreferenceUtils::setEarpieceDisable, PreferenceUtils::getEarpieceDisable);
        assertKept("BluetoothSupport", PreferenceUtils::setBluetoothSupport, PreferenceUtils::getBluetoothSupport);
        assertKept("ChatHeadPref", PreferenceUtils::setChatHeadPreference, PreferenceUtils::getChatHeadPreference);
    }

    /**
     * Passing the key as the assertion message names which choice failed. The raw read at the end
     * falls back to false, so only a real write of true to that file can pass it.
     */
    private void assertKept(String key, BiConsumer<Context, Boolean> setter, Function<Context, Boolean> getter) {
        assertFalse(key, getter.apply(context));
        setter.accept(context, true);
        assertTrue(key, getter.apply(context));
        assertTrue(key, context.getSharedPreferences(key, Context.MODE_PRIVATE).getBoolean(key, false));
    }

    @Test
    public void defaultModeRoutesThroughScoOnlyWhileHeadsetConnected() {
        // In default mode with no headset, the expected result is normal mode, speaker on,
        // microphone live, wired flag on and SCO off.
        PreferenceUtils.applySettingsMethod(context);
        assertAudio(AudioManager.MODE_NORMAL, true, false, true, false);

        connectHeadset();
        PreferenceUtils.applySettingsMethod(context);
        // A connected headset switches the result to in-communication mode and turns SCO on, with
        // the other flags unchanged.
        assertAudio(AudioManager.MODE_IN_COMMUNICATION, true, false, true, true);
    }

    @Test
    public void customPathFallsBackToSpeakerWhenNothingIsSelected() {
        // Leaving default mode with every choice still false is expected to give in-call mode,
        // speaker on and microphone muted.
        PreferenceUtils.disableDefaultMode(context);
        PreferenceUtils.applySettingsMethod(context);
        assertAudio(AudioManager.MODE_IN_CALL, true, true, false, false);
    }

    @Test
    public void customPathFollowsMicrophoneAndSpeakerChoices() {
        PreferenceUtils.disableDefaultMode(context);
        PreferenceUtils.setMicroPhoneState(context, true);
        PreferenceUtils.applySettingsMethod(context);
        // With only the microphone chosen, the speaker is off and the microphone stays live.
        assertAudio(AudioManager.MODE_IN_COMMUNICATION, false, false, false, false);

        // The speaker branch keeps the chosen microphone on.
        PreferenceUtils.setSpeakerEnable(context, true);
        PreferenceUtils.applySettingsMethod(context);
        assertAudio(AudioManager.MODE_IN_CALL, true, false, false, false);
    }

    @Test
    public void disabledEarpieceTurnsSpeakerOnAndKeepsThatChoice() {
        PreferenceUtils.disableDefaultMode(context);
        PreferenceUtils.setWiredHeadPhone(context, true);
        PreferenceUtils.setEarpieceDisable(context, true);
        PreferenceUtils.applySettingsMethod(context);
        // The wired choice alone would leave the speaker off, but the disabled earpiece forces it
        // on.
        assertAudio(AudioManager.MODE_IN_COMMUNICATION, true, false, false, false);
        // The forced speaker is also written back as the stored speaker choice, so later reads see
        // it.
        assertTrue(PreferenceUtils.getSpeakerEnable(context));
    }

    @Test
    public void headphonesUseScoOnlyForWirelessChoiceWithConnectedHeadset() {
        PreferenceUtils.disableDefaultMode(context);
        PreferenceUtils.setWirelessHeadPhone(context, true);
        PreferenceUtils.applySettingsMethod(context);
        // Choosing wireless without a connected headset leaves SCO off, mutes the microphone and
        // keeps the wired flag on.
        assertAudio(AudioManager.MODE_IN_COMMUNICATION, false, true, true, false);

        connectHeadset();
        PreferenceUtils.setWirelessHeadPhone(context, false);
        PreferenceUtils.setWiredHeadPhone(context, true);
        PreferenceUtils.applySettingsMethod(context);
        // A connected headset alone is not enough for SCO when only the wired choice is set.
        assertAudio(AudioManager.MODE_IN_COMMUNICATION, false, true, true, false);

        PreferenceUtils.setWirelessHeadPhone(context, true);
        PreferenceUtils.applySettingsMethod(context);
        // SCO turns on only once the wireless choice and a connected headset coincide.
        assertAudio(AudioManager.MODE_IN_COMMUNICATION, false, true, true, true);
    }

    /**
     * Parameters follow the order the flags are read: mode, speaker, microphone mute, wired
     * headset, SCO.
     */
    private void assertAudio(int mode, boolean speakerOn, boolean microphoneMuted, boolean wiredOn, boolean scoOn) {
        assertEquals(mode, audioManager.getMode());
        assertEquals(speakerOn, audioManager.isSpeakerphoneOn());
        assertEquals(microphoneMuted, audioManager.isMicrophoneMute());
        assertEquals(wiredOn, audioManager.isWiredHeadsetOn());
        assertEquals(scoOn, audioManager.isBluetoothScoOn());
    }

    /**
     * Both steps are needed, because a connected profile on a disabled adapter does not count as a
     * headset.
     */
    private static void connectHeadset() {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
    }

    @Test
    public void disableDefaultModeLeavesItOnceAndForAll() {
        PreferenceUtils.disableDefaultMode(context);
        assertFalse(PreferenceUtils.getDefaultSetting(context));
        // A second call leaves the setting off rather than toggling it back on.
        PreferenceUtils.disableDefaultMode(context);
        assertFalse(PreferenceUtils.getDefaultSetting(context));
    }

    @Test
    public void canDrawOverlaysFollowsThePermission() {
        // The overlay permission is a static shadow flag, so each check reflects the value set
        // just before it.
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(PreferenceUtils.canDrawOverlays(context));
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(PreferenceUtils.canDrawOverlays(context));
    }

    @Test
    public void headsetCountsOnlyWhenBluetoothIsOnAndConnected() {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        // Connection is set before enabling to show that the profile state alone does not count.
        adapter.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        adapter.setEnabled(false);
        assertFalse(PreferenceUtils.isBluetoothHeadsetConnected());

        adapter.setEnabled(true);
        assertTrue(PreferenceUtils.isBluetoothHeadsetConnected());

        adapter.setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(PreferenceUtils.isBluetoothHeadsetConnected());

        // With Bluetooth reported as unsupported, the check still answers false.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(PreferenceUtils.isBluetoothHeadsetConnected());
    }

    @Test
    public void findsARunningServiceByItsClassName() {
        // A single fake running-service entry for IntentService is installed on the shadow
        // ActivityManager.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, IntentService.class);
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setServices(Collections.singletonList(running));

        assertTrue(PreferenceUtils.isMyServiceRunning(context, IntentService.class));
        // Service is a superclass of IntentService, yet it does not match, so the lookup compares
        // the exact class name rather than the type.
        assertFalse(PreferenceUtils.isMyServiceRunning(context, Service.class));
    }
}
