/*
 * Implements a Kotlin one-argument function whose behavior is chosen by kind. Kind 0 maps a file
 * extension to a MIME type. Kind 1 tests whether a header name is Authorization or Cookie,
 * ignoring case. Kind 2 reads NFC tag info. Kind 3 and every kind above 4 rewrite a regex match so
 * that its captured URL points at the local proxy path. Kind 4 runs the href pattern inside one
 * matched tag and hands each attribute to a new kind-5 instance, so the two work together as
 * nested Regex.replace callbacks.
 */
package app.bridge;

import android.net.Uri;
import android.nfc.Tag;
import android.text.Html;
import android.webkit.MimeTypeMap;

import java.util.Locale;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

public final class ContentMapper implements Function1 {
    /**
     * Chooses the branch in invoke. Any value other than 0 to 4 falls to the default branch, which
     * behaves like kind 3.
     */
    public final int kind;

    public ContentMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (this.kind) {
            case 0: {
                String extension = (String) argument;
                Intrinsics.checkNotNullParameter(extension, "it");
                // The platform MIME map returns null for an extension it does not know, so callers
                // must accept a null result.
                return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            case 1: {
                String header = (String) argument;
                Intrinsics.checkNotNull(header);
                Locale locale = Locale.ROOT;
                // Locale.ROOT makes the lowercasing independent of the device locale, so
                // "AUTHORIZATION" still matches "authorization" under any locale.
                String lowerCase = header.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                boolean credentialHeader = true;
                if (!lowerCase.equals("authorization")) {
                    if (!lowerCase.equals("cookie")) {
                        credentialHeader = false;
                    }
                }
                return Boolean.valueOf(credentialHeader);
            }
            case 2: {
                Tag tag = (Tag) argument;
                Intrinsics.checkNotNullParameter(tag, "tag");
                // The fixed "read" argument is the only mode this mapper ever passes to the tag
                // reader.
                return NfcController.readTagInfo(tag, "read");
            }
            case 3: {
                MatchResult matchResult = (MatchResult) argument;
                Intrinsics.checkNotNullParameter(matchResult, "m");
                // Groups 1 to 3 must all exist in the pattern that produced the match, or get
                // throws IndexOutOfBoundsException.
                Object prefix = matchResult.getGroupValues().get(1);
                Object quote = matchResult.getGroupValues().get(2);
                // Group 3 is HTML-unescaped, then encoded. For example, a&amp;b becomes
                // /__fhta_proxy?u=a%26b. Group 2 serves as both the opening and the closing quote.
                String proxied = "/__fhta_proxy?u=" + Uri.encode(Html.fromHtml(matchResult.getGroupValues().get(3), Html.FROM_HTML_MODE_LEGACY).toString());
                Object closingQuote = matchResult.getGroupValues().get(2);
                return "" + prefix + quote + proxied + closingQuote;
            }
            case 4: {
                MatchResult matchResult = (MatchResult) argument;
                Intrinsics.checkNotNullParameter(matchResult, "tag");
                Regex regex = PatternHolder.hrefAttrPattern;
                String tagText = matchResult.getValue();
                // Only the matched tag text is rewritten, with each href attribute in it passed
                // through kind 5.
                return regex.replace(tagText, new ContentMapper(5));
            }
            default: {
                // Same rewrite as kind 3. Kind 4 reaches it by passing kind 5 for each href
                // attribute.
                MatchResult matchResult = (MatchResult) argument;
                Intrinsics.checkNotNullParameter(matchResult, "m");
                Object prefix = matchResult.getGroupValues().get(1);
                Object quote = matchResult.getGroupValues().get(2);
                String proxied = "/__fhta_proxy?u=" + Uri.encode(Html.fromHtml(matchResult.getGroupValues().get(3), Html.FROM_HTML_MODE_LEGACY).toString());
                Object closingQuote = matchResult.getGroupValues().get(2);
                return "" + prefix + quote + proxied + closingQuote;
            }
        }
    }

    /**
     * The controller argument is ignored. This constructor only fixes kind at 2, so invoke reads
     * the tag.
     */
    public ContentMapper(NfcController nfcController) {
        this.kind = 2;
    }
}
