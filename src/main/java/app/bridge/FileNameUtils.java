package app.bridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;

public abstract class FileNameUtils {

    public static final Object MIME_TYPES = l0.q_2.R(new k0.a_2[]{new k0.a_2("apk", "application/vnd.android.package-archive"), new k0.a_2("apks", "application/octet-stream"), new k0.a_2("xapk", "application/octet-stream"), new k0.a_2("apkm", "application/octet-stream"), new k0.a_2("aab", "application/octet-stream"), new k0.a_2("obb", "application/octet-stream"), new k0.a_2("zip", "application/zip"), new k0.a_2("rar", "application/vnd.rar"), new k0.a_2("7z", "application/x-7z-compressed"), new k0.a_2("pdf", "application/pdf"), new k0.a_2("mp3", "audio/mpeg"), new k0.a_2("mp4", "video/mp4"), new k0.a_2("jpg", "image/jpeg"), new k0.a_2("jpeg", "image/jpeg"), new k0.a_2("png", "image/png"), new k0.a_2("webp", "image/webp"), new k0.a_2("gif", "image/gif"), new k0.a_2("txt", "text/plain"), new k0.a_2("csv", "text/csv"), new k0.a_2("json", "application/json")});

    public static String getExtension(String fileName) {
        int dotIndex = v0.h_2.b0(fileName, '.');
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
            if (contentDisposition == null || v0.h_2.a0(contentDisposition)) {
                fileName = null;
            } else {
                // Extended form: filename*=charset'language'value
                Matcher matcher = Pattern.compile("filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(contentDisposition);
                v0.e_2 matchGroups;
                if (!matcher.find(0)) {
                    matchGroups = null;
                } else {
                    matchGroups = new v0.e_2(matcher, contentDisposition);
                }
                if (matchGroups != null) {
                    CharSequence charSequence = (CharSequence) ((v0.d_2) matchGroups.a()).get(1);
                    String charset = (String) (v0.h_2.a0(charSequence) ? "UTF-8" : charSequence);
                    Object decoded;
                    try {
                        decoded = percentDecode(v0.h_2.l0(v0.h_2.k0((String) ((v0.d_2) matchGroups.a()).get(2)).toString(), '"'), charset);
                    } catch (Throwable th) {
                        decoded = new k0.b_2(th);
                    }
                    fileName = (String) (decoded instanceof k0.b_2 ? null : decoded);
                    if (fileName != null && !v0.h_2.a0(fileName)) {
                        break parse;
                    }
                }
                // Quoted form: filename="..." with backslash escapes
                Matcher matcher2 = Pattern.compile("filename\\s*=\\s*\"((?:[^\"\\\\]|\\\\.)*)\"", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(contentDisposition);
                v0.e_2 matchEntire;
                if (!matcher2.find(0)) {
                    matchEntire = null;
                } else {
                    matchEntire = new v0.e_2(matcher2, contentDisposition);
                }
                if (matchEntire != null) {
                    CharSequence charSequence2 = (CharSequence) ((v0.d_2) matchEntire.a()).get(1);
                    String replaceAll = Pattern.compile("\\\\(.)").matcher(charSequence2).replaceAll("$1");
                    if (!v0.h_2.a0(replaceAll)) {
                        if (v0.h_2.U(replaceAll, '%')) {
                            Object decoded;
                            try {
                                decoded = percentDecode(replaceAll, "UTF-8");
                            } catch (Throwable th) {
                                decoded = new k0.b_2(th);
                            }
                            if (decoded instanceof k0.b_2) {
                                decoded = replaceAll;
                            }
                            replaceAll = (String) decoded;
                        }
                        fileName = replaceAll;
                        break parse;
                    }
                }
                // Plain form: filename=value
                Matcher matcher3 = Pattern.compile("filename\\s*=\\s*([^;\"]+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(contentDisposition);
                v0.e_2 matchResult;
                if (!matcher3.find(0)) {
                    matchResult = null;
                } else {
                    matchResult = new v0.e_2(matcher3, contentDisposition);
                }
                if (matchResult != null) {
                    fileName = v0.h_2.k0((String) ((v0.d_2) matchResult.a()).get(1)).toString();
                    if (v0.h_2.a0(fileName)) {
                        fileName = null;
                    } else {
                        if (v0.h_2.U(fileName, '%')) {
                            Object decoded;
                            try {
                                decoded = percentDecode(fileName, "UTF-8");
                            } catch (Throwable th) {
                                decoded = new k0.b_2(th);
                            }
                            if (decoded instanceof k0.b_2) {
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
            if (v0.p_2.T(url, "data:") || v0.p_2.T(url, "blob:")) {
                fileName = null;
            } else {
                String afterScheme = v0.h_2.f0(v0.h_2.h0(v0.h_2.h0(url, '#'), '?'), "://", url);
                if (v0.h_2.V(url, "://")) {
                    afterScheme = v0.h_2.e0(afterScheme, '/', "");
                }
                String path = v0.h_2.m0(afterScheme, '/');
                String lastSegment = v0.h_2.g0(path, '/', path);
                if (!v0.h_2.a0(lastSegment)) {
                    Object decoded;
                    try {
                        decoded = percentDecode(lastSegment, "UTF-8");
                    } catch (Throwable th) {
                        decoded = new k0.b_2(th);
                    }
                    if (decoded instanceof k0.b_2) {
                        decoded = lastSegment;
                    }
                    fileName = (String) (v0.h_2.a0((CharSequence) decoded) ? null : decoded);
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
            lowerMime = v0.h_2.k0(v0.h_2.h0(mimeType, ';')).toString().toLowerCase(Locale.ROOT);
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
        } else if (!isGenericMimeType(normalizedMime) && l0.e_2.R(new String[]{"bin", "dat", "tmp", "htm", "html", "php", "asp", "aspx", "jsp", "cgi"}).contains(extension)) {
            // Replace a placeholder extension with the one matching the declared MIME type
            String mimeExtension = (String) extensionForMime.invoke(normalizedMime);
            if (!(mimeExtension == null || mimeExtension.equals(extension))) {
                String knownMime = (String) mimeForExtension.invoke(extension);
                if (!Intrinsics.areEqual(knownMime == null ? (String) ((Map) MIME_TYPES).get(extension) : knownMime, normalizedMime)) {
                    safeName = safeName.substring(0, safeName.length() - extension.length()) + mimeExtension;
                }
            }
        }
        // A long name is shortened before its extension, which stays.
        String finalExtension = getExtension(safeName);
        int kept = finalExtension == null ? 0 : finalExtension.length() + 1;
        return v0.h_2.j0(safeName.substring(0, safeName.length() - kept), 120 - kept) + safeName.substring(safeName.length() - kept);
    }

    public static boolean isGenericMimeType(String mimeType) {
        String normalized = v0.h_2.k0(v0.h_2.h0(mimeType, ';')).toString().toLowerCase(Locale.ROOT);
        return normalized.length() == 0 || Intrinsics.areEqual(normalized, "application/octet-stream") || v0.p_2.T(normalized, "binary/") || Intrinsics.areEqual(normalized, "application/force-download") || Intrinsics.areEqual(normalized, "application/x-download") || Intrinsics.areEqual(normalized, "application/download") || Intrinsics.areEqual(normalized, "application/unknown");
    }

    public static String getMimeType(String fileName, String declaredMime, kotlin.jvm.functions.Function1<? super String, ?> mimeForExtension) {
        String presetExt = getExtension(fileName);
        String mimeType = null;
        if (presetExt != null) {
            String fromPreset = (String) ((Map) MIME_TYPES).get(presetExt);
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
            baseType = v0.h_2.k0(v0.h_2.h0(declaredMime, ';')).toString();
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
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        while (i < text.length()) {
            char charAt = text.charAt(i);
            if (charAt == '%' && i + 2 < text.length()) {
                String hex = text.substring(i + 1, i + 3);
                int length = hex.length();
                Integer num = null;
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
                                num = negative ? result : -result;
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
                if (num != null) {
                    byteArrayOutputStream.write(num.intValue());
                    i += 3;
                    continue;
                }
            }
            byte[] bytes = String.valueOf(charAt).getBytes(v0.a_2.a);
            byteArrayOutputStream.write(bytes);
            i++;
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        Object forName;
        try {
            forName = Charset.forName(charsetName);
        } catch (Throwable th) {
            forName = new k0.b_2(th);
        }
        if (forName instanceof k0.b_2) {
            forName = v0.a_2.a;
        }
        return new String(byteArray, (Charset) forName);
    }

    public static String sanitizeFileName(String name) {
        String afterSlash = v0.h_2.g0(name, '/', name);
        String pattern = v0.h_2.g0(afterSlash, '\\', afterSlash);
        Pattern invalidChars = Pattern.compile("[\\\\/:*?\"<>|\\u0000-\\u001F]");
        String regex = invalidChars.matcher(pattern).replaceAll("_");
        String trimmed = v0.h_2.l0(v0.h_2.k0(regex).toString(), '.');
        return v0.h_2.a0(trimmed) ? "download" : trimmed;
    }
}
