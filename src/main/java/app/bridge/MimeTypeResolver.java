package app.bridge;

import android.webkit.MimeTypeMap;

import com.garvora.shell.MainActivity;

import java.io.Serializable;
import java.util.Set;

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
     * Transient, so it is null after deserialization and is filled again on first use.
     */
    public transient MimeTypeResolver cachedStrategy;
    public final int flags;
    public final boolean topLevel;

    /**
     * topLevel and flags are always false and 0 here, so strategy() always takes its second
     * branch.
     */
    public MimeTypeResolver(MainActivity mainActivity, String str, String str2, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.name = str;
        this.signature = str2;
        this.topLevel = false;
        this.flags = 0;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                Intrinsics.checkNotNullParameter(str, "p0");
                MainActivity mainActivity = (MainActivity) this.activity;
                Set set = MainActivity.hostingDomains;
                // getClass only forces a null check on the activity; the lookup never uses it.
                mainActivity.getClass();
                return MimeTypeMap.getSingleton().getExtensionFromMimeType(str);
            case 1:
                String str2 = (String) obj;
                Intrinsics.checkNotNullParameter(str2, "p0");
                MainActivity mainActivity2 = (MainActivity) this.activity;
                Set set2 = MainActivity.hostingDomains;
                mainActivity2.getClass();
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(str2);
            case 2:
                String str3 = (String) obj;
                Intrinsics.checkNotNullParameter(str3, "p0");
                MainActivity mainActivity3 = (MainActivity) this.activity;
                Set set3 = MainActivity.hostingDomains;
                mainActivity3.getClass();
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(str3);
            case 3:
                String str4 = (String) obj;
                Intrinsics.checkNotNullParameter(str4, "p0");
                MainActivity mainActivity4 = (MainActivity) this.activity;
                Set set4 = MainActivity.hostingDomains;
                mainActivity4.getClass();
                return MimeTypeMap.getSingleton().getExtensionFromMimeType(str4);
            default:
                String str5 = (String) obj;
                Intrinsics.checkNotNullParameter(str5, "p0");
                MainActivity mainActivity5 = (MainActivity) this.activity;
                Set set5 = MainActivity.hostingDomains;
                mainActivity5.getClass();
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(str5);
        }
    }

    public final KDeclarationContainer strategy() {
        if (this.topLevel) {
            return Reflection.getOrCreateKotlinPackage(MainActivity.class);
        }
        return Reflection.getOrCreateKotlinClass(MainActivity.class);
    }

    /**
     * Equality compares name, signature, flags, activity and strategy() but not kind, so resolvers
     * that differ only in kind are equal.
     */
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof MimeTypeResolver) {
            if (this.name.equals(((MimeTypeResolver) obj).name) && this.signature.equals(((MimeTypeResolver) obj).signature) && this.flags == ((MimeTypeResolver) obj).flags && Intrinsics.areEqual(this.activity, ((MimeTypeResolver) obj).activity) && strategy().equals(((MimeTypeResolver) obj).strategy())) {
                return true;
            }
        } else {
            if (obj instanceof MimeTypeResolver) {
                MimeTypeResolver reflected = this.cachedStrategy;
                if (reflected == null) {
                    this.cachedStrategy = this;
                    reflected = this;
                }
                return obj.equals(reflected);
            }
        }
        return false;
    }

    /**
     * Hash is (strategy * 31 + name) * 31 + signature. Leaving out kind, flags and activity stays
     * consistent with equals.
     */
    public final int hashCode() {
        strategy();
        return this.signature.hashCode() + ((this.name.hashCode() + (strategy().hashCode() * 31)) * 31);
    }

    /**
     * cachedStrategy becomes this on first use, so the local text is always built. "<init>" gives
     * the constructor message, and any other name gives "function <name> ...".
     */
    public final String toString() {
        MimeTypeResolver reflected = this.cachedStrategy;
        if (reflected == null) {
            this.cachedStrategy = this;
            reflected = this;
        }
        if (reflected != this) {
            return reflected.toString();
        }
        String str = this.name;
        return "<init>".equals(str) ? "constructor (Kotlin reflection is not available)" : "function " + str + " (Kotlin reflection is not available)";
    }
}
