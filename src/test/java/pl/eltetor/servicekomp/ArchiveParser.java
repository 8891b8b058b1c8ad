package pl.eltetor.servicekomp;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The phone's package parser for an APK file, as far as the host JVM can run it: the framework
 * reads the package and version, and the signer comes from the APK's verified JAR signature
 * (the framework's own signature check needs the phone's runtime).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveParser extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) return info;
        try (JarFile apk = new JarFile(path, true)) {
            CodeSigner[] signers = null;
            for (Enumeration<JarEntry> entries = apk.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = apk.getInputStream(entry)) { in.readAllBytes(); }
                CodeSigner[] these = entry.getCodeSigners();
                if (these == null || signers != null && !Arrays.equals(these, signers)) return null;
                signers = these;
            }
            if (signers == null || signers.length != 1) return null;
            info.signatures = new Signature[]{new Signature(signers[0].getSignerCertPath().getCertificates().get(0).getEncoded())};
            return info;
        } catch (Exception e) {
            return null;
        }
    }
}
