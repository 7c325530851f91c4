/*
 * Checks LocalizationManager's string lookup, code fallback and saved language on the Robolectric
 * application.
 */
package com.example.data

import org.robolectric.RuntimeEnvironment
import android.content.Context
import com.example.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalizationManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun stringsForALanguageAndFallbackToEnglish() {
        assertEquals("लोड खोजें", LocalizationManager.stringsFor("hi").findLoads)
        // The upper case code KN gets the English label.
        assertEquals("Find Loads", LocalizationManager.stringsFor("KN").findLoads)
        assertEquals("en", LocalizationManager.languageForCode("xx").code)
        assertEquals("ಕನ್ನಡ", LocalizationManager.languageForCode("kn").nativeName)
    }

    @Test
    fun savedLanguageRoundTripsAndUnknownReadsAsEnglish() {
        // With nothing saved, the language reads as en.
        assertEquals("en", LocalizationManager.loadSavedLanguage(context))
        LocalizationManager.saveLanguage(context, "ta")
        assertEquals("ta", LocalizationManager.loadSavedLanguage(context))
        // Saving an unsupported code reads back as en.
        LocalizationManager.saveLanguage(context, "fr")
        assertEquals("en", LocalizationManager.loadSavedLanguage(context))
    }

    @Test
    fun resourceIdResolvesToItsString() {
        assertEquals("Load Market", context.getString(R.string.app_name))
    }
}
