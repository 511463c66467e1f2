/*
 * Static helpers with no shared state. They provide hashing and HMAC as lowercase hex, the AES
 * decryption used for the config, and readers for device, package, locale, memory and CPU facts.
 * Several readers return null, or 0 for the CPU rate, when a platform call fails, so callers must
 * allow for missing values. The crypto methods throw instead.
 */
package com.obterex.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes, the config's cipher, and facts about the device and the game.
 */
public class DeviceUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int IV_LENGTH = 16;

    public static String md5(String text) {
        try {
            // Returns 32 lowercase hex characters. Every Java platform must provide MD5, so the
            // checked exception is rethrown as unchecked.
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encryptHmacSha256(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
        // Returns 64 hex characters: the 32-byte HMAC-SHA256 of the UTF-8 data, keyed with the
        // UTF-8 bytes of the key.
        return toHex(mac.doFinal(data.getBytes(UTF_8)));
    }

    /**
     * Reverses the config server's encryption: Base64 of a 16-byte IV followed by the
     * AES/CBC/PKCS5Padding cipher text, keyed by the MD5 digest of the game key.
     */
    public static String decryptAES(String encrypted, String gameKey) throws Exception {
        byte[] data = Base64.decode(encrypted, Base64.DEFAULT);
        // An MD5 digest is 16 bytes, so the key is AES-128 whatever the length of the game key.
        byte[] key = MessageDigest.getInstance("MD5").digest(gameKey.getBytes(UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
        // Decrypts only the bytes after the IV. A wrong game key or altered data usually fails the
        // padding check and throws to the caller.
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF_8);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff maps negative bytes to 0-255, and %02x pads to two digits, so byte
            // -1 gives "ff" and 10 gives "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static String getAndroidId(Context context) {
        if (context == null) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getMacAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            return info == null ? null : info.getMacAddress();
        } catch (Exception e) {
            // Any failure, including a null context or a missing Wi-Fi service, gives null.
            return null;
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 ask only for the basic PackageInfo of the app's own package, which is enough
            // for versionName and versionCode.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getGameVersionName(Context context) {
        PackageInfo info = context == null ? null : getPackageInfo(context);
        return info == null ? null : info.versionName;
    }

    public static String getGameVersionCode(Context context) {
        PackageInfo info = context == null ? null : getPackageInfo(context);
        // The integer version code as text, e.g. 42 becomes "42".
        return info == null ? null : String.valueOf(info.versionCode);
    }

    public static String getDeviceName() {
        // Manufacturer and model joined by a single space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getOsName() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }

    public static String getCurrentTimeZone() {
        // A zone ID such as "America/New_York", not an offset.
        return TimeZone.getDefault().getID();
    }

    /**
     * Available memory in MB, or null when it can't be read.
     */
    public static String getSystemAvailableMemorySize() {
        try {
            // Needs a current activity. Without one, the NullPointerException is caught and null
            // is returned.
            ActivityManager activityManager = (ActivityManager) ContextUtils.getCurrentActivity()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // Integer division truncates to whole MB, e.g. 1073741823 bytes gives "1023".
            return String.valueOf(memoryInfo.availMem / (1024 * 1024));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This process's share of the CPU time since boot, in percent, from /proc; 0 when unknown.
     */
    public static float getProcessCpuRate() {
        try {
            long total = 0;
            // The first line of /proc/stat is the aggregate cpu line. Skipping the token that
            // starts with cpu leaves only tick counts to add up.
            for (String value : readFirstLine("/proc/stat").trim().split("\\s+")) {
                if (!value.startsWith("cpu")) {
                    total += Long.parseLong(value);
                }
            }
            String[] stat = readFirstLine("/proc/self/stat").split("\\s+");
            // Indices 13 and 14 of the /proc/self/stat line are the process's user and system CPU
            // time in clock ticks.
            long process = Long.parseLong(stat[13]) + Long.parseLong(stat[14]);
            // Float math keeps fractions, so 250 process ticks out of 10000 total gives 2.5. A
            // zero total returns 0 instead of dividing by zero.
            return total == 0 ? 0 : 100f * process / total;
        } catch (Exception e) {
            // Unreadable files and unexpected formats all end here with 0.
            return 0;
        }
    }

    private static String readFirstLine(String path) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            return reader.readLine();
        } finally {
            // Runs even when readLine throws. An empty file returns null, and the caller's trim()
            // then throws, giving the 0 result.
            reader.close();
        }
    }
}
