/*
 * Stores boolean audio-routing choices, each in its own private SharedPreferences file named after
 * its single key, and turns them into AudioManager calls. applySettingsMethod reads the stored
 * flags and applies them to the system AudioManager. When DefaultSetting is set, it ignores the
 * other flags. disableDefaultMode clears that flag so the individual choices take effect on the
 * next apply. The other helpers report overlay permission, Bluetooth headset connection and
 * whether a service is running. Writes use apply(), so a getter in the same process sees the new
 * value at once, while the disk write finishes in the background.
 */
package audioswitch.disable.headphone.widget.Utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

public class PreferenceUtils {

    public static String LogTag="HHHH";
    public static String EXTRA_MSG="extra_msg";
    /**
     * Each setter and getter pair uses the same string for the file name and the key, so changing
     * the string on only one side of a pair makes the getter fall back to its default.
     */
    public static void setDefaultSetting(Context context,boolean isDefault){
        SharedPreferences sharedPreferences=context.getSharedPreferences("DefaultSetting",context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("DefaultSetting",isDefault);
        editor.apply();
    }
    /**
     * Defaults to true when never written, so a fresh install takes the default branch of
     * applySettingsMethod until disableDefaultMode is called.
     */
    public static Boolean getDefaultSetting(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences("DefaultSetting",context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("DefaultSetting",true);
    }

    public static void setMicroPhoneState(Context context,boolean isMicroPhone){
        SharedPreferences sharedPreferences=context.getSharedPreferences("MicroPhoneState",context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("MicroPhoneState",isMicroPhone);
        editor.apply();
    }

    /**
     * Defaults to false, which means the microphone is muted in the custom branch unless this was
     * explicitly set to true.
     */
    public static Boolean getMicroPhoneState(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences("MicroPhoneState",context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("MicroPhoneState",false);
    }

    public static void setSpeakerEnable(Context context,Boolean isSpeaker){
        SharedPreferences sharedPreferences=context.getSharedPreferences("SpeakerEnable",context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("SpeakerEnable",isSpeaker);
        editor.apply();
    }

    /**
     * Defaults to false; applySettingsMethod can also set this to true itself when the earpiece
     * flag is on.
     */
    public static Boolean getSpeakerEnable(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences("SpeakerEnable",context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("SpeakerEnable",false);
    }

    public static void setWiredHeadPhone(Context context,Boolean isWired){
        SharedPreferences sharedPreferences=context.getSharedPreferences("WiredHeadPhone",context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("WiredHeadPhone",isWired);
        editor.apply();
    }

    public static Boolean getWiredHeadPhone(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences("WiredHeadPhone",context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("WiredHeadPhone",false);
    }

    public static void setWirelessHeadPhone(Context context,Boolean isWireless){
        SharedPreferences sharedPreferences=context.getSharedPreferences("WirelessHeadPhone",context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("WirelessHeadPhone",isWireless);
        editor.apply();
    }

    public static Boolean getWirelessHeadPhone(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences("WirelessHeadPhone",context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("WirelessHeadPhone",false);
    }

    /**
     * Read by applySettingsMethod before the headphone flags and takes priority over them.
     */
    public static void setEarpieceDisable(Context context,Boolean isEarpieceDisable){
        SharedPreferences sharedPreferences=context.getSharedPreferences("EarpieceDisable",context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("EarpieceDisable",isEarpieceDisable);
        editor.apply();
    }

    public static Boolean getEarpieceDisable(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences("EarpieceDisable",context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("EarpieceDisable",false);
    }

    /**
     * Defaults to false when never written, like every getter here except getDefaultSetting.
     */
    public static void setBluetoothSupport(Context context,boolean isBluetooth){
        SharedPreferences sharedPreferences=context.getSharedPreferences("BluetoothSupport",context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("BluetoothSupport",isBluetooth);
        editor.apply();
    }

    public static Boolean getBluetoothSupport(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences("BluetoothSupport",context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("BluetoothSupport",false);
    }

    /**
     * Stored in its own file, ChatHeadPref, which differs from the method name.
     */
    public static void setChatHeadPreference(Context context,boolean isChatHead){
        SharedPreferences sharedPreferences=context.getSharedPreferences("ChatHeadPref",context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("ChatHeadPref",isChatHead);
        editor.apply();
    }

    public static Boolean getChatHeadPreference(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences("ChatHeadPref",context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("ChatHeadPref",false);
    }

    /**
     * The custom branch works in a fixed order: microphone, speaker, earpiece, headphones, then a
     * speaker fallback. Later steps override the mode, SCO and speaker state set by earlier ones,
     * so reordering them changes the final route.
     */
    public static void applySettingsMethod(Context applicationContext) {
        AudioManager audioManager = (AudioManager) applicationContext.getSystemService(applicationContext.AUDIO_SERVICE);
        if (getDefaultSetting(applicationContext)) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            audioManager.setMicrophoneMute(false);
            audioManager.setWiredHeadsetOn(true);
            // Switches to communication mode before starting SCO, so a connected Bluetooth headset
            // replaces the speaker route chosen just above.
            if (isBluetoothHeadsetConnected()) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            }
        } else {
            // Sets the mode first so that the later mute and routing calls act on a
            // voice-communication mode.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (getMicroPhoneState(applicationContext)) {
                audioManager.setMicrophoneMute(false);
            } else {
                audioManager.setMicrophoneMute(true);
            }
            if (getSpeakerEnable(applicationContext)) {
                // Steps through three modes and ends in MODE_IN_CALL, then forces the speaker and
                // routes all audio there for the current mode.
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setSpeakerphoneOn(true);
                // The speaker branch keeps the MicroPhoneState choice applied just above.
                audioManager.setMicrophoneMute(!getMicroPhoneState(applicationContext));
                audioManager.setRouting(AudioManager.MODE_CURRENT, AudioManager.ROUTE_SPEAKER, AudioManager.ROUTE_ALL);
            } else {
                audioManager.setSpeakerphoneOn(false);
            }
            // Overrides the earlier microphone and speaker steps: it unmutes the microphone even
            // when MicroPhoneState is false, and it stores SpeakerEnable as true. Later calls
            // therefore also take the speaker branch, and the fallback below is skipped.
            if (getEarpieceDisable(applicationContext)) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setWiredHeadsetOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
                audioManager.setMicrophoneMute(false);
                audioManager.setSpeakerphoneOn(true);
                setSpeakerEnable(applicationContext,true);
            } else {
                // Example: wireless is true but no Bluetooth headset is connected, so the inner
                // else runs and turns the wired headset on even when the wired flag is false.
                if ((getWirelessHeadPhone(applicationContext)) || getWiredHeadPhone(applicationContext)) {
                    if (isBluetoothHeadsetConnected() && getWirelessHeadPhone(applicationContext)) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.startBluetoothSco();
                        audioManager.setBluetoothScoOn(true);
                    } else {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.stopBluetoothSco();
                        audioManager.setBluetoothScoOn(false);
                        audioManager.setWiredHeadsetOn(true);
                    }
                } else {
                    // Reached only when both headphone flags are false, so this block turns the
                    // wired headset off and stops SCO.
                    if (getWiredHeadPhone(applicationContext)) {
                        audioManager.stopBluetoothSco();
                        audioManager.setBluetoothScoOn(false);
                    } else {
                        audioManager.setWiredHeadsetOn(false);
                    }
                    if (getWirelessHeadPhone(applicationContext)) {
                        audioManager.startBluetoothSco();
                        audioManager.setBluetoothScoOn(true);
                    } else {
                        audioManager.stopBluetoothSco();
                        audioManager.setBluetoothScoOn(false);
                    }
                }
            }
            // Nothing selected: fall back to routing audio through the speaker
            if (!getMicroPhoneState(applicationContext)&&!getWiredHeadPhone(applicationContext)&&!getWirelessHeadPhone(applicationContext)&&!getSpeakerEnable(applicationContext)){
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setSpeakerphoneOn(true);
                audioManager.setRouting(AudioManager.MODE_CURRENT, AudioManager.ROUTE_SPEAKER, AudioManager.ROUTE_ALL);

            }
        }
    }

    /**
     * Writes only when the flag is currently true. Afterwards getDefaultSetting returns false, and
     * applySettingsMethod uses the individual flags.
     */
    public static void disableDefaultMode(Context applicationContext) {
        if (getDefaultSetting(applicationContext)) {
            setDefaultSetting(applicationContext,false);
        }
    }

    /**
     * Below API 23, overlay permission comes with installation, so true is returned without a
     * check. The annotation covers the API 23 call in the else branch.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context applicationContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.canDrawOverlays(applicationContext);
        }
    }

    /**
     * The short-circuit order avoids calling methods on a null adapter. Returns false on devices
     * without Bluetooth, with Bluetooth off, or when the headset profile is not connected.
     */
    public static boolean isBluetoothHeadsetConnected(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                && mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_CONNECTED;
    }
    /**
     * Compares the fully qualified class name with each running service and returns on the first
     * match. From API 26, getRunningServices lists only the caller's own services, so this only
     * detects services of this app.
     */
    public static boolean isMyServiceRunning(Context context,Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
