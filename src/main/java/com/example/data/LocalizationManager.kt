/*
 * Keeps the app's language choice and maps a language code to its set of UI labels. The chosen
 * code is stored in the app's private preferences, not in this object. loadSavedLanguage reads
 * that code and checks it against SUPPORTED_LANGUAGES. The result can be passed to languageForCode
 * for the picker entry and to stringsFor for the AppStrings bundle. saveLanguage writes a new
 * choice. Each lookup falls back to English when the code is missing or unknown, so the three
 * readers agree on the default.
 */
package com.example.data

import android.content.Context

/**
 * A Kotlin object is a single shared instance with no mutable fields of its own, so callers on any
 * thread see the same constants. The only state that lasts across launches is the one preferences
 * entry.
 */
object LocalizationManager {
    /**
     * Both preference methods open this same file name, so renaming it in one place only would
     * make saved choices look absent. loadSavedLanguage would then return "en" every time.
     */
    private const val PREFS_NAME = "load_market_prefs"
    /**
     * This is the single key under which the language code is stored. Changing it drops every
     * user's saved choice, because the old entry is never read again and the load falls back to
     * "en".
     */
    private const val KEY_LANGUAGE = "app_language"

    /**
     * The order of entries matters. languageForCode returns the first entry for an unknown code,
     * so English must stay first to match the "en" fallbacks in loadSavedLanguage and stringsFor.
     * The first argument of each option is the code compared by the lookups here. A code added to
     * this list also needs its own branch in stringsFor, or that language will show the English
     * labels.
     */
    val SUPPORTED_LANGUAGES = listOf(
        AppLanguageOption("en", "English (UK)", "English"),
        AppLanguageOption("kn", "Kannada", "ಕನ್ನಡ"),
        AppLanguageOption("hi", "Hindi", "हिंदी"),
        AppLanguageOption("ta", "Tamil", "தமிழ்"),
        AppLanguageOption("te", "Telugu", "తెలుగు"),
        AppLanguageOption("mr", "Marathi", "मराठी")
    )

    /**
     * Returns a code that always appears in SUPPORTED_LANGUAGES. This gives callers a valid value
     * even on first launch or when the stored entry is stale.
     */
    fun loadSavedLanguage(context: Context): String {
        // MODE_PRIVATE limits the file to this app. The same name and mode are used in
        // saveLanguage, so both methods reach one file.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Gives "en" when the key has never been written. getString comes from Java, so its result
        // can be null; the elvis operator turns a null into "en" as well, and savedCode is never
        // null.
        val savedCode = prefs.getString(KEY_LANGUAGE, "en") ?: "en"
        // Checks the stored value against the supported codes. For example, a stored "ta" comes
        // back as "ta", while a stored "fr" or "" matches no entry and gives "en". This check is
        // what makes the unvalidated write in saveLanguage harmless to later readers.
        return if (SUPPORTED_LANGUAGES.any { it.code == savedCode }) savedCode else "en"
    }

    /**
     * Stores the code as given, with no check against SUPPORTED_LANGUAGES. An unsupported code is
     * still written, and it only turns into "en" when loadSavedLanguage reads it back.
     */
    fun saveLanguage(context: Context, code: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // A loadSavedLanguage call made right after this, in the same process, already sees the
        // new code. No success or failure is reported to the caller.
        prefs.edit().putString(KEY_LANGUAGE, code).apply()
    }

    /**
     * Finds the option to show as the current choice in a picker. It never returns null, which
     * lets callers read the result directly.
     */
    fun languageForCode(code: String): AppLanguageOption {
        // The match is exact and case-sensitive. "hi" returns the Hindi entry, while "HI", "" or
        // "xx" find nothing and return SUPPORTED_LANGUAGES.first(), the "en" option. The list is a
        // non-empty literal, so first() cannot throw.
        return SUPPORTED_LANGUAGES.find { it.code == code } ?: SUPPORTED_LANGUAGES.first()
    }

