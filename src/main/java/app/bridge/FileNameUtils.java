package app.bridge;

import app.shell.util.MatcherMatchResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.StringsKt;

public abstract class FileNameUtils {

    public static final Map<String, String> MIME_TYPES = MapsKt.mapOf(new Pair[]{new Pair("apk", "application/vnd.android.package-archive"), new Pair("apks", "application/octet-stream"), new Pair("xapk", "application/octet-stream"), new Pair("apkm", "application/octet-stream"), new Pair("aab", "application/octet-stream"), new Pair("obb", "application/octet-stream"), new Pair("zip", "application/zip"), new Pair("rar", "application/vnd.rar"), new Pair("7z", "application/x-7z-compressed"), new Pair("pdf", "application/pdf"), new Pair("mp3", "audio/mpeg"), new Pair("mp4", "video/mp4"), new Pair("jpg", "image/jpeg"), new Pair("jpeg", "image/jpeg"), new Pair("png", "image/png"), new Pair("webp", "image/webp"), new Pair("gif", "image/gif"), new Pair("txt", "text/plain"), new Pair("csv", "text/csv"), new Pair("json", "application/json")});

    public static String getExtension(String fileName) {
        int dotIndex = StringsKt.lastIndexOf(fileName, '.', StringsKt.getLastIndex(fileName), false);
        if (dotIndex <= 0 || dotIndex == fileName.length() - 1) {
            return null;
        }
        String substring = fileName.substring(dotIndex + 1);
        String lowerCase = substring.toLowerCase(Locale.ROOT);
        int length = lowerCase.length();
        if (1 <= length && length < 9) {
            for (int i = 0; i < lowerCase.length(); i++) {
                if (!Character.isLetterOrDigit(lowerCase.charAt(i))) {
                    return null;
                }
            }
            return lowerCase;
        }
        return null;
    }

