/*
 * Supplies the user-facing texts for error screens, prompts and download notices in the device's
 * language, with English as the backup. Two static tables are built once when the class is
 * initialized: one keyed by language code and then by ErrorScreen key, and one English table keyed
 * by ErrorScreen alone. text() reads the JVM default locale on every call, looks in the matching
 * language table first, and falls back to the English table one key at a time. Nothing is cached
 * between calls, so a change of default locale shows up on the next lookup. The only failure is a
 * key that the English table also lacks.
 */
package app.bridge;

import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Declared abstract and holding only static members, so it cannot be instantiated directly and all
 * of its state lives in the two tables. Both tables are typed as Object and are cast back to maps
 * inside text(). Any code that reads them must apply the same casts.
 */
public abstract class ErrorMessages
{

	/**
	 * Outer keys must match what Locale.getLanguage returns: lowercase language codes only, with
	 * no region part. Indonesian is the exception and is stored under "in", which text
	 * relies on. Each inner map is meant to hold the same keys as fallbackMessages. Any key left
	 * out is shown in English rather than failing.
	 */
	public static final Object localizedMessages = MapsKt.mapOf(

	// ── HINDI ──
			new Pair("hi", MapsKt.mapOf(
					new Pair(ErrorScreen.OFFLINE_T, "आप ऑफ़लाइन हैं"),
					new Pair(ErrorScreen.OFFLINE_M, "अपना इंटरनेट कनेक्शन जाँचें और फिर से कोशिश करें।"),
					new Pair(ErrorScreen.SERVER_T, "सर्वर तक नहीं पहुँच पा रहे"),
					new Pair(ErrorScreen.SERVER_M, "साइट अभी जवाब नहीं दे रही है। कृपया थोड़ी देर में फिर कोशिश करें।"),
					new Pair(ErrorScreen.TIMEOUT_T, "बहुत समय लग रहा है"),
					new Pair(ErrorScreen.TIMEOUT_M, "पेज लोड नहीं हुआ। कनेक्शन जाँचें और फिर कोशिश करें।"),
					new Pair(ErrorScreen.SSL_T, "कनेक्शन सुरक्षित नहीं है"),
					new Pair(ErrorScreen.SSL_M, "साइट का प्रमाणपत्र सत्यापित नहीं हो सका, इसलिए आपकी सुरक्षा के लिए इसे रोका गया।"),
					new Pair(ErrorScreen.RETRY, "फिर से कोशिश करें"),
					new Pair(ErrorScreen.PRESS_BACK, "बाहर निकलने के लिए फिर से बैक दबाएँ"),
					new Pair(ErrorScreen.NO_APP, "इस लिंक को खोलने के लिए कोई ऐप नहीं है"),
					new Pair(ErrorScreen.DOWNLOADING, "डाउनलोड हो रहा है"),
					new Pair(ErrorScreen.SAVED, "सेव हो गया"),
					new Pair(ErrorScreen.SAVE_FAILED, "सेव नहीं हो सका")
			)),

			// ── TAMIL ──
			new Pair("ta", MapsKt.mapOf(
					new Pair(ErrorScreen.OFFLINE_T, "நீங்கள் ஆஃப்லைனில் உள்ளீர்கள்"),
					new Pair(ErrorScreen.OFFLINE_M, "இணைய இணைப்பைச் சரிபார்த்து மீண்டும் முயலவும்."),
					new Pair(ErrorScreen.SERVER_T, "சர்வரை அணுக முடியவில்லை"),
					new Pair(ErrorScreen.SERVER_M, "தளம் இப்போது பதிலளிக்கவில்லை. சிறிது நேரம் கழித்து மீண்டும் முயலவும்."),
					new Pair(ErrorScreen.TIMEOUT_T, "அதிக நேரம் ஆகிறது"),
					new Pair(ErrorScreen.TIMEOUT_M, "பக்கம் ஏற்றப்படவில்லை. இணைப்பைச் சரிபார்த்து மீண்டும் முயலவும்."),
					new Pair(ErrorScreen.SSL_T, "இணைப்பு பாதுகாப்பானது அல்ல"),
					new Pair(ErrorScreen.SSL_M, "தளத்தின் சான்றிதழைச் சரிபார்க்க முடியவில்லை, எனவே உங்கள் பாதுகாப்புக்காக இது தடுக்கப்பட்டது."),
					new Pair(ErrorScreen.RETRY, "மீண்டும் முயல்க"),
					new Pair(ErrorScreen.PRESS_BACK, "வெளியேற மீண்டும் பின்செல் அழுத்தவும்"),
					new Pair(ErrorScreen.NO_APP, "இந்த இணைப்பைத் திறக்க எந்தப் பயன்பாடும் இல்லை"),
					new Pair(ErrorScreen.DOWNLOADING, "பதிவிறக்குகிறது"),
					new Pair(ErrorScreen.SAVED, "சேமிக்கப்பட்டது"),
					new Pair(ErrorScreen.SAVE_FAILED, "சேமிக்க முடியவில்லை")
			)),

			// ── SPANISH ──
			new Pair("es", MapsKt.mapOf(
					new Pair(ErrorScreen.OFFLINE_T, "Sin conexión"),
					new Pair(ErrorScreen.OFFLINE_M, "Revisa tu conexión a internet e inténtalo de nuevo."),
					new Pair(ErrorScreen.SERVER_T, "No se puede conectar con el servidor"),
					new Pair(ErrorScreen.SERVER_M, "El sitio no responde en este momento. Inténtalo de nuevo en un rato."),
					new Pair(ErrorScreen.TIMEOUT_T, "Está tardando demasiado"),
					new Pair(ErrorScreen.TIMEOUT_M, "La página no terminó de cargar. Revisa tu conexión y vuelve a intentarlo."),
					new Pair(ErrorScreen.SSL_T, "Conexión no segura"),
					new Pair(ErrorScreen.SSL_M, "No se pudo verificar el certificado del sitio, así que se bloqueó para protegerte."),
					new Pair(ErrorScreen.RETRY, "Reintentar"),
					new Pair(ErrorScreen.PRESS_BACK, "Pulsa atrás otra vez para salir"),
					new Pair(ErrorScreen.NO_APP, "Ninguna app puede abrir este enlace"),
					new Pair(ErrorScreen.DOWNLOADING, "Descargando"),
					new Pair(ErrorScreen.SAVED, "Guardado"),
					new Pair(ErrorScreen.SAVE_FAILED, "No se pudo guardar")
			)),

			// ── PORTUGUESE ──
			new Pair("pt", MapsKt.mapOf(
					new Pair(ErrorScreen.OFFLINE_T, "Você está offline"),
					new Pair(ErrorScreen.OFFLINE_M, "Verifique sua conexão com a internet e tente novamente."),
					new Pair(ErrorScreen.SERVER_T, "Não foi possível acessar o servidor"),
					new Pair(ErrorScreen.SERVER_M, "O site não está respondendo agora. Tente novamente em instantes."),
					new Pair(ErrorScreen.TIMEOUT_T, "Está demorando muito"),
					new Pair(ErrorScreen.TIMEOUT_M, "A página não terminou de carregar. Verifique a conexão e tente de novo."),
					new Pair(ErrorScreen.SSL_T, "Conexão não segura"),
					new Pair(ErrorScreen.SSL_M, "O certificado do site não pôde ser verificado, então ele foi bloqueado para proteger você."),
					new Pair(ErrorScreen.RETRY, "Tentar novamente"),
					new Pair(ErrorScreen.PRESS_BACK, "Toque em voltar novamente para sair"),
					new Pair(ErrorScreen.NO_APP, "Nenhum app pode abrir este link"),
					new Pair(ErrorScreen.DOWNLOADING, "Baixando"),
					new Pair(ErrorScreen.SAVED, "Salvo"),
					new Pair(ErrorScreen.SAVE_FAILED, "Não foi possível salvar")
			)),

			// ── INDONESIAN ──
			new Pair("in", MapsKt.mapOf(
					new Pair(ErrorScreen.OFFLINE_T, "Anda sedang offline"),
					new Pair(ErrorScreen.OFFLINE_M, "Periksa koneksi internet Anda lalu coba lagi."),
					new Pair(ErrorScreen.SERVER_T, "Tidak dapat menjangkau server"),
					new Pair(ErrorScreen.SERVER_M, "Situs tidak merespons saat ini. Coba lagi sebentar lagi."),
					new Pair(ErrorScreen.TIMEOUT_T, "Terlalu lama"),
					new Pair(ErrorScreen.TIMEOUT_M, "Halaman tidak selesai dimuat. Periksa koneksi lalu coba lagi."),
					new Pair(ErrorScreen.SSL_T, "Koneksi tidak aman"),
					new Pair(ErrorScreen.SSL_M, "Sertifikat situs tidak dapat diverifikasi, jadi diblokir untuk melindungi Anda."),
					new Pair(ErrorScreen.RETRY, "Coba lagi"),
					new Pair(ErrorScreen.PRESS_BACK, "Tekan kembali sekali lagi untuk keluar"),
					new Pair(ErrorScreen.NO_APP, "Tidak ada aplikasi yang dapat membuka tautan ini"),
					new Pair(ErrorScreen.DOWNLOADING, "Mengunduh"),
					new Pair(ErrorScreen.SAVED, "Tersimpan"),
					new Pair(ErrorScreen.SAVE_FAILED, "Tidak dapat menyimpan")
			)),

			// ── FRENCH ──
			new Pair("fr", MapsKt.mapOf(
					new Pair(ErrorScreen.OFFLINE_T, "Vous êtes hors ligne"),
					new Pair(ErrorScreen.OFFLINE_M, "Vérifiez votre connexion internet et réessayez."),
					new Pair(ErrorScreen.SERVER_T, "Serveur injoignable"),
					new Pair(ErrorScreen.SERVER_M, "Le site ne répond pas pour le moment. Réessayez dans un instant."),
					new Pair(ErrorScreen.TIMEOUT_T, "Chargement trop long"),
					new Pair(ErrorScreen.TIMEOUT_M, "La page n'a pas fini de charger. Vérifiez votre connexion et réessayez."),
					new Pair(ErrorScreen.SSL_T, "Connexion non sécurisée"),
					new Pair(ErrorScreen.SSL_M, "Le certificat du site n'a pas pu être vérifié ; il a été bloqué pour vous protéger."),
					new Pair(ErrorScreen.RETRY, "Réessayer"),
					new Pair(ErrorScreen.PRESS_BACK, "Appuyez de nouveau sur retour pour quitter"),
					new Pair(ErrorScreen.NO_APP, "Aucune application ne peut ouvrir ce lien"),
					new Pair(ErrorScreen.DOWNLOADING, "Téléchargement"),
					new Pair(ErrorScreen.SAVED, "Enregistré"),
					new Pair(ErrorScreen.SAVE_FAILED, "Échec de l'enregistrement")
			)),

			// ── GERMAN ──
			new Pair("de", MapsKt.mapOf(
					new Pair(ErrorScreen.OFFLINE_T, "Du bist offline"),
					new Pair(ErrorScreen.OFFLINE_M, "Prüfe deine Internetverbindung und versuche es erneut."),
					new Pair(ErrorScreen.SERVER_T, "Server nicht erreichbar"),
					new Pair(ErrorScreen.SERVER_M, "Die Seite antwortet gerade nicht. Bitte versuche es gleich noch einmal."),
					new Pair(ErrorScreen.TIMEOUT_T, "Das dauert zu lange"),
					new Pair(ErrorScreen.TIMEOUT_M, "Die Seite wurde nicht fertig geladen. Prüfe die Verbindung und versuche es erneut."),
					new Pair(ErrorScreen.SSL_T, "Verbindung nicht sicher"),
					new Pair(ErrorScreen.SSL_M, "Das Zertifikat der Seite konnte nicht geprüft werden und wurde zu deinem Schutz blockiert."),
					new Pair(ErrorScreen.RETRY, "Erneut versuchen"),
					new Pair(ErrorScreen.PRESS_BACK, "Zum Beenden erneut Zurück drücken"),
					new Pair(ErrorScreen.NO_APP, "Keine App kann diesen Link öffnen"),
					new Pair(ErrorScreen.DOWNLOADING, "Wird heruntergeladen"),
					new Pair(ErrorScreen.SAVED, "Gespeichert"),
					new Pair(ErrorScreen.SAVE_FAILED, "Speichern fehlgeschlagen")
			)),

			// ── TURKISH ──
			new Pair("tr", MapsKt.mapOf(
					new Pair(ErrorScreen.OFFLINE_T, "Çevrimdışısınız"),
					new Pair(ErrorScreen.OFFLINE_M, "İnternet bağlantınızı kontrol edip tekrar deneyin."),
					new Pair(ErrorScreen.SERVER_T, "Sunucuya ulaşılamıyor"),
					new Pair(ErrorScreen.SERVER_M, "Site şu anda yanıt vermiyor. Lütfen birazdan tekrar deneyin."),
					new Pair(ErrorScreen.TIMEOUT_T, "Çok uzun sürüyor"),
					new Pair(ErrorScreen.TIMEOUT_M, "Sayfa yüklenemedi. Bağlantınızı kontrol edip tekrar deneyin."),
					new Pair(ErrorScreen.SSL_T, "Bağlantı güvenli değil"),
					new Pair(ErrorScreen.SSL_M, "Sitenin sertifikası doğrulanamadı, bu yüzden sizi korumak için engellendi."),
					new Pair(ErrorScreen.RETRY, "Tekrar dene"),
					new Pair(ErrorScreen.PRESS_BACK, "Çıkmak için tekrar geri tuşuna basın"),
					new Pair(ErrorScreen.NO_APP, "Bu bağlantıyı açabilecek uygulama yok"),
					new Pair(ErrorScreen.DOWNLOADING, "İndiriliyor"),
					new Pair(ErrorScreen.SAVED, "Kaydedildi"),
					new Pair(ErrorScreen.SAVE_FAILED, "Kaydedilemedi")
			)),

			// ── RUSSIAN ──
			new Pair("ru", MapsKt.mapOf(
					new Pair(ErrorScreen.OFFLINE_T, "Нет подключения"),
					new Pair(ErrorScreen.OFFLINE_M, "Проверьте подключение к интернету и попробуйте снова."),
					new Pair(ErrorScreen.SERVER_T, "Сервер недоступен"),
					new Pair(ErrorScreen.SERVER_M, "Сайт сейчас не отвечает. Попробуйте ещё раз чуть позже."),
					new Pair(ErrorScreen.TIMEOUT_T, "Слишком долго"),
					new Pair(ErrorScreen.TIMEOUT_M, "Страница не загрузилась. Проверьте подключение и повторите попытку."),
					new Pair(ErrorScreen.SSL_T, "Небезопасное подключение"),
					new Pair(ErrorScreen.SSL_M, "Не удалось проверить сертификат сайта, поэтому он заблокирован для вашей защиты."),
					new Pair(ErrorScreen.RETRY, "Повторить"),
					new Pair(ErrorScreen.PRESS_BACK, "Нажмите «Назад» ещё раз, чтобы выйти"),
					new Pair(ErrorScreen.NO_APP, "Нет приложения для открытия этой ссылки"),
					new Pair(ErrorScreen.DOWNLOADING, "Загрузка"),
					new Pair(ErrorScreen.SAVED, "Сохранено"),
					new Pair(ErrorScreen.SAVE_FAILED, "Не удалось сохранить")
			)),

			// ── ARABIC ──
			new Pair("ar", MapsKt.mapOf(
					new Pair(ErrorScreen.OFFLINE_T, "أنت غير متصل"),
					new Pair(ErrorScreen.OFFLINE_M, "تحقق من اتصالك بالإنترنت ثم حاول مرة أخرى."),
					new Pair(ErrorScreen.SERVER_T, "تعذّر الوصول إلى الخادم"),
					new Pair(ErrorScreen.SERVER_M, "الموقع لا يستجيب الآن. يرجى المحاولة بعد قليل."),
					new Pair(ErrorScreen.TIMEOUT_T, "يستغرق وقتًا طويلًا"),
					new Pair(ErrorScreen.TIMEOUT_M, "لم يكتمل تحميل الصفحة. تحقق من الاتصال وأعد المحاولة."),
					new Pair(ErrorScreen.SSL_T, "الاتصال غير آمن"),
					new Pair(ErrorScreen.SSL_M, "تعذّر التحقق من شهادة الموقع، لذلك تم حظره لحمايتك."),
					new Pair(ErrorScreen.RETRY, "إعادة المحاولة"),
					new Pair(ErrorScreen.PRESS_BACK, "اضغط رجوع مرة أخرى للخروج"),
					new Pair(ErrorScreen.NO_APP, "لا يوجد تطبيق يمكنه فتح هذا الرابط"),
					new Pair(ErrorScreen.DOWNLOADING, "جارٍ التنزيل"),
					new Pair(ErrorScreen.SAVED, "تم الحفظ"),
					new Pair(ErrorScreen.SAVE_FAILED, "تعذّر الحفظ")
			)),

			// ── CHINESE ──
			new Pair("zh", MapsKt.mapOf(
					new Pair(ErrorScreen.OFFLINE_T, "您已离线"),
					new Pair(ErrorScreen.OFFLINE_M, "请检查网络连接后重试。"),
					new Pair(ErrorScreen.SERVER_T, "无法连接服务器"),
					new Pair(ErrorScreen.SERVER_M, "网站暂时没有响应，请稍后重试。"),
					new Pair(ErrorScreen.TIMEOUT_T, "加载时间过长"),
					new Pair(ErrorScreen.TIMEOUT_M, "页面未能加载完成，请检查网络后重试。"),
					new Pair(ErrorScreen.SSL_T, "连接不安全"),
					new Pair(ErrorScreen.SSL_M, "无法验证该网站的证书，为保护您已将其拦截。"),
					new Pair(ErrorScreen.RETRY, "重试"),
					new Pair(ErrorScreen.PRESS_BACK, "再按一次返回键退出"),
					new Pair(ErrorScreen.NO_APP, "没有应用可以打开此链接"),
					new Pair(ErrorScreen.DOWNLOADING, "正在下载"),
					new Pair(ErrorScreen.SAVED, "已保存"),
					new Pair(ErrorScreen.SAVE_FAILED, "保存失败")
			)),

			// ── JAPANESE ──
			new Pair("ja", MapsKt.mapOf(
					new Pair(ErrorScreen.OFFLINE_T, "オフラインです"),
					new Pair(ErrorScreen.OFFLINE_M, "インターネット接続を確認して、もう一度お試しください。"),
					new Pair(ErrorScreen.SERVER_T, "サーバーに接続できません"),
					new Pair(ErrorScreen.SERVER_M, "サイトが応答していません。しばらくしてからもう一度お試しください。"),
					new Pair(ErrorScreen.TIMEOUT_T, "時間がかかりすぎています"),
					new Pair(ErrorScreen.TIMEOUT_M, "ページの読み込みが完了しませんでした。接続を確認して再試行してください。"),
					new Pair(ErrorScreen.SSL_T, "安全な接続ではありません"),
					new Pair(ErrorScreen.SSL_M, "サイトの証明書を確認できなかったため、保護のためにブロックしました。"),
					new Pair(ErrorScreen.RETRY, "再試行"),
					new Pair(ErrorScreen.PRESS_BACK, "もう一度戻るを押すと終了します"),
					new Pair(ErrorScreen.NO_APP, "このリンクを開けるアプリがありません"),
					new Pair(ErrorScreen.DOWNLOADING, "ダウンロード中"),
					new Pair(ErrorScreen.SAVED, "保存しました"),
					new Pair(ErrorScreen.SAVE_FAILED, "保存できませんでした")
			)),

			// ── BENGALI ──
			new Pair("bn", MapsKt.mapOf(
					new Pair(ErrorScreen.OFFLINE_T, "আপনি অফলাইনে আছেন"),
					new Pair(ErrorScreen.OFFLINE_M, "ইন্টারনেট সংযোগ পরীক্ষা করে আবার চেষ্টা করুন।"),
					new Pair(ErrorScreen.SERVER_T, "সার্ভারে পৌঁছানো যাচ্ছে না"),
					new Pair(ErrorScreen.SERVER_M, "সাইটটি এখন সাড়া দিচ্ছে না। একটু পরে আবার চেষ্টা করুন।"),
					new Pair(ErrorScreen.TIMEOUT_T, "অনেক সময় লাগছে"),
					new Pair(ErrorScreen.TIMEOUT_M, "পেজ লোড শেষ হয়নি। সংযোগ পরীক্ষা করে আবার চেষ্টা করুন।"),
					new Pair(ErrorScreen.SSL_T, "সংযোগ নিরাপদ নয়"),
					new Pair(ErrorScreen.SSL_M, "সাইটের সার্টিফিকেট যাচাই করা যায়নি, তাই আপনার সুরক্ষার জন্য এটি আটকানো হয়েছে।"),
					new Pair(ErrorScreen.RETRY, "আবার চেষ্টা করুন"),
					new Pair(ErrorScreen.PRESS_BACK, "বের হতে আবার ব্যাক চাপুন"),
					new Pair(ErrorScreen.NO_APP, "এই লিংক খোলার মতো কোনো অ্যাপ নেই"),
					new Pair(ErrorScreen.DOWNLOADING, "ডাউনলোড হচ্ছে"),
					new Pair(ErrorScreen.SAVED, "সেভ হয়েছে"),
					new Pair(ErrorScreen.SAVE_FAILED, "সেভ করা যায়নি")
			))
	);

