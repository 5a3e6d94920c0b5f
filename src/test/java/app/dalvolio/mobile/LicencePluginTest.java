/*
 * Checks the Licence plugin's two hashes against SHA-256 values worked out in the test. certSha256
 * hashes one signing certificate chosen from the package's signing info, which the test swaps in
 * through the shadow package manager. deviceHash hashes the device's Android id joined to a fixed
 * salt.
 */
package app.dalvolio.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicencePluginTest {

    private static final String SALT = "examplevendor-licence-v1:app.dalvolio.mobile";

    /**
     * Lower-case hex with two digits per byte, so 64 characters for SHA-256.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Replaces the package's signing info: apkSigners is the current signer set and history is the
     * rotation lineage, with null meaning none.
     */
    private static void signers(Page page, Signature[] apkSigners, Signature[] history) {
        PackageInfo info = shadowOf(page.activity.getPackageManager()).getInternalMutablePackageInfo("app.dalvolio.mobile");
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(apkSigners);
        shadowOf(info.signingInfo).setPastSigningCertificates(history);
    }

    @Test
    public void certSha256HashesTheLastSigningCertificate() throws Exception {
        Page page = Page.launch();
        Signature old = new Signature(new byte[] {1, 2, 3});
        Signature current = new Signature(new byte[] {4, 5, 6});

        // One signer that rotated its key: the current certificate ends the history.
        signers(page, new Signature[] {current}, new Signature[] {old, current});
        // When there is a lineage, the last certificate in it is hashed.
        assertEquals(sha256(current.toByteArray()), Page.data(page.call("Licence", "certSha256", "{}")).getString("sha256"));

        // Several signers: the last of them.
        signers(page, new Signature[] {current, old}, null);
        // Without a lineage, the last of the current signers is hashed, which is old here.
        assertEquals(sha256(old.toByteArray()), Page.data(page.call("Licence", "certSha256", "{}")).getString("sha256"));

        signers(page, new Signature[0], null);
        // No signers at all gives an empty string, not a failed call.
        assertEquals("", Page.data(page.call("Licence", "certSha256", "{}")).getString("sha256"));
    }

    @Test
    public void deviceHashSaltsTheAndroidId() throws Exception {
        Page page = Page.launch();
        Settings.Secure.putString(page.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The hashed input is the id, a bar and then the salt, encoded as UTF-8.
        assertEquals(sha256(("9774d56d682e549c|" + SALT).getBytes(StandardCharsets.UTF_8)),
                Page.data(page.call("Licence", "deviceHash", "{}")).getString("hash"));

        Settings.Secure.putString(page.activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // A null id counts as empty, leaving only the bar and the salt.
        assertEquals(sha256(("|" + SALT).getBytes(StandardCharsets.UTF_8)),
                Page.data(page.call("Licence", "deviceHash", "{}")).getString("hash"));
    }
}