    public static String getFileName(String url, String contentDisposition, String mimeType, kotlin.jvm.functions.Function1<? super String, ?> extensionForMime, kotlin.jvm.functions.Function1<? super String, ?> mimeForExtension) {
        String fileName;
        parse:
        {
            if (contentDisposition == null || StringsKt.isBlank(contentDisposition)) {
                fileName = null;
            } else {
                // Extended form: filename*=charset'language'value
                Matcher extendedMatcher = Pattern.compile("filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(contentDisposition);
                MatchResult extendedMatch;
                if (!extendedMatcher.find(0)) {
                    extendedMatch = null;
                } else {
                    extendedMatch = new MatcherMatchResult(extendedMatcher, contentDisposition);
                }
                if (extendedMatch != null) {
                    String charsetGroup = extendedMatch.getGroupValues().get(1);
                    String charset = StringsKt.isBlank(charsetGroup) ? "UTF-8" : charsetGroup;
                    Object decoded;
                    try {
                        decoded = percentDecode(StringsKt.trim(StringsKt.trim(extendedMatch.getGroupValues().get(2)).toString(), '"'), charset);
                    } catch (Throwable e) {
                        decoded = ResultKt.createFailure(e);
                    }
                    fileName = (String) (decoded instanceof Result.Failure ? null : decoded);
                    if (fileName != null && !StringsKt.isBlank(fileName)) {
                        break parse;
                    }
                }
                // Quoted form: filename="..." with backslash escapes
                Matcher quotedMatcher = Pattern.compile("filename\\s*=\\s*\"((?:[^\"\\\\]|\\\\.)*)\"", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(contentDisposition);
                MatchResult quotedMatch;
                if (!quotedMatcher.find(0)) {
                    quotedMatch = null;
                } else {
                    quotedMatch = new MatcherMatchResult(quotedMatcher, contentDisposition);
                }
                if (quotedMatch != null) {
                    CharSequence quotedGroup = quotedMatch.getGroupValues().get(1);
                    String unescaped = Pattern.compile("\\\\(.)").matcher(quotedGroup).replaceAll("$1");
                    if (!StringsKt.isBlank(unescaped)) {
                        if (StringsKt.contains(unescaped, '%', false)) {
                            Object decoded;
                            try {
                                decoded = percentDecode(unescaped, "UTF-8");
                            } catch (Throwable e) {
                                decoded = ResultKt.createFailure(e);
                            }
                            if (decoded instanceof Result.Failure) {
                                decoded = unescaped;
                            }
                            unescaped = (String) decoded;
                        }
                        fileName = unescaped;
                        break parse;
                    }
                }
                // Plain form: filename=value
                Matcher plainMatcher = Pattern.compile("filename\\s*=\\s*([^;\"]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(contentDisposition);
                MatchResult plainMatch;
                if (!plainMatcher.find(0)) {
                    plainMatch = null;
                } else {
                    plainMatch = new MatcherMatchResult(plainMatcher, contentDisposition);
                }
                if (plainMatch != null) {
                    fileName = StringsKt.trim(plainMatch.getGroupValues().get(1)).toString();
                    if (StringsKt.isBlank(fileName)) {
                        fileName = null;
                    } else {
                        if (StringsKt.contains(fileName, '%', false)) {
                            Object decoded;
                            try {
                                decoded = percentDecode(fileName, "UTF-8");
                            } catch (Throwable e) {
                                decoded = ResultKt.createFailure(e);
                            }
                            if (decoded instanceof Result.Failure) {
                                decoded = fileName;
                            }
                            fileName = (String) decoded;
                        }
                    }
                } else {
                    fileName = null;
                }
            }
        }
        if (fileName == null) {
            // Fall back to the last path segment of the URL
            if (StringsKt.startsWith(url, "data:", false) || StringsKt.startsWith(url, "blob:", false)) {
                fileName = null;
            } else {
                String withoutFragment = StringsKt.substringBefore(url, '#', url);
                String afterScheme = StringsKt.substringAfter(StringsKt.substringBefore(withoutFragment, '?', withoutFragment), "://", url);
                if (StringsKt.contains(url, "://", false)) {
                    afterScheme = StringsKt.substringAfter(afterScheme, '/', "");
                }
                String path = StringsKt.trimEnd(afterScheme, '/');
                String lastSegment = StringsKt.substringAfterLast(path, '/', path);
                if (!StringsKt.isBlank(lastSegment)) {
                    Object decoded;
                    try {
                        decoded = percentDecode(lastSegment, "UTF-8");
                    } catch (Throwable e) {
                        decoded = ResultKt.createFailure(e);
                    }
                    if (decoded instanceof Result.Failure) {
                        decoded = lastSegment;
                    }
                    fileName = (String) (StringsKt.isBlank((CharSequence) decoded) ? null : decoded);
                } else {
                    fileName = null;
                }
            }
        }
        if (fileName == null) {
            fileName = "download";
        }
        String safeName = sanitizeFileName(fileName);
        String lowerMime = null;
        if (mimeType != null) {
            lowerMime = StringsKt.trim(StringsKt.substringBefore(mimeType, ';', mimeType)).toString().toLowerCase(Locale.ROOT);
        }
        String normalizedMime = "";
        if (lowerMime != null) {
            normalizedMime = lowerMime;
        }
        String extension = getExtension(safeName);
        if (extension == null) {
            if (!isGenericMimeType(normalizedMime)) {
                String mimeExtension = (String) extensionForMime.invoke(normalizedMime);
                if (mimeExtension != null) {
                    safeName = safeName + "." + mimeExtension;
                }
            }
        } else if (!isGenericMimeType(normalizedMime) && ArraysKt.toSet(new String[]{"bin", "dat", "tmp", "htm", "html", "php", "asp", "aspx", "jsp", "cgi"}).contains(extension)) {
            // Replace a placeholder extension with the one matching the declared MIME type
            String mimeExtension = (String) extensionForMime.invoke(normalizedMime);
            if (!(mimeExtension == null || mimeExtension.equals(extension))) {
                String knownMime = (String) mimeForExtension.invoke(extension);
                if (!Intrinsics.areEqual(knownMime == null ? MIME_TYPES.get(extension) : knownMime, normalizedMime)) {
                    safeName = safeName.substring(0, safeName.length() - extension.length()) + mimeExtension;
                }
            }
        }
        // A long name is shortened before its extension, which stays.
        String finalExtension = getExtension(safeName);
        int kept = finalExtension == null ? 0 : finalExtension.length() + 1;
        return StringsKt.take(safeName.substring(0, safeName.length() - kept), 120 - kept) + safeName.substring(safeName.length() - kept);
    }

    public static boolean isGenericMimeType(String mimeType) {
        String normalized = StringsKt.trim(StringsKt.substringBefore(mimeType, ';', mimeType)).toString().toLowerCase(Locale.ROOT);
        return normalized.length() == 0 || Intrinsics.areEqual(normalized, "application/octet-stream") || StringsKt.startsWith(normalized, "binary/", false) || Intrinsics.areEqual(normalized, "application/force-download") || Intrinsics.areEqual(normalized, "application/x-download") || Intrinsics.areEqual(normalized, "application/download") || Intrinsics.areEqual(normalized, "application/unknown");
    }

    public static String getMimeType(String fileName, String declaredMime, kotlin.jvm.functions.Function1<? super String, ?> mimeForExtension) {
        String presetExt = getExtension(fileName);
        String mimeType = null;
        if (presetExt != null) {
            String fromPreset = MIME_TYPES.get(presetExt);
            if (fromPreset == null) {
                fromPreset = (String) mimeForExtension.invoke(presetExt);
            }
            mimeType = fromPreset;
        }
        if (Intrinsics.areEqual(presetExt, "apk")) {
            return "application/vnd.android.package-archive";
        }

        String baseType = null;
        if (declaredMime != null) {
            baseType = StringsKt.trim(StringsKt.substringBefore(declaredMime, ';', declaredMime)).toString();
        }
        if (baseType == null) {
            baseType = "";
        }
        if (isGenericMimeType(baseType)) {
            return mimeType != null ? mimeType : "application/octet-stream";
        }
        return baseType;
    }

    public static String percentDecode(String text, String charsetName) throws IOException {
        int i = 0;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (ch == '%' && i + 2 < text.length()) {
                String hex = text.substring(i + 1, i + 3);
                int length = hex.length();
                Integer hexValue = null;
                // Signed base-16 parse of the two characters after '%';
                // digits are accumulated as a negative value to detect overflow.
                parseHex:
                {
                    if (length != 0) {
                        char first = hex.charAt(0);
                        int limit = -Integer.MAX_VALUE;
                        int index;
                        boolean negative;
                        if (first < '0') {
                            index = 1;
                            if (length == 1) {
                                break parseHex;
                            }
                            if (first != '+') {
                                if (first != '-') {
                                    break parseHex;
                                }
                                limit = Integer.MIN_VALUE;
                                negative = true;
                            } else {
                                negative = false;
                            }
                        } else {
                            negative = false;
                            index = 0;
                        }
                        int result = 0;
                        int limitBeforeMul = -59652323;
                        while (true) {
                            if (index >= length) {
                                hexValue = negative ? result : -result;
                                break;
                            }
                            int digit = Character.digit((int) hex.charAt(index), 16);
                            if (digit < 0) {
                                break;
                            }
                            if (result < limitBeforeMul) {
                                if (limitBeforeMul != -59652323) {
                                    break;
                                }
                                limitBeforeMul = limit / 16;
                                if (result < limitBeforeMul) {
                                    break;
                                }
                            }
                            int shifted = result * 16;
                            if (shifted < limit + digit) {
                                break;
                            }
                            result = shifted - digit;
                            index++;
                        }
                    }
                }
                if (hexValue != null) {
                    out.write(hexValue.intValue());
                    i += 3;
                    continue;
                }
            }
            byte[] bytes = String.valueOf(ch).getBytes(Charsets.UTF_8);
            out.write(bytes);
            i++;
        }
        byte[] byteArray = out.toByteArray();
        Object charset;
        try {
            charset = Charset.forName(charsetName);
        } catch (Throwable e) {
            charset = ResultKt.createFailure(e);
        }
        if (charset instanceof Result.Failure) {
            charset = Charsets.UTF_8;
        }
        return new String(byteArray, (Charset) charset);
    }

    public static String sanitizeFileName(String name) {
        String afterSlash = StringsKt.substringAfterLast(name, '/', name);
        String leafName = StringsKt.substringAfterLast(afterSlash, '\\', afterSlash);
        Pattern invalidChars = Pattern.compile("[\\\\/:*?\"<>|\\u0000-\\u001F]");
        String replaced = invalidChars.matcher(leafName).replaceAll("_");
        String trimmed = StringsKt.trim(StringsKt.trim(replaced).toString(), '.');
        return StringsKt.isBlank(trimmed) ? "download" : trimmed;
    }
}