	/**
	 * English table that text() consults whenever the current language has no table or lacks the
	 * requested key. Every ErrorScreen value that text() may be given must appear here. A key
	 * missing from this table ends in a NoSuchElementException even when some translations of that
	 * key exist. Adding a new key therefore means adding it here first; translations can follow
	 * later without breaking anything.
	 */
	public static final Object fallbackMessages = MapsKt.mapOf(
			// English fallback for all keys — always complete
			new Pair(ErrorScreen.OFFLINE_T, "You're offline"),
			new Pair(ErrorScreen.OFFLINE_M, "Check your internet connection and try again."),
			new Pair(ErrorScreen.SERVER_T, "Can't reach the server"),
			new Pair(ErrorScreen.SERVER_M, "The site isn't responding right now. Please try again in a moment."),
			new Pair(ErrorScreen.TIMEOUT_T, "Taking too long"),
			new Pair(ErrorScreen.TIMEOUT_M, "The page didn't finish loading. Check your connection and retry."),
			new Pair(ErrorScreen.SSL_T, "Connection not secure"),
			new Pair(ErrorScreen.SSL_M, "The site's certificate couldn't be verified, so it was blocked to protect you."),
			new Pair(ErrorScreen.RETRY, "Try again"),
			new Pair(ErrorScreen.PRESS_BACK, "Press back again to exit"),
			new Pair(ErrorScreen.NO_APP, "No app can open this link"),
			new Pair(ErrorScreen.DOWNLOADING, "Downloading"),
			new Pair(ErrorScreen.SAVED, "Saved"),
			new Pair(ErrorScreen.SAVE_FAILED, "Could not save")
	);

