/*
 * Extends Robolectric's runner so that, when a config file is named by the test class's AppConfig
 * annotation or the shell.config property, Robolectric loads a resource package built at start:
 * app then test assets are copied into a fresh temporary directory, the config file overwrites
 * fhta/config.json there, and aapt packages it with the app's manifest and resources.
 */
package com.garvora.shell;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.stream.Stream;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric's runner, with the app's own manifest, resources and assets; a test class marked
 * {@link AppConfig} (or the launcher with -Dshell.config=FILE) gets those assets with its own
 * {@code fhta/config.json} (and the tests' pages under src/test/resources/assets), packaged by aapt as the build does.
 */
public class ShellRunner extends RobolectricTestRunner {
    /** A config file (path from the project's root) that replaces assets/fhta/config.json. */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface AppConfig {
        String value();
    }

    private final String configFile;

    public ShellRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        AppConfig marked = testClass.getAnnotation(AppConfig.class);
        // The annotation wins over the property; both are read once, when the runner is
        // constructed.
        configFile = marked != null ? marked.value() : System.getProperty("shell.config");
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Properties props = super.getBuildSystemApiProperties();
        // An empty value counts as none, so -Dshell.config= keeps the default packaging.
        if (configFile == null || configFile.isEmpty()) return props;
        try {
            Path assets = Files.createTempDirectory("shell-assets");
            // The app's assets, then the tests' own pages (src/test/resources/assets) beside them.
            for (String dir : new String[] {"src/main/assets", "src/test/resources/assets"}) {
                Path source = new File(dir).toPath();
                if (!Files.isDirectory(source)) continue;
                try (Stream<Path> files = Files.walk(source)) {
                    for (Path p : (Iterable<Path>) files::iterator) {
                        // Mirrors each path at the same relative location; Files.walk yields a
                        // directory before its contents, so folders exist before files land in
                        // them, and a test asset replaces an app asset of the same name.
                        Path to = assets.resolve(source.relativize(p).toString());
                        if (Files.isDirectory(p)) Files.createDirectories(to);
                        else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // Copied last so it replaces any config.json from either tree; Files.copy creates no
            // parent directories, so fhta must exist in the copied assets.
            Files.copy(new File(configFile).toPath(), assets.resolve("fhta/config.json"),
                    StandardCopyOption.REPLACE_EXISTING);
            File apk = File.createTempFile("shell-resources", ".ap_");
            Process aapt = new ProcessBuilder("aapt", "package", "-f",
                    "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-A", assets.toString(),
                    "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                    .inheritIO().start();
            // A non-zero aapt exit aborts runner setup instead of falling back to the default
            // resources.
            if (aapt.waitFor() != 0) throw new IOException("aapt failed for " + configFile);
            Properties copy = new Properties();
            copy.putAll(props);
            // Set on a new Properties object, leaving the one from super untouched.
            copy.setProperty("android_resource_apk", apk.getPath());
            return copy;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
