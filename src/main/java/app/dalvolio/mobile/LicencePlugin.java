/*
 * Exposes two device facts to JS as lowercase hex SHA-256 strings, one from the package's signing
 * certificate and one from ANDROID_ID joined with a fixed salt. Both plugin methods reduce
 * failures to a fixed reject code and share sha256Hex, which is public and static together with
 * certHash so other native code can compute the same values.
 */
package app.dalvolio.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * LicencePlugin — exposes two device facts for licence checks: the build's
 * signing-certificate SHA-256 and a salted hash of the device's ANDROID_ID.
 * Both are computed natively from facts the device supplies:
 *
 *  • certSha256: hashes the certificate this build was signed with, so
 *    re-signing the app with another key changes the value.
 *
 *  • deviceHash: hashes ANDROID_ID with a per-product salt, so the raw
 *    identifier never leaves the device.
 */
@CapacitorPlugin(name = "Licence")
public class LicencePlugin extends Plugin {

  // Per-product salt for the device hash; changing it changes every device hash.
  private static final String SALT = "examplevendor-licence-v1:app.dalvolio.mobile";

  /** Lowercase hex SHA-256 of the certificate this build is signed with. */
  @PluginMethod
  public void certSha256(PluginCall call) {
    try {
      JSObject out = new JSObject();
      // Any exception from certHash rejects with NO_CERT; a build that reports no signer still
      // resolves, with an empty string.
      out.put("sha256", certHash(getContext()));
      call.resolve(out);
    } catch (Exception e) {
      call.reject("NO_CERT");
    }
  }

  /** Lowercase hex salted SHA-256 of the ANDROID_ID. */
  @PluginMethod
  @SuppressLint("HardwareIds")
  public void deviceHash(PluginCall call) {
    try {
      String id = Settings.Secure.getString(
          getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
      // A missing ANDROID_ID is hashed as empty rather than rejecting.
      if (id == null) id = "";
      JSObject out = new JSObject();
      // The hashed input is the id, a "|" separator, then SALT, encoded as UTF-8.
      out.put("hash", sha256Hex((id + "|" + SALT).getBytes(StandardCharsets.UTF_8)));
      call.resolve(out);
    } catch (Exception e) {
      call.reject("NO_ID");
    }
  }

  /**
   * SHA-256 (lowercase hex) of this build's signing certificate — the LAST in
   * the signer list. Returns "" when no signer is reported.
   */
  public static String certHash(Context ctx)
      throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
    PackageManager pm = ctx.getPackageManager();
    Signature[] sigs;
    // SigningInfo and GET_SIGNING_CERTIFICATES exist from API 28; older releases fall back to the
    // signatures field.
    if (Build.VERSION.SDK_INT >= 28) {
      PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
          PackageManager.GET_SIGNING_CERTIFICATES);
      SigningInfo si = pi.signingInfo;
      if (si.hasMultipleSigners()) {
        sigs = si.getApkContentsSigners();
      } else {
        // With one signer, the rotation history lists certificates from original to current, so
        // the last entry taken below is the current signing certificate.
        sigs = si.getSigningCertificateHistory();
      }
    } else {
      PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
          PackageManager.GET_SIGNATURES);
      sigs = pi.signatures;
    }
    if (sigs == null || sigs.length == 0) return "";
    // Always hashes the final array entry, whichever of the three sources filled the array.
    return sha256Hex(sigs[sigs.length - 1].toByteArray());
  }

  public static String sha256Hex(byte[] bytes) throws NoSuchAlgorithmException {
    byte[] d = MessageDigest.getInstance("SHA-256").digest(bytes);
    StringBuilder sb = new StringBuilder();
    // Formatter prints a negative byte as its unsigned value, e.g. -1 as "ff", so 32 digest bytes
    // always give 64 hex characters.
    for (byte b : d) sb.append(String.format("%02x", b));
    return sb.toString();
  }
}
