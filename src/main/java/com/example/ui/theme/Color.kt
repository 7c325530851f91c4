/*
 * Defines a fixed palette of top-level Compose colors; each literal is a 0xAARRGGBB value with
 * alpha FF, so every color here is fully opaque, and several names are aliases of others.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val FreightWhitePrimary = Color(0xFFFFFFFF)
val FreightOffWhite = Color(0xFFF8FAFC)
val LightSurfaceVariant = Color(0xFFF1F5F9)
/**
 * An alias, not a copy: it follows LightSurfaceVariant if that value changes.
 */
val emptyBoxBg = LightSurfaceVariant
val LightBorder = Color(0xFFE2E8F0)
val LightTextPrimary = Color(0xFF111827) // main text
val LightTextSecondary = Color(0xFF64748B) // secondary text (grey)
/**
 * This and textPlaceholder both point at LightTextSecondary, so editing it recolors all three.
 */
val textTertiary = LightTextSecondary
val textPlaceholder = LightTextSecondary
val FreightBlue = Color(0xFF2563EB)
val FreightBlueContainer = Color(0xFFEFF6FF)
val FreightBlueBadge = Color(0xFFDBEAFE)
val FreightBlueLight = Color(0xFF60A5FA)
val FreightAmber = Color(0xFFF59E0B)
val FreightAmberDark = Color(0xFFD97706)
val FreightAmberContainer = Color(0xFFFEF3C7)
val FreightAmberText = Color(0xFFB45309)
val FreightAmberAccent = FreightAmberText
val FreightAmberDeep = Color(0xFF78350F)
val FreightAmberMid = Color(0xFF92400E)
val FreightEmerald = Color(0xFF10B981)
val FreightGreenSoft = Color(0xFFDCFCE7)
val FreightGreenText = Color(0xFF15803D)
val FreightGreenAccent = Color(0xFF16A34A)
val FreightGreen = FreightGreenAccent
val FreightRed = Color(0xFFEF4444)
val FreightRedSoft = Color(0xFFFEE2E2)
val FreightRedText = Color(0xFFDC2626)
val FreightRedAccent = FreightRedText
/**
 * Same literal as FreightAmberContainer but declared separately, so the two drift apart if only
 * one is edited.
 */
val OpenVehicleBadgeBg = Color(0xFFFEF3C7)
val OpenVehicleBadgeFg = Color(0xFFB45309)
val ContainerBadgeBg = Color(0xFFEDE9FE)
val ContainerBadgeFg = Color(0xFF7C3AED)
val AcContainerBadgeBg = Color(0xFFE0F2FE)
val AcContainerBadgeFg = Color(0xFF0284C7)