	/**
	 * Returns the text for key in the current default language, otherwise the English text. The
	 * unchecked casts are needed because both tables are declared as Object; generics are erased,
	 * so a wrongly shaped table would fail only where an element is read, not at the cast.
	 * Example: with default locale ko_KR the language is "ko", which has no table, so RETRY
	 * returns "Try again".
	 */
	@SuppressWarnings("unchecked")
	public static String text(ErrorScreen key)
	{
		// Only the language part is used, so a region never matters: pt_BR and pt_PT both become
		// "pt", and every Chinese locale shares the single "zh" table. Depending on the Java
		// runtime, getLanguage() reports Indonesian as either "id" or "in", so the next line maps
		// the newer form to the key used in the table.
		String sysLang = Locale.getDefault().getLanguage();
		// Indonesian translations are stored under the legacy code "in"
		if ("id".equals(sysLang)) sysLang = "in";
		// The outer map is keyed by the bare language string; a language that has no table gives
		// null here rather than an exception. Example: default locale id_ID gives "id", which
		// becomes "in" after the previous line, and that selects the Indonesian table.
		Map<ErrorScreen, String> dict = ((Map<String, Map<ErrorScreen, String>>) localizedMessages).get(sysLang);
		// A null dict means the language is not translated at all, so the whole lookup goes
		// straight to English.
		if (dict != null)
		{
			// Looks up the key in the chosen language table. A table that lacks this key gives
			// null instead of failing.
			String msg = dict.get(key);
			// Returning only a non-null value lets a partly translated language still work. Keys
			// it has come back translated, and the keys it lacks drop through to English one by
			// one, so a single screen may mix the two languages. Example: under "in", RETRY
			// returns "Coba lagi" here and never reaches the fallback.
			if (msg != null) return msg;
		}
		// Reached when the language has no table or its table lacks the key. The English table is
		// read without any check on its contents, which is why it has to hold every key.
		Map<ErrorScreen, String> fallback = (Map<ErrorScreen, String>) fallbackMessages;
		// A null key is in neither table, because the tables are built from Pair entries that all
		// use ErrorScreen constants. Such a lookup therefore reaches the exception below.
		String value = fallback.get(key);
		// Tells an absent key apart from a key that is present with a null value. Only an absent
		// key throws; a key mapped to null would be returned as null. No entry in the shown tables
		// has a null value, so in practice a null result here always means the key is missing.
		if (value == null && !fallback.containsKey(key))
		{
			// The message names the key through its toString(), so a missing entry can be traced
			// to the exact ErrorScreen constant. The exception is unchecked, so callers that do
			// not catch it let it propagate out of text().
			throw new NoSuchElementException("Key " + key + " is missing in the map.");
		}
		// At this point value comes from the English table, because the language lookup did not
		// return earlier. Callers only get null from text() if the English table maps the key to
		// null, which the shown entries never do.
		return value;
	}
}
