/*
 * Collects static helpers for audio recording and playback. They map a bitrate to encoder quality
 * levels, probe the device for a working sample rate and channel layout, and read exact duration
 * and bitrate from a recorded file. They also build time-stamped recording file names and format
 * times, byte counts and text for display. Several helpers read or write persisted settings
 * through App.getAppSettings() or load string arrays through App.getContext().
 * getSuggestedAudioConfig runs the device probe only when either of its two stored values is 0,
 * then saves the result. Pro access is granted when a licence package installed from a store
 * installer is found or any of three stored upgrade flags is set.
 */
package com.ixvevex.asr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixvevex.asr.model.AudioConfig;
import com.ixvevex.asr.model.FileNameFormat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Suppresses deprecation warnings for older platform APIs used below, such as NetworkInfo and
 * StatFs block counts.
 */
@SuppressWarnings("deprecation")
public class AppHelper {
    /**
     * Matches any single character that is not one of the narrow glyphs listed; textWidth deletes
     * these matches so that only the narrow characters remain to be counted.
     */
    private static final String NON_THIN = "[^iIl1\\.,']";
    /**
     * Log tag shared by every helper here, set to the fully qualified class name.
     */
    static String tag = AppHelper.class.getName();

    /**
     * Used by isValiEmail with matches(), so the whole string must fit: 1 to 256 local-part
     * characters, an @, a domain label that starts with a letter or digit, then one or more
     * dot-separated labels.
     */
    private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
            );


    /**
     * Sends at debug level; every helper in this class logs through this wrapper.
     */
    public static void Log(String tag, String msg) {
        Log.d(tag, msg);
    }

    /**
     * Formats both values with the same formatter and joins them with " / ". For example, 65000
     * and 180000 give "00:01:05 / 00:03:00". The API 9 and newer path is chosen when SDK_INT is
     * above FROYO.
     */
    public static String getPlayedTime(long millis, long countdownInterval) {
        String result = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            result = formatIntervalApi9(millis) + " / " + formatIntervalApi9(countdownInterval);
        else
            result = formatIntervalBelow9(millis) + " / " + formatIntervalBelow9(countdownInterval);

        return result;
    }

    /**
     * Portrait is requested only when it is not already the requested orientation. Otherwise
     * UNSPECIFIED hands the choice back to the system.
     */
    public static void setActivityOrientation(Activity a, boolean alwaysPortrait) {

        Log(tag, "alwaysPortrait is: " + alwaysPortrait);
        if (alwaysPortrait) {
            if (a.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * The level falls as bitrate rises, from 8 for a bitrate of 8 down to 0 for 320. Any unlisted
     * bitrate, such as 100, keeps the default 5, which is also the value for 64.
     */
    public static int getFlacQuality(int mBitRate) {
        int flacQuality = 5;
        switch (mBitRate) {
            case 8:
                flacQuality = 8;
                break;
            case 16:
                flacQuality = 7;
                break;
            case 32:
                flacQuality = 6;
                break;
            case 64:
                flacQuality = 5;
                break;
            case 96:
                flacQuality = 4;
                break;
            case 128:
                flacQuality = 3;
                break;
            case 192:
                flacQuality = 2;
                break;
            case 256:
                flacQuality = 1;
                break;
            case 320:
                flacQuality = 0;
                break;
        }

        return flacQuality;
    }

    /**
     * Maps a bitrate to a quality between -0.1 and 0.9. The tested values are distinct, so at most
     * one if matches. Unlisted bitrates such as 100 keep 0.4, the same as 128, and 8, 16 and 32
     * all give -0.1.
     */
    public static float getVorbisQuality(int mBitRate) {
        float vorbisQuality = 0.4f;

        if (mBitRate == 320)
            vorbisQuality = 0.9f;

        if (mBitRate == 256)
            vorbisQuality = 0.8f;

        if (mBitRate == 192)
            vorbisQuality = 0.6f;

        if (mBitRate == 128)
            vorbisQuality = 0.4f;

        if (mBitRate == 96)
            vorbisQuality = 0.2f;

        if (mBitRate == 64)
            vorbisQuality = 0.0f;

        if (mBitRate == 32)
            vorbisQuality = -0.1f;

        if (mBitRate == 16)
            vorbisQuality = -0.1f;

        if (mBitRate == 8)
            vorbisQuality = -0.1f;

        return vorbisQuality;
    }

    /*
     * Check Other APP installed
     */
    public static boolean isAppInstalled(String uri, Context c) {
        PackageManager pm = c.getPackageManager();
        boolean app_installed = false;
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, so reaching the
            // next line proves the package exists; the returned info itself is not used.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /*
     * GET APP VERSION AS STRING
     */
    public static String getAppVersion(Context ctx) {
        // Stays empty when the lookup throws; the exception is printed and not rethrown.
        String app_ver = "";
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            app_ver = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return app_ver;
    }

    public static void showProWarning(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.license);
        // Yes opens the store listing through buyMeIntent; No only dismisses the dialog.
        builder.setMessage(R.string.premium_feature).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                buyMeIntent(ctx);
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).show();
    }

    public static boolean allowUploadBySize(long length, long sizeLimit) {
        // The limit is inclusive, so a length equal to sizeLimit is allowed.
        return !(length > sizeLimit);
    }

    /**
     * Shortens text to about max width units, ending at a word boundary with "...". For "hello
     * world foo bar" with max 10, the start is the space at 5 (lastIndexOf up to 7). Trying up to
     * the space at 11 gives "hello world..." of width 11, which is not below 10, so the result is
     * "hello...". When text is wider than max, max must be at least 3 for the substring calls.
     */
    public static String ellipsize(String text, int max) {
        if (textWidth(text) <= max)
            return text;

        // Start by chopping off at the word before max
        // This is an over-approximation due to thin-characters...
        int end = text.lastIndexOf(' ', max - 3);

        // Just one long word. Chop it off.
        if (end == -1)
            return text.substring(0, max - 3) + "...";

        // Step forward as long as textWidth allows.
        int newEnd = end;
        // The loop runs at least once and keeps the last end whose extended prefix plus "..." was
        // narrower than max; when no space is left it tries the full length.
        do {
            end = newEnd;
            newEnd = text.indexOf(' ', end + 1);

            // No more spaces.
            if (newEnd == -1)
                newEnd = text.length();

        } while (textWidth(text.substring(0, newEnd) + "...") < max);

        return text.substring(0, end) + "...";
    }

    /**
     * Counts narrow characters as half width: length minus half the number of narrow characters,
     * with integer division. For "Hello", the two l's give 5 - 1 = 4. The dots of "..." are narrow
     * too.
     */
    private static int textWidth(String str) {
        return str.length() - str.replaceAll(NON_THIN, "").length() / 2;
    }

    public static String cpuInfo() {
        String s;
        try {
            // System.getProperty returns null for an unset key, and the resulting
            // NullPointerException is caught below, giving "N/A".
            s = System.getProperty("os.arch").toUpperCase(Locale.US);
        } catch (Exception e) {
            e.printStackTrace();
            s = "N/A";
        }
        return s;
    }

    public static Integer tryParseInteger(String s, int defaultValue) {
        int result = defaultValue;
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for bad text, so
            // both cases return defaultValue.
            result = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            result = defaultValue;
        }
        return result;
    }

    public static void buyMeIntent(final Context activity) {
        try {
            // Opens the store's details page for the pro package through a market: URI.
            Intent i =
                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppSettings.PRO_PACKAGE_NAME));
            // NO_HISTORY keeps the store screen out of the back stack once the user leaves it;
            // CLEAR_WHEN_TASK_RESET drops it when the task is reset.
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            activity.startActivity(i);
        } catch (Exception e) {
            // market app not installed
            Toast.makeText(activity, R.string.no_market, Toast.LENGTH_LONG).show();
        }
        // Runs after the try/catch, so the button-press event is sent whether or not the store
        // could be opened.
        Tracker mTracker = ((App) App.getContext()).getTracker();
        mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel("buy_me_button").build());
    }

    /**
     * Returns the number of true values, but stops counting once it passes 2, so the result is at
     * most 3. Any exception is printed and the count reached so far is returned.
     */
    public static int hasSparseBooleanArrayGotMorethanOneTrue(SparseBooleanArray array) {
        int count = 0;
        try {
            int len = array.size();
            int i = 0;
            while (i < len) {
                if (array.valueAt(i)) {
                    count++;
                    if (count > 2) {
                        break;
                    }
                }
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;

    }

    /**
     * Hours wrap modulo 24, so 90,000,000 ms (25 h) gives "01:00:00". The digits follow the
     * default locale.
     */
    public static String millisecondsToHours(long millis) {
        int seconds = (int) (millis / 1000) % 60;
        int minutes = (int) ((millis / (1000 * 60)) % 60);
        int hours = (int) ((millis / (1000 * 60 * 60)) % 24);
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
    }

    public static boolean isNullOrEmpty(String value) {
        return (value == null || value.length() == 0);
    }

    public static String getMime(String path) {
        String mimeToUse = "audio/*";
        if (path.endsWith(".3gp")) {
            mimeToUse = "audio/3gpp";
        } else if (path.endsWith(".amr")) {
            mimeToUse = "audio/amr";
        } else if (path.endsWith(".mp4")) {
            mimeToUse = "audio/mp4";
        } else if (path.endsWith(".aac")) {
            mimeToUse = "audio/x-aac";
        } else if (path.endsWith(".wav")) {
            mimeToUse = "audio/x-wav";
        } else if (path.endsWith(".ogg")) {
            mimeToUse = "audio/ogg";
        } else if (path.endsWith(".mp3")) {
            mimeToUse = "audio/mpeg";
        } else if (path.endsWith(".flac")) {
            mimeToUse = "audio/flac";
        }

        return mimeToUse;
    }

    public static boolean isConnectedViaWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Tolerates a missing ConnectivityManager or a missing Wi-Fi network entry by reporting
        // not connected.
        NetworkInfo networkInfo = null;
        if (cm != null)
            networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        boolean connected = false;
        if (networkInfo == null)
            connected = false;
        else
            connected = networkInfo.isConnected();

        return connected;
    }

    public static boolean isOnline(Context c) {
        ConnectivityManager cm =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns true whenever an active network is reported, without calling isConnected on it.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null;
    }

    /**
     * Get recording format based on file extention
     *
     * @param path
     * @return Matching entry of the recording formats array, or empty string if none matches
     */
    public static String getRecordingFormat(String path) {
        Log(tag, "Getting recording format");
        // Upper-cases the path so that its extension can match the entries of the RecordingFormats
        // array; for example, "/x/rec.wav" yields "WAV". The match is exact, so an entry that
        // differs only in case will not match.
        String fileName = path.toUpperCase(Locale.US);
        String ret = "";
        String[] formats = App.getContext().getResources().getStringArray(R.array.RecordingFormats);

        for (String format : formats) {
            if (format.equals(getFileExtSimple(fileName))) {
                ret = format;
                break;
            }
        }
        Log(tag, "Recording format is: " + ret);
        return ret;
    }

    public static void addToMusicLib(Context ctx, Boolean addToLib, String folder) {
        // A ".nomedia" file in a folder tells the Android media scanner to skip it. Deleting the
        // file exposes the recordings to media libraries, and creating it hides them.
        File nomediaFile = new File(folder, ".nomedia");

        Log(tag, "add to library: " + addToLib);
        Log(tag, "nomediaFile: " + nomediaFile.getAbsolutePath());
        try {
            if (addToLib) {

                if (nomediaFile.exists()) {
                    nomediaFile.delete();
                    Log(tag, "Deleted");
                }
            } else {

                if (!nomediaFile.exists()) {
                    nomediaFile.createNewFile();
                    Log(tag, "created");
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * With echo cancelling on, API 11 and above use VOICE_COMMUNICATION, and older devices use
     * MIC. With it off, a "MIC" preference gives MIC; any other preference gives CAMCORDER from
     * API 7 on and MIC before that. fromUserPreference must be non-null when echo cancelling is
     * off.
     */
    @SuppressLint("InlinedApi")
    public static int getAudioSource(Boolean ECHO_CANCLER_ON, String fromUserPreference) {
        int audioSource = MediaRecorder.AudioSource.CAMCORDER;

        if (ECHO_CANCLER_ON) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                Log(tag, "AudioSource is VOICE_COMMUNICATION");
            } else {
                audioSource = MediaRecorder.AudioSource.MIC;
                Log(tag, "AudioSource is MIC");
            }
        } else {
            if (fromUserPreference.equals("MIC")) {
                audioSource = MediaRecorder.AudioSource.MIC;
                Log(tag, "AudioSource is MIC");
            } else {

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR_MR1) {
                    audioSource = MediaRecorder.AudioSource.MIC;
                    Log(tag, "AudioSource is MIC");
                } else {
                    audioSource = MediaRecorder.AudioSource.CAMCORDER;
                    Log(tag, "AudioSource is CAMCORDER");
                }
            }
        }
        return audioSource;
    }

    /**
     * Returns the text after the last dot, or "" when there is no dot or the only dot is the first
     * character. For example, "REC.WAV" gives "WAV" and ".nomedia" gives "".
     */
    public static String getFileExtSimple(String fileName) {
        String extension = "";

        int i = fileName.lastIndexOf('.');
        if (i > 0) {
            extension = fileName.substring(i + 1);
        }
        return extension;
    }

    /**
     * Check record format is safe for Gain and Pause methods
     */
    public static boolean doesRecordingFormatSupportGainAndPause(String format) {

        String[] BasicRecordingFormatsDoesNotSupportGainAndPause = App.getContext()
                .getResources().getStringArray(R.array.BasicRecordingFormatsDoesNotSupportGainAndPause);

        boolean ret = true;
        // The comparison is exact and case-sensitive; a format absent from the array counts as
        // supporting gain and pause.
        for (int i = 0; i < BasicRecordingFormatsDoesNotSupportGainAndPause.length; i++) {
            if (BasicRecordingFormatsDoesNotSupportGainAndPause[i].equals(format)) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /**
     * Any one of the four sources is enough. The three stored flags are read with false as the
     * fallback when unset.
     */
    public static boolean checkProLicenceInstaled(String amrPackageNamePro, Context c) {

        boolean isProLicenceInstaled = isProLicenceInstaled(amrPackageNamePro, c);
        boolean isUpgradedToFullByAppGratis = App.getAppSettings().getSettingBoolean("UPGRADED_BY_APPGRATIS", false);
        boolean isUpgradedToFullByAppOfTheDay = App.getAppSettings().getSettingBoolean("UPGRADED_TO_FULL_BY_APPOFTHEDAY", false);
        boolean isUpgradedToFullByPromo = App.getAppSettings().getSettingBoolean("UPGRADED_TO_FULL_BY_PROMO", false);

        return isProLicenceInstaled || isUpgradedToFullByAppGratis || isUpgradedToFullByAppOfTheDay || isUpgradedToFullByPromo;
    }

    /*
     * Check if pro licence installed
     */
    private static boolean isProLicenceInstaled(String uri, Context c) {

        PackageManager pm = c.getPackageManager();
        boolean app_installed = false;
        try {
            // Throws NameNotFoundException when the package is absent, which is reported as not
            // installed.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            String installationSource = pm.getInstallerPackageName(uri);

            // A null installer, for a package not installed through a store installer, counts as
            // not licensed. Only the two installer names listed are accepted.
            if (installationSource == null) {
                app_installed = false;
            } else {
                if (installationSource.equals("com.google.android.feedback") || installationSource.equals("com.android.vending")) {
                    app_installed = true;
                } else {
                    app_installed = false;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Gets duration in millis based on file. Exact if possible or rough if not
     *
     * @param file     File
     * @param duration rough duration in millis
     * @return duration in millis
     */
    @SuppressLint("NewApi")
    public static long getDuration(File file, long duration) {
        // Exact metadata is tried only from GINGERBREAD_MR1 on; earlier devices always get the
        // rough value passed in.
        Log(tag, "Rough duration is: " + duration);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            try {

                // Fails for unreadable or unsupported files; the catch then releases the retriever
                // and the rough value is kept.
                metaRetriever.setDataSource(file.getPath());
                String exactDuration = metaRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                metaRetriever.release();

                Log(tag, "Exact duration is: " + exactDuration);
                // Rejects empty text, the literal "null" and anything with a minus sign. If the
                // metadata is null, the length() call throws and the catch keeps the rough value.
                // For "12345", the result is 12345.
                boolean returnExactDuration = exactDuration.length() != 0 && !exactDuration.equals("null") && !exactDuration.contains("-");

                if (returnExactDuration) {
                    Log(tag, "Returning exact duration");
                    duration = Long.parseLong(exactDuration);
                } else {
                    Log(tag, "Returning rough duration");
                }

            } catch (Exception e) {
                // Releases the retriever on the error path, because the release in the try block
                // is skipped when an earlier call throws.
                try {
                    metaRetriever.release();
                } catch (IOException ignored) {
                }
                e.printStackTrace();
                Log(tag, "Returning rough duration");
            }
        }
        return duration;
    }

    /**
     * Gets bitrate int based on file (exact) or input (rough) integer
     *
     * @param file        File
     * @param roughBitrate Rough bitrate
     * @return Bitrate from the file divided by 1000, or the rough bitrate
     */
    @SuppressLint("NewApi")
    public static int getBitrate(File file, int roughBitrate) {


        // Needs ICE_CREAM_SANDWICH or later; below that, roughBitrate is returned unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            try {
                metaRetriever.setDataSource(file.getPath());
                String exactBitrate = metaRetriever
                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                metaRetriever.release();

                // The metadata is in bits per second, so "128000" becomes 128. The int cast
                // applies before the division by 1000.
                if (exactBitrate != null)
                    roughBitrate = (int) Long.parseLong(exactBitrate) / 1000;
            } catch (Exception ex) {
                try {
                    metaRetriever.release();
                } catch (IOException ignored) {
                }
                ex.printStackTrace();
            }
        }
        return roughBitrate;
    }

    /**
     * Returns totally available storage space of given path.
     *
     * @param path Folder path
     * @return Byte
     */
    public static long getTotalAvaliableSpaceOfPath(String path) {
        long availableSpace = 0;
        try {
            File filesDir = new File(path);

            // Creates the folder first, because StatFs needs an existing path.
            if (!filesDir.exists())
                filesDir.mkdirs();

            StatFs stat = new StatFs(path);
            // Both factors are widened to long before multiplying, so 1,000,000 blocks of 4096
            // bytes give 4,096,000,000 instead of overflowing int. Any exception leaves the result
            // at 0.
            availableSpace = (long) stat.getAvailableBlocks()
                    * (long) stat.getBlockSize();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return availableSpace;
    }

    /**
     * Check and return if stored value exists, else measure and store it
     *
     * @param c Context
     * @return Return Maximum support SampleRate and AudioChannel
     */
    public static AudioConfig getSuggestedAudioConfig(Context c) {

        AudioConfig config = new AudioConfig();
        config.maxSamplingSupported = App.getAppSettings().getSettingInt("MAX_SAMPLE_RATE", 0);
        config.maxAudioChannelSupported = App.getAppSettings().getSettingInt("MAX_AUDIO_CHANNEL", 0);


        // A stored 0 means no probe has run yet; if either value is 0, both are measured again and
        // saved, so later calls read them without opening a recorder.
        if (config.maxSamplingSupported == 0 || config.maxAudioChannelSupported == 0) {

            config = suggestAudioConfig(c);
            Log(tag, "Suggested sample rate is: " + config.maxSamplingSupported);
            Log(tag, "Suggested audio channel  is: " + config.maxAudioChannelSupported);
            App.getAppSettings().saveSettingInt("MAX_SAMPLE_RATE", config.maxSamplingSupported);
            App.getAppSettings().saveSettingInt("MAX_AUDIO_CHANNEL", config.maxAudioChannelSupported);
        }
        return config;
    }

    /*
     * Attempts to find a sampling rate and channel config that works on the current device.
     */
    private static AudioConfig suggestAudioConfig(Context c) {

        // Fallback of 8000 Hz mono, returned when no combination initialises.
        AudioConfig conf = new AudioConfig();
        conf.maxSamplingSupported = 8000;
        conf.maxAudioChannelSupported = AudioFormat.CHANNEL_IN_MONO;

        // Rates run from highest to lowest, inside an outer loop that tries stereo first, so any
        // working stereo rate beats every mono rate. A device that records stereo only at 22050
        // gets 22050 stereo even if mono 44100 works.
        int[] samplingRate = {44100, 32000, 22050, 16000, 11025, 8000};
        int[] channelConfigs = {AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.CHANNEL_IN_MONO};

        for (int channelConfig : channelConfigs) {
            for (int rate : samplingRate) {
                Log(tag, "Trying samplerate: " + rate + " with channel " + channelConfig);

                try {

                    int bufferSize = AudioRecord.getMinBufferSize(rate,
                            channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                    // ERROR_BAD_VALUE means the platform rejects this rate and channel pair, so no
                    // recorder is built for it.
                    if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                                channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                                bufferSize);
                        // The first recorder that initialises decides the result; it is stopped
                        // and released before returning, so no recorder is left open.
                        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                            conf.maxSamplingSupported = rate;
                            conf.maxAudioChannelSupported = channelConfig;
                            recorder.stop();
                            recorder.release();
                            return conf;
                        }
                    } else {
                        Log(tag, "Incorrect buffer size. Continue sweeping Sampling Rate...");
                    }
                } catch (IllegalArgumentException e) {
                    // Thrown by the AudioRecord constructor for parameters the device refuses; the
                    // sweep continues with the next rate.
                    Log(tag, "The " + rate + "Hz Sampling Rate is not supported on this device");
                }
            }
        }
        return conf;
    }

    public static File getNewRecordingFilePath(String recordingFormat, String prefferedFolder) {

        // Creates the preferred folder if it is missing, so the returned file can be created in
        // it.
        File filesDir = new File(prefferedFolder);
        if (!filesDir.exists())
            filesDir.mkdirs();

        // Locale.US keeps the digits in the date-based name ASCII on every device locale. The
        // extension is lower-cased, so "WAV" becomes ".wav".
        SimpleDateFormat dateFormat = new SimpleDateFormat(FileNameFormat.getPattern(), Locale.US);
        Date date = new Date(System.currentTimeMillis());

        String filename = dateFormat.format(date);
        String fileExtention = recordingFormat.toLowerCase(Locale.US);

        // Make a filename from the date in the chosen file name format and the recording format
        filename = filename + "." + fileExtention;

        File parent = new File(prefferedFolder);
        return new File(parent, filename);
    }

    public static File getRecordingDirectory() {

        // Uses the stored folder setting, or the default folder when none is stored, and creates
        // it if missing.
        File recordingDirectory = new File(App.getAppSettings().getSettingString("RECORDING_FOLDER", AppSettings.DEFAULT_RECORDING_FOLDER));
        if (!recordingDirectory.exists()) {
            try {
                recordingDirectory.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return recordingDirectory;
    }

    // Convert 2 bytes to a short
    public static short getShortFromByte(byte lowByte, byte highByte) {
        // Little-endian: lowByte is the low byte and highByte the high byte. lowByte is masked so its
        // sign bit does not spread into the high byte. For example, 0xFF and 0x00 give 255, not
        // -1. highByte needs no mask because the cast to short keeps only the low 16 bits. For
        // example, 0x34 and 0x12 give 0x1234.
        return (short) ((lowByte & 0xff) | (highByte << 8));
    }

    // Convert a short to 2 bytes
    public static byte[] getByteFromShort(short x) {
        // Little-endian, the inverse of getShortFromByte: 0x1234 gives {0x34, 0x12}, and -1 gives
        // {0xFF, 0xFF}. The mask after the arithmetic shift drops the copied sign bits.
        byte[] bytes = new byte[2];
        bytes[0] = (byte) (x & 0xff);
        bytes[1] = (byte) (x >> 8 & 0xff);
        return bytes;
    }

    public static boolean isStorageReady() {
        // Returns true only for MEDIA_MOUNTED; read-only, removed, unmounted, unmountable and any
        // other state give false.
        String cardstatus = Environment.getExternalStorageState();
        if (cardstatus.equals(Environment.MEDIA_REMOVED)
                || cardstatus.equals(Environment.MEDIA_UNMOUNTED)
                || cardstatus.equals(Environment.MEDIA_UNMOUNTABLE)
                || cardstatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            return false;
        }
        if (cardstatus.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Values below one unit, including negatives, are printed as plain bytes.
        if (bytes < unit) return bytes + " B";
        // The exponent selects the prefix. With si false, 1536 gives exp 1, prefix "Ki" and "1.5
        // KiB". With si true, it gives "1.5 kB". Formatting uses the default locale, so the
        // decimal separator can vary.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static boolean isStorageReadable() {
        boolean mExternalStorageAvailable = false;
        // Readable means mounted either read-write or read-only; every other state returns false.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageAvailable = true;
        }

        return mExternalStorageAvailable;
    }

    /**
     * Format an interval of time.
     *
     * @param intervalInMilliseconds - time interval
     * @return String represendint milliseconds as [-][h]:mm:ss
     */
    public static String formatInterval(long intervalInMilliseconds) {
        // Uses the same version split as getPlayedTime.
        String formatedDate = null;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
            formatedDate = formatIntervalApi9(intervalInMilliseconds);
        } else {
            formatedDate = formatIntervalBelow9(intervalInMilliseconds);
        }

        return formatedDate;
    }

    /**
     * Subtracts whole hours, then whole minutes, before converting the remainder. For example,
     * 3,725,000 ms gives "01:02:05". Hours are not wrapped, so 25 h prints as "25:00:00".
     */
    @SuppressLint("NewApi")
    private static String formatIntervalApi9(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hours));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis - TimeUnit.HOURS.toMillis(hours)
                - TimeUnit.MINUTES.toMillis(minutes));
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * For a negative input, prints a leading "-" and formats the absolute value. For example,
     * -65000 gives "-00:01:05".
     */
    private static String formatIntervalBelow9(long millis) {

        StringBuilder buf = new StringBuilder(20);
        String sgn = "";

        if (millis < 0) {
            sgn = "-";
            millis = Math.abs(millis);
        }

        // Hours are not wrapped and may take more than two digits; minutes and seconds come from
        // the remainders within the hour and the minute.
        append(buf, sgn, 2, (millis / 3600000));
        append(buf, ":", 2, (millis % 3600000) / 60000);
        append(buf, ":", 2, (millis % 60000) / 1000);

        return buf.toString();
    }

    /**
     * Pads val with leading zeros to at least dgt digits. Each digit beyond the first uses up one
     * pad slot, so with dgt 2, 5 gives "05", 12 gives "12" and 123 gives "123", and nothing is
     * truncated.
     */
    private static void append(StringBuilder tgt, String pfx, int dgt, long val) {
        tgt.append(pfx);
        if (dgt > 1) {
            int pad = dgt - 1;
            for (long xa = val; xa > 9 && pad > 0; pad--) {
                xa /= 10;
            }
            for (int i = 0; i < pad; i++) {
                tgt.append('0');
            }
        }
        tgt.append(val);
    }

    /**
     * returns recording file based on current timestamp
     *
     * @throws IOException
     */
    public static File getRecordingFile() throws IOException {
        // The name is the current epoch milliseconds plus ".wav", with no parent folder, so the
        // path is relative to the process working directory.
        String recordingDirectory = String.valueOf(System.currentTimeMillis()) + ".wav";

        return new File(recordingDirectory);
    }

    /**
     * get timestamp
     *
     * @return the timestamp used
     */
    public static long getTimestamp() {
        // Milliseconds since boot, including time spent in deep sleep; this clock is not affected
        // by wall-clock changes.
        return SystemClock.elapsedRealtime();
    }

    public static boolean isValiEmail(String str) {
        // matches() requires the whole string to fit the pattern, not just a substring of it.
        Matcher matcher = EMAIL_ADDRESS_PATTERN.matcher(str);
        return matcher.matches();
    }

}
