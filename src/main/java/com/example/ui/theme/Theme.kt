package com.example.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * LightColorScheme: maps the freight app's colour palette onto Material3's colour roles.
 */
private val LoadMarketLightColorScheme = lightColorScheme(
    // 🔹 Primary (main brand colour / emphasised buttons / core UI)
    primary = FreightBlue,               // main blue (buttons, emphasised text, key icons)
    onPrimary = FreightWhitePrimary,     // text and icon colour on primary
    primaryContainer = FreightBlueContainer, // light blue (chips, badges, backgrounds)
    onPrimaryContainer = FreightBlue,    // text on primaryContainer

    // 🔹 Secondary (supporting colour / less emphasised elements)
    secondary = FreightAmberDark,        // orange (secondary buttons, accents)
    onSecondary = FreightWhitePrimary,         // text colour on secondary
    secondaryContainer = FreightAmberContainer, // light orange (card backgrounds, highlighted areas)
    onSecondaryContainer = FreightAmberDeep,    // dark orange text

    // 🔹 Tertiary (extra accent colour / special emphasis)
    tertiary = FreightEmerald,           // green (success, positive states)
    onTertiary = FreightWhitePrimary,          // text colour on tertiary
    tertiaryContainer = FreightGreenSoft, // light green
    onTertiaryContainer = FreightGreenText,   // dark green text

    // 🔹 Background / Surface (base background and cards)
    background = FreightWhitePrimary,     // whole-screen background (white)
    onBackground = LightTextPrimary,     // text on the background

    surface = FreightWhitePrimary,        // card, sheet and dialog background
    onSurface = LightTextPrimary,        // text on cards (main text)

    // 🔹 Surface variants (layers, telling card backgrounds apart)
    surfaceVariant = LightSurfaceVariant,        // section background (inside cards, etc.)
    onSurfaceVariant = LightTextSecondary,       // secondary text (descriptions, labels)

    // 🔹 Surface containers (Material3's layer system)
    // The higher the level, the more it seems stacked above the base surface → for shadowed or emphasised areas
    surfaceContainerLowest = FreightWhitePrimary,   // lowest level (same as the background)
    surfaceContainerLow = FreightOffWhite,         // slightly set-apart area
    surfaceContainer = FreightWhitePrimary,       // default container (cards, etc.)
    surfaceContainerHigh = FreightOffWhite,    // more emphasised area
    surfaceContainerHighest = LightSurfaceVariant,     // top level (popups, emphasised cards, etc.)

    // 🔹 Outline (borders, dividers)
    outline = LightBorder,        // default border (dividers, card borders)
    outlineVariant = LightBorder, // faint border (softer separation)

    // 🔹 Error (errors, deletion, warnings)
    error = FreightRed,              // error colour (red)
    onError = FreightWhitePrimary,             // text on error
    errorContainer = FreightRedSoft,   // light red background
    onErrorContainer = FreightRedText,     // dark red text
)

/**
 * Rounded corner shapes for the soft, card-style UI.
 */
val LoadMarketShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(20.dp),
)

/**
 * Wrap screens in this so Material3 components pick up the freight palette and rounded shapes. The
 * color scheme is chosen without reading darkTheme or dynamicColor, so any argument values give
 * the same light colors and no wallpaper-based colors.
 */
@Composable
fun LoadMarketTheme(
    darkTheme: Boolean = false,
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // MaterialTheme supplies these values through composition locals, so only composables called
    // inside content see them. Shapes map component sizes to corner radii; for example, medium
    // gives 14.dp corners.
    MaterialTheme(
        // Always light, whatever the system's dark mode setting.
        colorScheme = LoadMarketLightColorScheme,
        typography = Typography,
        shapes = LoadMarketShapes,
        content = content
    )
}
