/*
 * Reads src/main/AndroidManifest.xml from the working directory and checks that a permission
 * element declares each of the two names from the generated Manifest class.
 */
package com.zalvebex.unitytest;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class ManifestTest {

	@Test
	public void appManifestDeclaresBothPermissions() throws Exception {
		String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
		for (String name : new String[] { Manifest.permission.C2D_MESSAGE, Manifest.permission.RECEIVE_ADM_MESSAGE }) {
			// (?s) lets .* span newlines, and the dots in each name are escaped so they match only
			// literal dots.
			assertTrue(name, manifest.matches("(?s).*<permission\\s+android:name=\"" + name.replace(".", "\\.") + "\".*"));
		}
	}
}
