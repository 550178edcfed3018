package app.bridge;

import android.webkit.MimeTypeMap;

import com.garvora.shell.MainActivity;

import java.io.Serializable;
import java.util.Objects;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

/**
 * MimeTypeMap lookups picked by kind. Kinds 0 and 3 map a MIME type to an extension, and all other
 * kinds map an extension to a MIME type. A missing entry gives null.
 */
public final class MimeTypeResolver implements Function1, Serializable {
    public final int kind;
    public final Object activity;
    public final String name;
    public final String signature;
    /**
     * The cached function reference (always this). Transient, so it is null after deserialization
     * and is filled again on first use.
     */
    public transient MimeTypeResolver cachedReference;
    public final int flags;
    public final boolean topLevel;

    /**
     * topLevel and flags are always false and 0 here, so owner() always takes its second
     * branch.
     */
    public MimeTypeResolver(MainActivity activity, String name, String signature, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.name = name;
        this.signature = signature;
        this.topLevel = false;
        this.flags = 0;
    }

    @Override
    public final Object invoke(Object key) {
        switch (this.kind) {
            case 0: {
                String mimeType = (String) key;
                Intrinsics.checkNotNullParameter(mimeType, "p0");
                // requireNonNull only forces a null check on the activity; the lookup never uses it.
                Objects.requireNonNull(this.activity);
                return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }
            case 1: {
                String extension = (String) key;
                Intrinsics.checkNotNullParameter(extension, "p0");
                Objects.requireNonNull(this.activity);
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            case 2: {
                String extension = (String) key;
                Intrinsics.checkNotNullParameter(extension, "p0");
                Objects.requireNonNull(this.activity);
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            case 3: {
                String mimeType = (String) key;
                Intrinsics.checkNotNullParameter(mimeType, "p0");
                Objects.requireNonNull(this.activity);
                return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            }
            default: {
                String extension = (String) key;
                Intrinsics.checkNotNullParameter(extension, "p0");
                Objects.requireNonNull(this.activity);
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
        }
    }

    public final KDeclarationContainer owner() {
        if (this.topLevel) {
            return Reflection.getOrCreateKotlinPackage(MainActivity.class);
        }
        return Reflection.getOrCreateKotlinClass(MainActivity.class);
    }

    /**
     * Equality compares name, signature, flags, activity and owner() but not kind, so resolvers
     * that differ only in kind are equal.
     */
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof MimeTypeResolver) {
            if (this.name.equals(((MimeTypeResolver) other).name) && this.signature.equals(((MimeTypeResolver) other).signature) && this.flags == ((MimeTypeResolver) other).flags && Intrinsics.areEqual(this.activity, ((MimeTypeResolver) other).activity) && owner().equals(((MimeTypeResolver) other).owner())) {
                return true;
            }
        } else {
            if (other instanceof MimeTypeResolver) {
                MimeTypeResolver reference = this.cachedReference;
                if (reference == null) {
                    this.cachedReference = this;
                    reference = this;
                }
                return other.equals(reference);
            }
        }
        return false;
    }

    /**
     * Hash is (owner * 31 + name) * 31 + signature. Leaving out kind, flags and activity stays
     * consistent with equals.
     */
    public final int hashCode() {
        return this.signature.hashCode() + ((this.name.hashCode() + (owner().hashCode() * 31)) * 31);
    }

    /**
     * cachedReference becomes this on first use, so the local text is always built. "<init>" gives
     * the constructor message, and any other name gives "function <name> ...".
     */
    public final String toString() {
        MimeTypeResolver reference = this.cachedReference;
        if (reference == null) {
            this.cachedReference = this;
            reference = this;
        }
        if (reference != this) {
            return reference.toString();
        }
        return "<init>".equals(this.name) ? "constructor (Kotlin reflection is not available)" : "function " + this.name + " (Kotlin reflection is not available)";
    }
}