    /**
     * Builds a new AppStrings on every call instead of caching one. Callers should keep the result
     * rather than call this again for each label. Every branch passes the same named fields. A new
     * AppStrings parameter without a default must be given a value in all six branches, or the
     * file will not compile.
     */
    fun stringsFor(code: String): AppStrings {
        // Five codes have their own branch; "en" and any other string reach else and get English.
        // For example, stringsFor("mr") gives the Marathi labels, and stringsFor("en") and
        // stringsFor("xx") both give "Load Market" as appTitle. Matching is exact, so "KN" also
        // gets English. Some branches reuse one translation for two fields, such as myLoads and
        // myLoadsTitle. These stay separate parameters, so one can be changed without the other.
        return when (code) {
            "kn" -> AppStrings(
                appTitle = "ಲೋಡ್ ಮಾರ್ಕೆಟ್",
                findLoads = "ಲೋಡ್ ಹುಡುಕಿ",
                myLoads = "ನನ್ನ ಲೋಡ್‌ಗಳು",
                postLoad = "ಲೋಡ್ ಪೋಸ್ಟ್",
                loadData = "ಲೋಡ್ ಡೇಟಾ",
                profile = "ಪ್ರೊಫೈಲ್",

                searchCityDistrictState = "ನಗರ, ಜಿಲ್ಲೆ, ರಾಜ್ಯ ಹುಡುಕಿ...",
                selectFeet = "ಅಡಿ ಆಯ್ಕೆ",
                states = "ರಾಜ್ಯಗಳು",
                cities = "ನಗರಗಳು",
                all = "ಎಲ್ಲಾ",
                availableLoads = "ಲಭ್ಯವಿರುವ ಲೋಡ್‌ಗಳು",
                clear = "ಅಳಿಸಿ",
                noLiveLoads = "ಯಾವುದೇ ಲೈವ್ ಲೋಡ್‌ಗಳು ಕಂಡುಬಂದಿಲ್ಲ",
                bookLoad = "ಲೋಡ್ ಬುಕ್ / ಬಿಡ್",
                call = "ಕರೆ",
                weightTons = "ತೂಕ (ಟನ್)",
                materialType = "ಸಾಮಗ್ರಿ ಪ್ರಕಾರ",
                myLoadsTitle = "ನನ್ನ ಲೋಡ್‌ಗಳು",
                myPostsTab = "ನನ್ನ ಪೋಸ್ಟ್‌ಗಳು",
                myBidsTab = "ನನ್ನ ಬಿಡ್‌ಗಳು",
                bookedTripsTab = "ಬುಕ್ ಆದ ಟ್ರಿಪ್‌ಗಳು",
                postLoadTitle = "ಲೋಡ್ ಪೋಸ್ಟ್ ಮಾಡಿ",
                publishLoadMarket = "ಮಾರುಕಟ್ಟೆಗೆ ಲೋಡ್ ಪ್ರಕಟಿಸಿ",
                useGps = "GPS ಬಳಸಿ",
                loadingPoint = "ಲೋಡಿಂಗ್ ಸ್ಥಳ",
                unloadingPoint = "ಅನ್‌ಲೋಡಿಂಗ್ ಸ್ಥಳ",
                detectingLocation = "ಸ್ಥಳ ಪತ್ತೆ ಮಾಡಲಾಗುತ್ತಿದೆ...",
                useGpsButton = "GPS ಸ್ಥಳ ಬಳಸಿ",

                loadDataTitle = "ಲೋಡ್ ಡೇಟಾ",
                totalLoadsDescription = "ಆ್ಯಪ್‌ನಲ್ಲಿ ಪೋಸ್ಟ್ ಮಾಡಿದ ಲೋಡ್‌ಗಳು, ನಗರಗಳು ಮತ್ತು ಟ್ರಕ್ ಅಂಕಿಅಂಶಗಳು.",
                dashboardTitle = "ಡ್ಯಾಶ್‌ಬೋರ್ಡ್",
                dashboardDescription = "ಲೈವ್ ಫೈರ್‌ಸ್ಟೋರ್ ಸಕ್ರಿಯ ಲೋಡ್‌ಗಳು, ಸರಾಸರಿ ಬಿಡ್ ಮತ್ತು ಪ್ರಮುಖ ಮಾರ್ಗಗಳು.",
                profileSettings = "ಪ್ರೊಫೈಲ್",
                profileVerifiedLocked = "ಪ್ರೊಫೈಲ್ ಪರಿಶೀಲಿಸಲಾಗಿದೆ ಮತ್ತು ಲಾಕ್ ಆಗಿದೆ",
                saveProfile = "ಪ್ರೊಫೈಲ್ ಉಳಿಸಿ",
                notifications = "ಅಧಿಸೂಚನೆಗಳು",
                noNotificationsYet = "ಇನ್ನೂ ಯಾವುದೇ ಅಧಿಸೂಚನೆಗಳಿಲ್ಲ",
                markAllRead = "ಎಲ್ಲಾ ಓದಿದಂತೆ ಗುರುತಿಸಿ",
                close = "ಮುಚ್ಚಿ",
                apply = "ಅನ್ವಯಿಸಿ",
                clearAll = "ಎಲ್ಲಾ ಅಳಿಸಿ"
            )
            "hi" -> AppStrings(
                appTitle = "लोड मार्केट",
                findLoads = "लोड खोजें",
                myLoads = "मेरे लोड",
                postLoad = "लोड पोस्ट",
                loadData = "लोड डेटा",
                profile = "प्रोफ़ाइल",

                searchCityDistrictState = "शहर, जिला, राज्य खोजें...",
                selectFeet = "फीट चुनें",
                states = "राज्य",
                cities = "शहर",
                all = "सभी",
                availableLoads = "उपलब्ध लोड",
                clear = "साफ़ करें",
                noLiveLoads = "कोई लाइव लोड नहीं मिला",
                bookLoad = "लोड बुक / बोली लगाएं",
                call = "कॉल करें",
                weightTons = "वजन (टन)",
                materialType = "सामग्री प्रकार",
                myLoadsTitle = "मेरे लोड",
                myPostsTab = "मेरी पोस्ट",
                myBidsTab = "मेरी बोलियां",
                bookedTripsTab = "बुक ट्रिप्स",
                postLoadTitle = "लोड पोस्ट करें",
                publishLoadMarket = "मार्केट में लोड प्रकाशित करें",
                useGps = "GPS उपयोग करें",
                loadingPoint = "लोडिंग स्थान",
                unloadingPoint = "अनलोडिंग स्थान",
                detectingLocation = "स्थान पता लगाया जा रहा है...",
                useGpsButton = "GPS स्थान उपयोग करें",

                loadDataTitle = "लोड डेटा",
                totalLoadsDescription = "ऐप में पोस्ट किए गए कुल लोड, शहर और ट्रक फीट आंकड़े।",
                dashboardTitle = "डैशबोर्ड",
                dashboardDescription = "लाइव सक्रिय लोड, औसत बोली मूल्य और प्रमुख फ्रेट कॉरिडोर।",
                profileSettings = "प्रोफ़ाइल",
                profileVerifiedLocked = "प्रोफ़ाइल सत्यापित और लॉक",
                saveProfile = "प्रोफ़ाइल सहेजें",
                notifications = "सूचनाएं",
                noNotificationsYet = "अभी कोई सूचना नहीं",
                markAllRead = "सभी पढ़ा हुआ चिन्हित करें",
                close = "बंद करें",
                apply = "लागू करें",
                clearAll = "सभी साफ़ करें"
            )
            "ta" -> AppStrings(
                appTitle = "லோட் மார்க்கெட்",
                findLoads = "லோட் தேடு",
                myLoads = "என் லோடுகள்",
                postLoad = "லோட் பதிவிடு",
                loadData = "லோட் தரவு",
                profile = "சுயவிவரம்",

                searchCityDistrictState = "நகரம், மாவட்டம், மாநிலம் தேடுக...",
                selectFeet = "அடி தேர்வு",
                states = "மாநிலங்கள்",
                cities = "நகரங்கள்",
                all = "அனைத்தும்",
                availableLoads = "கிடைக்கும் லோடுகள்",
                clear = "அழி",
                noLiveLoads = "நேரலை லோடுகள் எதுவும் இல்லை",
                bookLoad = "லோட் புக் / ஏலம்",
                call = "அழை",
                weightTons = "எடை (டன்)",
                materialType = "சரக்கு வகை",
                myLoadsTitle = "என் லோடுகள்",
                myPostsTab = "என் பதிவுகள்",
                myBidsTab = "என் ஏலங்கள்",
                bookedTripsTab = "புக் ஆன பயணங்கள்",
                postLoadTitle = "லோட் பதிவிடு",
                publishLoadMarket = "சந்தையில் லோடை வெளியிடு",
                useGps = "GPS பயன்படுத்து",
                loadingPoint = "ஏற்றும் இடம்",
                unloadingPoint = "இறக்கும் இடம்",
                detectingLocation = "இருப்பிடம் கண்டறியப்படுகிறது...",
                useGpsButton = "GPS இருப்பிடம் பயன்படுத்து",

                loadDataTitle = "லோட் தரவு",
                totalLoadsDescription = "ஆப்பில் பதிவான லோடுகள், நகரங்கள் மற்றும் லாரி விவரங்கள்.",
                dashboardTitle = "டாஷ்போர்டு",
                dashboardDescription = "நேரலை லோடுகள், சராசரி ஏல விலை மற்றும் முக்கிய வழித்தடங்கள்.",
                profileSettings = "சுயவிவரம்",
                profileVerifiedLocked = "சுயவிவரம் சரிபார்க்கப்பட்டு பூட்டப்பட்டது",
                saveProfile = "சுயவிவரத்தை சேமி",
                notifications = "அறிவிப்புகள்",
                noNotificationsYet = "அறிவிப்புகள் இல்லை",
                markAllRead = "அனைத்தும் படித்ததாக குறி",
                close = "மூடு",
                apply = "பயன்படுத்து",
                clearAll = "அனைத்தும் அழி"
            )
            "te" -> AppStrings(
                appTitle = "లోడ్ మార్కెట్",
                findLoads = "లోడ్లు వెతకండి",
                myLoads = "నా లోడ్లు",
                postLoad = "లోడ్ పోస్ట్",
                loadData = "లోడ్ డేటా",
                profile = "ప్రొఫైల్",

                searchCityDistrictState = "నగరం, జిల్లా, రాష్ట్రం వెతకండి...",
                selectFeet = "అడుగులు ఎంచుకోండి",
                states = "రాష్ట్రాలు",
                cities = "నగరాలు",
                all = "అన్నీ",
                availableLoads = "అందుబాటులో ఉన్న లోడ్లు",
                clear = "క్లియర్",
                noLiveLoads = "లైవ్ లోడ్లు ఏవీ కనుగొనబడలేదు",
                bookLoad = "లోడ్ బుక్ / బిడ్",
                call = "కాల్",
                weightTons = "బరువు (టన్నులు)",
                materialType = "సరుకు రకం",
                myLoadsTitle = "నా లోడ్లు",
                myPostsTab = "నా పోస్టులు",
                myBidsTab = "నా బిడ్లు",
                bookedTripsTab = "బుక్ అయిన ట్రిప్స్",
                postLoadTitle = "లోడ్ పోస్ట్ చేయండి",
                publishLoadMarket = "మార్కెట్‌లో లోడ్ ప్రచురించండి",
                useGps = "GPS వాడండి",
                loadingPoint = "లోడింగ్ స్థలం",
                unloadingPoint = "అన్‌లోడింగ్ స్థలం",
                detectingLocation = "స్థానం గుర్తిస్తోంది...",
                useGpsButton = "GPS స్థానం ఉపయోగించండి",

                loadDataTitle = "లోడ్ డేటా",
                totalLoadsDescription = "యాప్‌లో పోస్ట్ చేసిన లోడ్లు, నగరాలు మరియు ట్రక్ గణాంకాలు.",
                dashboardTitle = "డాష్‌బోర్డ్",
                dashboardDescription = "యాక్టివ్ లోడ్లు, సగటు బిడ్ ధర & ప్రధాన ఫ్రైట్ కారిడార్లు.",
                profileSettings = "ప్రొఫైల్",
                profileVerifiedLocked = "ప్రొఫైల్ ధృవీకరించబడింది & లాక్ చేయబడింది",
                saveProfile = "ప్రొఫైల్ సేవ్ చేయండి",
                notifications = "నోటిఫికేషన్లు",
                noNotificationsYet = "ఇంకా నోటిఫికేషన్లు లేవు",
                markAllRead = "అన్నీ చదివినట్లు గుర్తించు",
                close = "మూసివేయి",
                apply = "వర్తింపజేయి",
                clearAll = "అన్నీ క్లియర్ చేయండి"
            )
            "mr" -> AppStrings(
                appTitle = "लोड मार्केट",
                findLoads = "लोड शोधा",
                myLoads = "माझे लोड",
                postLoad = "लोड पोस्ट",
                loadData = "लोड डेटा",
                profile = "प्रोफाइल",

                searchCityDistrictState = "शहर, जिल्हा, राज्य शोधा...",
                selectFeet = "फूट निवडा",
                states = "राज्ये",
                cities = "शहरे",
                all = "सर्व",
                availableLoads = "उपलब्ध लोड",
                clear = "साफ करा",
                noLiveLoads = "कोणतेही लाइव्ह लोड सापडले नाहीत",
                bookLoad = "लोड बुक / बोली",
                call = "कॉल करा",
                weightTons = "वजन (टन)",
                materialType = "साहित्य प्रकार",
                myLoadsTitle = "माझे लोड",
                myPostsTab = "माझ्या पोस्ट",
                myBidsTab = "माझ्या बोली",
                bookedTripsTab = "बुक ट्रिप्स",
                postLoadTitle = "लोड पोस्ट करा",
                publishLoadMarket = "मार्केटमध्ये लोड प्रकाशित करा",
                useGps = "GPS वापरा",
                loadingPoint = "लोडिंग ठिकाण",
                unloadingPoint = "अनलोडिंग ठिकाण",
                detectingLocation = "ठिकाण शोधत आहे...",
                useGpsButton = "GPS ठिकाण वापरा",

                loadDataTitle = "लोड डेटा",
                totalLoadsDescription = "अॅपमध्ये पोस्ट केलेले लोड, शहरे आणि ट्रक फूट आकडेवारी.",
                dashboardTitle = "डॅशबोर्ड",
                dashboardDescription = "सक्रिय लोड, सरासरी बोली दर आणि प्रमुख मालवाहतूक मार्ग.",
                profileSettings = "प्रोफाइल",
                profileVerifiedLocked = "प्रोफाइल सत्यापित आणि लॉक",
                saveProfile = "प्रोफाइल जतन करा",
                notifications = "सूचना",
                noNotificationsYet = "अद्याप कोणत्याही सूचना नाहीत",
                markAllRead = "सर्व वाचलेले चिन्हांकित करा",
                close = "बंद करा",
                apply = "लागू करा",
                clearAll = "सर्व साफ करा"
            )
            else -> AppStrings(
                appTitle = "Load Market",
                findLoads = "Find Loads",
                myLoads = "My Loads",
                postLoad = "Post Load",
                loadData = "Load Data",
                profile = "Profile",

                searchCityDistrictState = "Search city, district, state...",
                selectFeet = "Select Feet",
                states = "States",
                cities = "Cities",
                all = "ALL",
                availableLoads = "Available Loads",
                clear = "Clear",
                noLiveLoads = "No Live Loads Found",
                bookLoad = "Book Load / Bid",
                call = "Call",
                weightTons = "Weight (Tons)",
                materialType = "Material Type",
                myLoadsTitle = "My Loads",
                myPostsTab = "My Posts",
                myBidsTab = "My Bids",
                bookedTripsTab = "Booked Trips",
                postLoadTitle = "Post Load",
                publishLoadMarket = "Publish Load to Market",
                useGps = "Use GPS",
                loadingPoint = "Loading Point",
                unloadingPoint = "Unloading Point",
                detectingLocation = "Detecting location...",
                useGpsButton = "Use GPS Location",

                loadDataTitle = "Load Data",
                totalLoadsDescription = "Total app-posted loads, top cities & vehicle feet insights.",
                dashboardTitle = "Dashboard",
                dashboardDescription = "Live Firestore active loads, avg bidding rate & corridors.",
                profileSettings = "Profile",
                profileVerifiedLocked = "Profile Verified & Locked",
                saveProfile = "Save Profile",
                notifications = "Notifications",
                noNotificationsYet = "No notifications yet",
                markAllRead = "Mark All Read",
                close = "Close",
                apply = "Apply",
                clearAll = "Clear All"
            )
        }
    }
}
